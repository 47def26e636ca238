/*
 * Starts the game and waits, at most five seconds each, for logo states 0, 1 and 2 in turn, then
 * for the menu state at menu 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void showsTheThreeLogosThenTheMainMenu()
	{
		Phone.start();
		for (int logo = 0; logo < 3; logo++)
		{
			final int shown = logo;
			Phone.waitFor("logo " + logo, () -> Phone.i("Game", "masterState") == 0 && Phone.i("Game", "gameState") == shown, 5000);
		}
		Phone.waitFor("the menus", () -> Phone.i("Game", "masterState") == 2, 5000);
		assertEquals(0, Phone.i("SmallMenuSystem", "menuCurrent"));
	}
}
