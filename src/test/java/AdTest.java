/*
 * Starts a stub ad server as a child JVM and routes the game's HTTP through it as a proxy. It then
 * checks the banner from load to click. The server's output is read line by line: first its port,
 * then each request line it logs. Message texts are collected to catch the platform request that a
 * followed banner link raises. The server process sits in a static field so the class teardown can
 * end it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class AdTest
{
	static Process server;

	@AfterClass
	public static void stop()
	{
		server.destroy();
	}

	@Test
	public void theBannerLoadsThroughTheStandInSlidesInAndItsLinkEndsTheGame() throws Exception
	{
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Runs the stub with the java source launcher; merging stderr into stdout lets one reader
		// see all of its lines in order.
		server = new ProcessBuilder(java, "stubs/AdServer.java", "0").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// The stub's first output line names its port.
		String port = out.readLine().replace("listening on ", "");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		final List<String> requests = new ArrayList<String>();
		Message.addListener((level, title, text, e) -> requests.add(text));

		Phone.start();
		// Acting as a proxy, the stub receives the absolute URL in the request line.
		assertEquals("GET http://ads.buzzcity.net/show.php?partnerid=BUZZCITY_PARTNER_ID", out.readLine());
		Object ad = Phone.get("WorldCup", "aAD");
		Object[] frames = (Object[]) ad.getClass().getField("adImg").get(ad);
		assertEquals(3, frames.length);
		Object shown = ad.getClass().getMethod("getImage").invoke(ad);
		// Two calls in a row give different images, so the banner animates through its frames.
		assertNotSame(shown, ad.getClass().getMethod("getImage").invoke(ad));

		Phone.waitFor("the main menu", () -> Phone.i("Game", "masterState") == 2, 15000);
		Phone.serially(() -> {
			Phone.canvas("keyPressed", Phone.DOWN);
			Phone.canvas("keyPressed", '1');    // the banner is dismissed: no link to follow
		});
		Phone.release(Phone.DOWN);
		assertEquals(0, requests.size());
		Object game = Phone.get("SmallMenuSystem", "gameInst");
		assertEquals(false, Phone.field("Game", "drawAD").get(game));
		// A yPostion of -32 puts the banner just above the screen; any larger value means it is
		// sliding in.
		Phone.waitFor("the banner above the screen", () -> (Integer) Phone.field("Game", "yPostion").get(game) == -32, 25000);
		Phone.waitFor("the banner sliding in", () -> (Integer) Phone.field("Game", "yPostion").get(game) > -32, 10000);
		assertEquals(true, Phone.field("Game", "drawAD").get(game));

		String click = (String) ad.getClass().getField("clickURL").get(ad);
		Phone.press('1');
		Phone.waitFor("the platform request", () -> !requests.isEmpty(), 5000);
		assertEquals("MIDlet requests that the device handle the following URL: " + click, requests.get(0));
		Phone.waitFor("the game to end", () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("WorldCup"), 5000);
	}
}
