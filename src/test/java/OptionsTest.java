/*
 * Changes options in menu 1 and checks they are written to the record store on leaving. It also
 * checks that playSound makes no Player calls while gdSound is 0.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest
{
	@BeforeClass
	public static void start()
	{
		Phone.startToMenu();
	}

	@Test
	public void switchesAreSavedOnLeavingAndReadBack()
	{
		// Options is the fifth item, four below the first.
		for (int k = 0; k < 4; k++)
		{
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.FIRE);
		assertEquals(1, Phone.i("SmallMenuSystem", "menuCurrent"));
		Phone.key(Phone.LEFT);                 // Sound: On -> Off
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.RIGHT);                // Fouls: Off -> On
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.i("SmallMenuSystem", "menuCurrent"));
		assertEquals(0, Phone.i("SmallMenuSystem", "gdSound"));
		assertEquals(1, Phone.i("SmallMenuSystem", "gdFouls"));

		// what a restart reads back from the record store
		Phone.set("SmallMenuSystem", "gdSound", 1);
		Phone.set("SmallMenuSystem", "gdFouls", 0);
		// ReadRMSData returns 1 here and overwrites the values set above with the saved ones.
		assertEquals(1, Phone.call("SmallMenuSystem", "ReadRMSData"));
		assertEquals(0, Phone.i("SmallMenuSystem", "gdSound"));
		assertEquals(0, Phone.i("SmallMenuSystem", "gdShootInArea"));
		assertEquals(1, Phone.i("SmallMenuSystem", "gdFouls"));
	}

	@Test
	public void soundOffSilencesTheWhistle() throws Exception
	{
		final List<String> calls = new ArrayList<String>();
		Class<?> player = Class.forName("javax.microedition.media.Player", false, Phone.loader);
		// A dynamic Player proxy records the name of each method called on it and returns null.
		Object fx = Proxy.newProxyInstance(Phone.loader, new Class<?>[] {player}, (p, m, a) -> calls.add(m.getName()) ? null : null);
		Object kept = Phone.get("Game", "soundFx");
		int sound = Phone.i("SmallMenuSystem", "gdSound");
		// Only slot 1 is filled, the sound that playSound(1) plays.
		Object sounds = Array.newInstance(player, 2);
		Array.set(sounds, 1, fx);
		Phone.set("Game", "soundFx", sounds);
		Phone.set("SmallMenuSystem", "gdSound", 0);
		Phone.call("Game", "playSound", 1);
		assertEquals("[]", calls.toString());
		Phone.set("SmallMenuSystem", "gdSound", 1);
		Phone.call("Game", "playSound", 1);
		// With sound on, playSound sets the loop count and then starts the player.
		assertEquals("[setLoopCount, start]", calls.toString());
		// Puts back the real sounds and the setting for later tests.
		Phone.set("Game", "soundFx", kept);
		Phone.set("SmallMenuSystem", "gdSound", sound);
	}
}
