/*
 * Picks the menu item above the first, which ends the game, and checks its exit state and that
 * ReadRMSData then returns 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitSavesAndEndsTheMidlet()
	{
		Phone.startToMenu();
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the MIDlet to end", () -> Phone.get("Game", "fifaThread") == null, 3000);
		assertEquals(8, Phone.i("Game", "masterState"));
		assertEquals(1, Phone.call("SmallMenuSystem", "ReadRMSData"));
	}
}
