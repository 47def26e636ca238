/*
 * Stand-in for the outside GIF decoder that AD_REQUEST calls (not part of the game):
 * only the members it uses, decoding every frame for real through the JDK's GIF reader
 * (javax.imageio) and handing each frame, drawn over the ones before it, back as an lcdui Image.
 */
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.microedition.lcdui.Image;

public class GifDecoder
{
	private Image[] frames = new Image[0];

	// Returns 0 when every frame was read, 1 when the stream is not a readable GIF.
	public int read(InputStream is)
	{
		try
		{
			ImageInputStream in = ImageIO.createImageInputStream(is);
			Iterator readers = ImageIO.getImageReadersByFormatName("gif");
			ImageReader reader = (ImageReader) readers.next();
			reader.setInput(in, false);
			int count = reader.getNumImages(true);
			frames = new Image[count];
			IIOMetadataNode screen = (IIOMetadataNode) ((IIOMetadataNode) reader.getStreamMetadata()
					.getAsTree("javax_imageio_gif_stream_1.0")).getElementsByTagName("LogicalScreenDescriptor").item(0);
			int w = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
			int h = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
			BufferedImage canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			for (int i = 0; i < count; i++)
			{
				BufferedImage frame = reader.read(i);
				IIOMetadataNode desc = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(i)
						.getAsTree("javax_imageio_gif_image_1.0")).getElementsByTagName("ImageDescriptor").item(0);
				int x = Integer.parseInt(desc.getAttribute("imageLeftPosition"));
				int y = Integer.parseInt(desc.getAttribute("imageTopPosition"));
				Graphics2D g = canvas.createGraphics();
				g.drawImage(frame, x, y, null);
				g.dispose();
				frames[i] = Image.createRGBImage(canvas.getRGB(0, 0, w, h, null, 0, w), w, h, true);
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
