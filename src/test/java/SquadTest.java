/*
 * Drives the squad screen by simulated key presses and checks game fields read by name: two picks
 * swap line-up places, and the right soft key backs out one screen per press.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SquadTest
{
	@Test
	public void twoPickedPlayersSwapPlaces()
	{
		Phone.startToMenu();
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals(11, Phone.i("SmallMenuSystem", "menuCurrent"));
		Phone.key(Phone.FIRE);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		// Rows 0 and 2 were picked, so those entries trade places.
		assertArrayEquals(new byte[] {2, 1, 0, 3, 4, 5, 6, 7, 8, 9}, (byte[]) Phone.get("Game", "currLineUp"));
		Phone.key(Phone.RIGHT);                // the player's goals and matches
		assertEquals(true, Phone.get("SmallMenuSystem", "viewPInfoScreen"));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(11, Phone.i("SmallMenuSystem", "menuCurrent"));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.i("SmallMenuSystem", "menuCurrent"));
	}
}
