/*
 * Opens team choice from the main menu with the cursor on row 9, presses FIRE on the locked row
 * above, then picks team 20, enters menu 5 and backs out to menu 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TeamChoiceTest
{
	@Test
	public void aLockedTeamIsRefusedAndAnAvailableOneLeadsToPreMatch()
	{
		Phone.startToMenu();
		Phone.key(Phone.FIRE);
		assertEquals(10, Phone.i("SmallMenuSystem", "menuCurrent"));
		assertEquals(9, Phone.i("SmallMenuSystem", "menuItemSelect"));
		Phone.key(Phone.UP);                   // row 8: teams 16..18, locked
		Phone.key(Phone.FIRE);
		// The menu is unchanged, so the locked team was refused.
		assertEquals(10, Phone.i("SmallMenuSystem", "menuCurrent"));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.RIGHT);
		Phone.waitFor("team 20 picked", () -> Phone.i("SmallMenuSystem", "gdAwayTeam") == 20, 2000);
		Phone.key(Phone.FIRE);
		assertEquals(5, Phone.i("SmallMenuSystem", "menuCurrent"));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(10, Phone.i("SmallMenuSystem", "menuCurrent"));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.i("SmallMenuSystem", "menuCurrent"));
	}
}
