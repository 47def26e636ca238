/*
 * Stand-in for the outside GIF decoder that AD_REQUEST calls (not part of the game): only the
 * members it uses, decoding every frame for real through the JDK's GIF reader (javax.imageio) and
 * handing each frame back as an lcdui Image. Frames come as the reader gives them, not composed.
 */
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.microedition.lcdui.Image;

public class GifDecoder
{
	private Image[] frames = new Image[0];

	// Returns 0 when every frame was read, 1 when the stream is not a readable GIF.
	public int read(InputStream is)
	{
		try
		{
			ImageReader reader = (ImageReader) ImageIO.getImageReadersByFormatName("gif").next();
			reader.setInput(ImageIO.createImageInputStream(is), false);
			frames = new Image[reader.getNumImages(true)];
			for (int i = 0; i < frames.length; i++)
			{
				BufferedImage frame = reader.read(i);
				int w = frame.getWidth();
				int h = frame.getHeight();
				frames[i] = Image.createRGBImage(frame.getRGB(0, 0, w, h, null, 0, w), w, h, true);
			}
			reader.dispose();
			return 0;
		}
		catch (Exception e)
		{
			frames = new Image[0];
			return 1;
		}
	}

	public int getFrameCount()
	{
		return frames.length;
	}

	public Image getFrame(int n)
	{
		return frames[n];
	}
}
