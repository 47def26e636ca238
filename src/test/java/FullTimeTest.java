/*
 * Plays one match through half time and full time by jumping the match clock. It checks who kicks
 * off, the stats, the post-match comment and what is saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FullTimeTest
{
	@Test
	public void halfTimeThenTheOtherSideKicksOffThenFullTimeStatsCommentAndSavedProgress()
	{
		Phone.startMatch();
		int firstKickOff = Phone.i("Game", "nPossesion");
		// Jumps the minute counter to 150 so the half ends without being played out.
		Phone.set("Game", "matchTimerMinute", 150);
		Phone.waitFor("half time", () -> Phone.i("Game", "masterState") == 3, 20000);
		assertEquals(9, Phone.i("SmallMenuSystem", "menuCurrent"));
		Phone.key(Phone.FIRE);
		Phone.waitFor("the second half", () -> Phone.i("Game", "masterState") == 5, 10000);
		assertEquals(1, Phone.i("Game", "matchHalf"));
		// XOR with 1 swaps team 0 and team 1, so the side that did not kick off the first half
		// kicks off the second.
		assertEquals(firstKickOff ^ 1, Phone.i("Game", "nPossesion"));
		Phone.set("Game", "matchTimerMinute", 150);
		Phone.serially(() -> {
			int[][] teams = (int[][]) Phone.get("Game", "theTeams");
			// A 3-0 score makes team 0 the winner, so the comment checked below comes from the
			// winners' range, 69 to 72.
			teams[0][4] = 3;
			teams[1][4] = 0;
		});
		Phone.waitFor("full time", () -> Phone.i("Game", "masterState") == 2, 20000);
		assertEquals(15, Phone.i("SmallMenuSystem", "menuCurrent"));
		int[] stats = (int[]) Phone.get("SmallMenuSystem", "gdMatchStats");
		assertEquals(100, stats[8] + stats[9]);     // possession
		Phone.key(Phone.FIRE);
		assertEquals(18, Phone.i("SmallMenuSystem", "menuCurrent"));
		byte[] data = (byte[]) Phone.get("SmallMenuSystem", "menuData");
		// The comment index is byte 18 past menu 18's record, as found by Menu_Find.
		int comment = data[(Integer) Phone.call("SmallMenuSystem", "Menu_Find", 18, 2) + 18];
		assertTrue("a winner's comment, not " + comment, comment >= 69 && comment <= 72);
		Phone.key(Phone.FIRE);
		assertEquals(0, Phone.i("SmallMenuSystem", "menuCurrent"));

		// Clearing these first shows that ReadRMSData restores them from what full time wrote; bit
		// 19 stands for team 19 beaten.
		Phone.set("SmallMenuSystem", "progTeamBeatenBits", 0);
		Phone.set("SmallMenuSystem", "gdGlobalStats", new int[5]);
		Phone.call("SmallMenuSystem", "ReadRMSData");
		assertEquals(1 << 19, Phone.i("SmallMenuSystem", "progTeamBeatenBits"));
		assertEquals(1, ((int[]) Phone.get("SmallMenuSystem", "gdGlobalStats"))[1]);
		assertEquals(1, ((int[]) Phone.get("Game", "numMatchesPlayed"))[0]);
	}
}
