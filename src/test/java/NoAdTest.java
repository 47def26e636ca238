/*
 * Runs the game with its HTTP proxy aimed at a closed port, so no ad loads, and checks that play
 * goes on without one. It then serves an ad image with no length header and checks that the game
 * reads all of it. The server thread waits until a game thread is inside both loadImage and
 * readByte before sending the body.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class NoAdTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// Binding port 0 takes a free port; closing it leaves the proxy pointing where nothing
		// listens, so the ad request fails.
		ServerSocket free = new ServerSocket(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
		free.close();
		Phone.startToMenu();
	}

	@Test
	public void withoutTheAdServerTheGameRunsWithoutAds() throws Exception
	{
		assertNull(Phone.get("WorldCup", "aAD"));
		Phone.key('1');                       // no link to follow: the game goes on
		Phone.key(Phone.FIRE);
		assertEquals(10, Phone.i("SmallMenuSystem", "menuCurrent"));
	}

	/** True while a thread of the game reads an ad image byte by byte, its length unknown. */
	static boolean readingByteByByte()
	{
		// Scans every thread's stack for a frame of loadImage together with a frame of readByte.
		return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("loadImage"))
			&& Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("readByte")));
	}

	@Test
	public void anAdImageServedWithoutItsLengthIsReadWhateverItsSize() throws Exception
	{
		// Seeded random pixels compress poorly, which makes the PNG larger than 40 KB.
		BufferedImage noise = new BufferedImage(150, 120, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int y = 0; y < 120; y++)
		{
			for (int x = 0; x < 150; x++)
			{
				noise.setRGB(x, y, random.nextInt());
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(noise, "png", png);
		assertTrue(png.size() > 40 * 1024);
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = server.accept())
			{
				BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Reads the request headers up to the blank line that ends them.
				while (!request.readLine().isEmpty())
				{
				}
				OutputStream out = s.getOutputStream();
				// With no Content-Length, the body runs until the socket closes at the end of the
				// try block.
				out.write("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\n\r\n".getBytes());
				out.flush();
				Phone.waitFor("the game to read byte by byte", NoAdTest::readingByteByByte, 10000);
				out.write(png.toByteArray());
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}).start();
		Object[] images = (Object[]) Phone.call("AD_REQUEST", "loadImage", "http://127.0.0.1:" + server.getLocalPort() + "/banner.png");
		server.close();
		assertEquals(150, ((Image) images[0]).getWidth());
		assertEquals(120, ((Image) images[0]).getHeight());
	}
}
