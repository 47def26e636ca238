import javax.microedition.lcdui.Graphics;

public class MultiGraphicsBarNData extends GraphicsBar 
{
	public int	 	graphicsFrame		= 0;
	public byte[]	graphicsOffsets		= null;	
	public int		numByesPerImage		= 4;

	/**
	 * Drops the offset table before the base class frees its own resources.
	 */
	public void free()
	{
		graphicsOffsets = null;

		super.free();
	}
	
	// imagePath    = the sprite sheet,
	// offsets      = the offset file for display of the sprites
	// fileOffset   = the offset into the file where the offsets are located
	public void init(String imagePath,String offsets,int fileOffset,int fullWidth,int fullHeight,int x,int y,int colourBg,int imageFrame)
	{
		super.init(imagePath, fullWidth, fullHeight, x, y, colourBg);
		
		System.gc();
		
		graphicsOffsets = Game.ReadByteArray(offsets,fileOffset);	
		
		graphicsFrame = imageFrame;
	}
	
	/**
	 * Each frame has four unsigned bytes: clip width, clip height, and the x and y offsets in the
	 * sheet. Frame 2 uses bytes 8 to 11, each 0 to 255.
	 */
	public void draw(Graphics g)
	{
		drawBacking(g);
		g.setClip(barPosX + 1,barPosY + 1,
				graphicsOffsets[(graphicsFrame * numByesPerImage)] & 0xFF,
				graphicsOffsets[(graphicsFrame * numByesPerImage) + 1] & 0xFF);				
		g.drawImage(graphicsImage,
				barPosX + 1 - (graphicsOffsets[(graphicsFrame * numByesPerImage) + 2] & 0xFF),barPosY + 1 - (graphicsOffsets[(graphicsFrame * numByesPerImage) + 3] & 0xFF),Graphics.TOP | Graphics.LEFT);				
	}		
}
