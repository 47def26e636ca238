/*
 * Draws a horizontal gauge with a one-pixel edge, a background and a fill. setPower clamps a 0–100
 * level and converts it to a fill width in pixels. draw paints the edge and background, or only
 * the edge outline when transparent, and then the fill on top.
 */
import javax.microedition.lcdui.Graphics;

public class PowerBar extends BaseBar 
{
	public int colourFill;
	public int colourEdge;
	public int powerLevel;
	public int powerLevelBarWidth;
	public boolean transparentBg = false;

	public void init(int width,int height,int x,int y,int colourFill,int colourBg,int colourEdge)		
	{
		super.init(width,height,x,y,colourBg);
		
		this.colourFill = colourFill;
		this.colourEdge = colourEdge;
		
		this.setPower(1);		
	}
	
	public void setPower(int power)
	{
		if (power < 0)
			power = 0;
		else if (power > 100)
			power = 100;
		powerLevel = power;
		powerLevelBarWidth = barWidth - 2;
		// This is fixed point with 16 fractional bits: for barWidth 52 the inner width is 50, and
		// power 37 gives (50 * 24248) >> 16 = 18.
		powerLevelBarWidth = (powerLevelBarWidth * ((powerLevel << 16)/ 100)) >> 16;
	}
	
	public void setColour(int fill, int bg, int edge)
	{
		colourFill  = fill;
		colourBackground    = bg;
		colourEdge  = edge;
	}
	
	public void draw(Graphics g)
	{
		g.setClip(barPosX,barPosY,barWidth,barHeight);
		if (transparentBg)
		{
			g.setColor(colourEdge);			
			g.fillRect(barPosX,barPosY,barWidth,1);
			g.fillRect(barPosX,barPosY + barHeight-1,barWidth,1);

			g.fillRect(barPosX,barPosY,1,barHeight);	
			g.fillRect(barPosX + barWidth-1,barPosY,1,barHeight);	

		}
		else
		{			
			g.setColor(colourEdge);			
			g.fillRect(barPosX,barPosY,barWidth,barHeight);	
			g.setColor(colourBackground);			
			g.fillRect(barPosX + 1,barPosY + 1,barWidth - 2,barHeight - 2);
		}
		g.setColor(colourFill);
		g.fillRect(barPosX + 1,barPosY + 1,powerLevelBarWidth,barHeight - 2);
		
	}
}
