/*
 * Shows one chosen frame of a horizontal image strip inside the bar's 1-pixel border, drawn over
 * the inherited backing.
 */
import javax.microedition.lcdui.Graphics;

public class MultiGraphicsBar extends GraphicsBar 
{
	public int	 graphicsFrame		= 0;

	public void init(String imagePath,int width,int height,int x,int y,int colourBg,int imageFrame)
	{
		super.init(imagePath, width, height, x, y, colourBg);
		graphicsFrame = imageFrame;
	}
	
	public void draw(Graphics g)
	{
		drawBacking(g);
		g.setClip(barPosX + 1,barPosY + 1,barWidth-2,barHeight-2);				
		// Frame 2 with barWidth 50 shifts the strip left 96 pixels.
		g.drawImage(graphicsImage,barPosX + 1 - (graphicsFrame * (barWidth-2)),barPosY + 1,Graphics.TOP | Graphics.LEFT);	
		
	}
}
