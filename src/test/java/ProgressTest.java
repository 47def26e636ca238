/*
 * Checks how beating teams unlocks team-chart rows and Megastore players, how wins build a streak,
 * and what the record store keeps. Progress is held in bit fields of SmallMenuSystem, one bit per
 * team. Tests that set them by hand save them with progress and restore them with putBack. Tests
 * that write the record store write it again after restoring. Most of the work runs inside
 * serially, so no frame sees half-set values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProgressTest
{
	@BeforeClass
	public static void start()
	{
		Phone.startToMenu();
	}

	static int bits(String name)
	{
		return Phone.i("SmallMenuSystem", name);
	}

	@Test
	public void beatingARowUnlocksTheRowAboveAndAStorePlayer()
	{
		int[] saved = progress();
		// Teams 19 to 21 (bits 19 to 21) are available and beaten, and Megastore players 0 to 10
		// are unlocked.
		Phone.set("SmallMenuSystem", "progTeamAvailableBits", 7 << 19);
		Phone.set("SmallMenuSystem", "megaPlayerAvailableBits", 0x7FF);
		Phone.set("SmallMenuSystem", "progTeamBeatenBits", 7 << 19);
		Phone.key(Phone.FIRE);
		assertEquals(10, Phone.i("SmallMenuSystem", "menuCurrent"));
		// Opening the chart unlocks the row above: 0x3F << 16 sets bits 16 to 21, adding teams 16
		// to 18.
		Phone.waitFor("row 8 unlocked", () -> bits("progTeamAvailableBits") == (0x3F << 16), 2000);
		// One more store player, bit 11, comes with it, so 0x7FF becomes 0xFFF.
		assertEquals(0xFFF, bits("megaPlayerAvailableBits"));
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);                 // team 16, locked until now
		assertEquals(5, Phone.i("SmallMenuSystem", "menuCurrent"));
		assertEquals(16, Phone.i("SmallMenuSystem", "gdAwayTeam"));
		Phone.key(Phone.RIGHT_SOFT);
		Phone.key(Phone.RIGHT_SOFT);
		putBack(saved);
	}

	static int[] progress()
	{
		return new int[] {bits("progTeamAvailableBits"), bits("megaPlayerAvailableBits"), bits("progTeamBeatenBits")};
	}

	/** Puts back the progress bits that a test set by hand. */
	static void putBack(int[] saved)
	{
		Phone.set("SmallMenuSystem", "progTeamAvailableBits", saved[0]);
		Phone.set("SmallMenuSystem", "megaPlayerAvailableBits", saved[1]);
		Phone.set("SmallMenuSystem", "progTeamBeatenBits", saved[2]);
	}

	@Test
	public void unlockProgressLevelOpensExactlyTheRowAbove()
	{
		Phone.serially(() -> {
			int[] saved = progress();
			int offset = bits("menuItemOffset");
			// menuItemOffset is pointed at the chart's item records for these calls and put back
			// afterwards.
			Phone.set("SmallMenuSystem", "menuItemOffset", itemRecords(10));
			byte[] data = (byte[]) Phone.get("SmallMenuSystem", "menuData");
			Phone.set("SmallMenuSystem", "progTeamAvailableBits", 0);
			Phone.set("SmallMenuSystem", "megaPlayerAvailableBits", 0);
			Phone.call("SmallMenuSystem", "UnlockProgressLevel", 0, rowText(data, 1));   // row 1 beaten
			// Beating row 1 opens team 0 and store bit 19.
			assertEquals(1, bits("progTeamAvailableBits"));
			assertEquals(1 << 19, bits("megaPlayerAvailableBits"));
			Phone.call("SmallMenuSystem", "UnlockProgressLevel", 4, rowText(data, 5));   // row 5 beaten
			// Beating row 5 with level 4 opens bits 7 and 8: 1 | 3 << 7 is 385.
			assertEquals(1 | 3 << 7, bits("progTeamAvailableBits"));
			// Level -1, the top row, opens nothing new.
			Phone.call("SmallMenuSystem", "UnlockProgressLevel", -1, rowText(data, 0));  // the top row
			assertEquals(1 | 3 << 7, bits("progTeamAvailableBits"));
			Phone.set("SmallMenuSystem", "menuItemOffset", offset);
			putBack(saved);
		});
	}

	static int itemRecords(int menu)
	{
		byte[] data = (byte[]) Phone.get("SmallMenuSystem", "menuData");
		int ptr = (Integer) Phone.call("SmallMenuSystem", "Menu_Find", menu, 2);
		// Skips 18 bytes past Menu_Find's pointer plus data[ptr] entries of 4 bytes to reach the
		// item records.
		return ptr + 18 + data[ptr] * 4;
	}

	/** The team chart row's first string: its first team in decimal. */
	static int rowText(byte[] data, int row)
	{
		// Each row has a 4-byte item record whose byte 2 names the cycle string read here.
		return (Integer) Phone.call("SmallMenuSystem", "Menu_FindCycleString", data[itemRecords(10) + row * 4 + 2], 0);
	}

	@Test
	public void aWinCountsTheStreakAndALossEndsIt()
	{
		Phone.serially(() -> {
			int[][] teams = (int[][]) Phone.get("Game", "theTeams");
			int[] stats = (int[]) Phone.get("SmallMenuSystem", "gdGlobalStats");
			int[] saved = {bits("progTeamBeatenBits"), bits("gdAwayTeam"), stats[1], stats[2], teams[0][4], teams[1][4]};
			// Team 20 starts unbeaten, with streak 0 and best 1, before two 2-1 wins.
			Phone.set("SmallMenuSystem", "progTeamBeatenBits", 0);
			Phone.set("SmallMenuSystem", "gdAwayTeam", 20);
			stats[1] = 0;
			stats[2] = 1;
			teams[0][4] = 2;
			teams[1][4] = 1;
			Phone.call("SmallMenuSystem", "Menu_FromMatch");
			Phone.call("SmallMenuSystem", "Menu_FromMatch");
			// Two wins over team 20 set only bit 20; the streak stats[1] and the best stats[2]
			// both reach 2, and the menu moves to 15.
			assertEquals(1 << 20, bits("progTeamBeatenBits"));
			assertEquals(2, stats[1]);
			assertEquals(2, stats[2]);
			assertEquals(15, Phone.i("SmallMenuSystem", "menuCurrent"));
			teams[1][4] = 2;
			// A 2-2 result resets the streak to 0 but keeps the best at 2.
			Phone.call("SmallMenuSystem", "Menu_FromMatch");
			assertEquals(0, stats[1]);
			assertEquals(2, stats[2]);
			Phone.set("SmallMenuSystem", "progTeamBeatenBits", saved[0]);
			Phone.set("SmallMenuSystem", "gdAwayTeam", saved[1]);
			stats[1] = saved[2];
			stats[2] = saved[3];
			teams[0][4] = saved[4];
			teams[1][4] = saved[5];
			// Writes the restored values so the record store holds them again.
			Phone.call("SmallMenuSystem", "WriteRMSData");
			Phone.call("SmallMenuSystem", "Menu_SetMenu", 0, 15);
		});
	}

	@Test
	public void theRecordStoreKeepsLineUpsStatsOptionsAndProgress()
	{
		Phone.serially(() -> {
			byte[] lineUp = (byte[]) Phone.get("Game", "currLineUp");
			byte[] store = (byte[]) Phone.get("Game", "storeLineUp");
			int[] goals = (int[]) Phone.get("Game", "numGoalsScored");
			int[] saved = progress();
			int[] was = {lineUp[0], store[2], goals[19], bits("gdShootInArea")};
			lineUp[0] = 12;
			store[2] = 0;
			goals[19] = 300;
			Phone.set("SmallMenuSystem", "gdShootInArea", 1);
			Phone.set("SmallMenuSystem", "progTeamAvailableBits", 0x3FFFFF);
			Phone.set("SmallMenuSystem", "megaPlayerAvailableBits", 0xFFFFF);
			// Saves the changed values, wipes them in memory, then reads them back.
			Phone.call("SmallMenuSystem", "WriteRMSData");
			lineUp[0] = 0;
			store[2] = 12;
			goals[19] = 0;
			Phone.set("SmallMenuSystem", "gdShootInArea", 0);
			Phone.set("SmallMenuSystem", "progTeamAvailableBits", 0);
			Phone.set("SmallMenuSystem", "megaPlayerAvailableBits", 0);
			assertEquals(1, Phone.call("SmallMenuSystem", "ReadRMSData"));
			assertEquals(12, lineUp[0]);
			assertArrayEquals(new byte[] {10, 11, 0}, new byte[] {store[0], store[1], store[2]});
			assertEquals(300, goals[19]);
			assertEquals(1, bits("gdShootInArea"));
			assertEquals(0x3FFFFF, bits("progTeamAvailableBits"));
			assertEquals(0xFFFFF, bits("megaPlayerAvailableBits"));
			lineUp[0] = (byte) was[0];
			store[2] = (byte) was[1];
			goals[19] = was[2];
			Phone.set("SmallMenuSystem", "gdShootInArea", was[3]);
			putBack(saved);
			Phone.call("SmallMenuSystem", "WriteRMSData");
		});
	}
}
