/*
 * Draws a bar from an image resource, optionally over a filled backing rectangle. init grows the
 * base area by one pixel on each side. draw clips to that area and places the image one pixel in,
 * inside that border.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsBar extends BaseBar 
{
	protected  Image	graphicsImage 	= null; 
	protected  boolean	useEdge 		= false; 
	protected  boolean	transparentBg;
	
	public void free()
	{
		this.graphicsImage		 	= null;  
		System.gc();
	}
	
	public void init(String imagePath,int width,int height,int x,int y,int colourBg)
	{
		// For example, width 50 at x 10 gives a 52-wide area starting at x 9.
		super.init(width + 2, height + 2, x - 1, y - 1, colourBg);
		if (colourBg < 0)
			useEdge = false;
		try
		{
			graphicsImage 	= Image.createImage(imagePath);						
		}
		catch(Exception e)
		{
			// A failed load leaves the image null rather than throwing.
			graphicsImage	= null;
		}		
	}
	
	protected void setUseEdge (boolean edge)
	{
		useEdge = edge;
		if (colourBackground < 0)
			colourBackground = 0;			
	}
	
	protected void drawBacking(Graphics g)
	{
		if (useEdge)
		{
			g.setClip(barPosX,barPosY,barWidth,barHeight);
			g.setColor(colourBackground);			
			g.fillRect(barPosX,barPosY,barWidth,barHeight);	
		}
	}

	public void draw(Graphics g)
	{
		drawBacking(g);
		g.setClip(barPosX,barPosY,barWidth,barHeight);
		
		g.drawImage(graphicsImage,barPosX + 1,barPosY + 1,Graphics.TOP | Graphics.LEFT);				
	}
}
