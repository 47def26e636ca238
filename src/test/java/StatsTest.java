/*
 * Sets the progress bits, opens the fourth main-menu entry and checks the global stats array,
 * putting back the progress saved at the start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatsTest
{
	@Test
	public void showsCompletionStreaksPlayersAndTeams()
	{
		Phone.startToMenu();
		int[] saved = ProgressTest.progress();
		Phone.set("SmallMenuSystem", "progTeamBeatenBits", (1 << 19) | (1 << 20));
		// 0x3F << 16 sets bits 16 to 21, six bits.
		Phone.set("SmallMenuSystem", "progTeamAvailableBits", 0x3F << 16);
		for (int k = 0; k < 3; k++)
		{
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.FIRE);
		assertEquals(14, Phone.i("SmallMenuSystem", "menuCurrent"));
		assertArrayEquals(new int[] {9, 0, 0, 11, 6}, (int[]) Phone.get("SmallMenuSystem", "gdGlobalStats"));
		ProgressTest.putBack(saved);
	}
}
