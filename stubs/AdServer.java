/*
 * Stand-in for the ad network's banner server (not part of the game): a plain HTTP server on this
 * machine that answers every request with an animated GIF banner and prints each request it gets.
 * The game reaches it through the JVM's proxy setting (http.proxyHost, http.proxyPort).
 * Usage: java stubs/AdServer.java PORT   (0 picks a free port; the first line printed names it)
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.sun.net.httpserver.HttpServer;

public class AdServer
{
	public static void main(String[] args) throws Exception
	{
		final byte[] banner = banner(new Color[] {new Color(0xFF8C00), new Color(0x1E90FF), new Color(0x32CD32)});
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			exchange.getResponseHeaders().set("Content-Type", "image/gif");
			exchange.sendResponseHeaders(200, banner.length);
			exchange.getResponseBody().write(banner);
			exchange.close();
		});
		server.start();
		System.out.println("listening on " + server.getAddress().getPort());
	}

	/** A 200x32 banner, one frame a colour. */
	static byte[] banner(Color[] frames) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ImageOutputStream stream = ImageIO.createImageOutputStream(out);
		writer.setOutput(stream);
		writer.prepareWriteSequence(null);
		for (Color colour : frames)
		{
			BufferedImage frame = new BufferedImage(200, 32, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = frame.createGraphics();
			g.setColor(colour);
			g.fillRect(0, 0, 200, 32);
			g.dispose();
			writer.writeToSequence(new IIOImage(frame, null, null), null);
		}
		writer.endWriteSequence();
		stream.close();
		return out.toByteArray();
	}
}
