import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;

import org.junit.Test;

public class NoAdTest
{
	@Test
	public void withoutTheAdServerTheGameRunsWithoutAds() throws Exception
	{
		ServerSocket free = new ServerSocket(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
		free.close();
		Phone.startToMenu();
		assertNull(Phone.get("WorldCup", "aAD"));
		Phone.key('1');                       // no link to follow: the game goes on
		Phone.key(Phone.FIRE);
		assertEquals(10, Phone.i("SmallMenuSystem", "menuCurrent"));
	}
}
