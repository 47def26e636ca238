/*
 * Opens the Help topics (menu 2) and pages through the long Controls page and back. It then checks
 * that a one-page topic shows text 43.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest
{
	@Test
	public void aTopicOpensItsPageWhichPagesAndGoesBack()
	{
		Phone.startToMenu();
		for (int k = 0; k < 5; k++)
		{
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.FIRE);
		assertEquals(2, Phone.i("SmallMenuSystem", "menuCurrent"));
		Phone.key(Phone.FIRE);                 // Controls: the longest page
		assertEquals(3, Phone.i("SmallMenuSystem", "menuCurrent"));
		int lines = Phone.i("SmallMenuSystem", "menuTextBlockLines");
		assertTrue("wrapped into " + lines + " lines", lines > 18);
		Phone.key(Phone.DOWN);
		// DOWN moves the start by a page of 18 lines; when there is no further page, the start
		// stays put.
		assertEquals(18, Phone.i("SmallMenuSystem", "menuTextBlockStart"));
		Phone.key(Phone.DOWN);                 // no third page
		assertEquals(18, Phone.i("SmallMenuSystem", "menuTextBlockStart"));
		Phone.key(Phone.UP);
		assertEquals(0, Phone.i("SmallMenuSystem", "menuTextBlockStart"));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.i("SmallMenuSystem", "menuCurrent"));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);                 // Passing: one page
		assertEquals(3, Phone.i("SmallMenuSystem", "menuCurrent"));
		byte[] data = (byte[]) Phone.get("SmallMenuSystem", "menuData");
		assertEquals(43, data[(Integer) Phone.call("SmallMenuSystem", "Menu_Find", 3, 2) + 18]);
	}
}
