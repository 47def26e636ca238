/**
 * Holds the size, top-left position and background colour shared by the bar widgets; init sets all
 * five at once, and free does nothing here so subclasses can override it.
 */
public class BaseBar 
{
	protected int 	barWidth;
	protected int 	barHeight;
	protected int 	barPosX;
	protected int 	barPosY;
	protected int	colourBackground = 0;
	
	public BaseBar()
	{
		this.barPosX 			= this.barPosY			= 0;
		this.barWidth			= this.barHeight		= 0;
	}

	public void init(int width,int height,int x,int y,int colourBg)
	{
		barWidth 	 	 	= width;
		barHeight 			= height;
		barPosX 	 	 	= x;				
		barPosY     	 	= y;	
		colourBackground   	= colourBg;
	}
	
	public void free()
	{
		
	}
	
	public void setPosition(int x,int y)
	{
		barPosX	= x;
		barPosY	= y;			
	}
}
