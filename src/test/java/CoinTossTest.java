/*
 * Plays from the main menu through team choice and kick-off to the coin toss, then checks that
 * continuing loads a match against team 19.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoinTossTest
{
	@Test
	public void theCoinLandsAndContinueLoadsTheMatch()
	{
		Phone.startToMenu();
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);                 // team 19
		Phone.key(Phone.FIRE);                 // Kick off
		assertEquals(16, Phone.i("SmallMenuSystem", "menuCurrent"));
		Phone.waitFor("the coin result", () -> Phone.i("SmallMenuSystem", "menuCurrent") == 17, 10000);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the match", () -> Phone.i("Game", "masterState") == 5, 10000);
		assertEquals(19, Phone.i("SmallMenuSystem", "gdAwayTeam"));
	}
}
