/*
 * Enters the Megastore (menu 12) and picks slot 1. It tries locked store player 11, which shows
 * refusal screen 1, then moves on to player 10 and confirms. Player 10 then sits in slot 1, and
 * the swapped-out player 1 goes into the store.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MegastoreTest
{
	@Test
	public void aStorePlayerSwapsInAfterTheConfirmAndALockedOneIsRefused()
	{
		Phone.startToMenu();
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals(12, Phone.i("SmallMenuSystem", "menuCurrent"));
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);                 // your player in slot 1
		assertEquals(13, Phone.i("SmallMenuSystem", "menuCurrent"));
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);                 // store player 11: locked
		assertEquals(1, Phone.i("SmallMenuSystem", "viewScreen"));
		Phone.key(Phone.FIRE);                 // the store row starts again at player 10
		assertEquals(2, Phone.i("SmallMenuSystem", "viewScreen"));
		Phone.key(Phone.FIRE);                 // confirm
		assertEquals(12, Phone.i("SmallMenuSystem", "menuCurrent"));
		assertEquals(10, ((byte[]) Phone.get("Game", "currLineUp"))[1]);
		assertEquals(1, ((byte[]) Phone.get("Game", "storeLineUp"))[0]);
	}
}
