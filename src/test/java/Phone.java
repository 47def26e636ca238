import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet suite jar in MicroEmulator's headless phone, in this JVM, and reaches the
 * running game's classes (loaded by the emulator's MIDlet class loader) by reflection.
 */
public class Phone
{
	/**
	 * These are the negative codes the emulated device gives its navigation, fire and soft keys.
	 * Characters such as '1' pass as themselves.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static ClassLoader loader;
	static MIDlet midlet;
	static Display display;

	public static void start()
	{
		// The jar must be built first. Once main returns, the MIDlet is the current one, and the
		// next lines rely on that.
		Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", "target/WorldCup.jar", "WorldCup"});
		midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		display = Display.getDisplay(midlet);
	}

	/** Starts the game and waits through the logos to the main menu. */
	public static void startToMenu()
	{
		start();
		waitFor("the main menu", () -> i("Game", "masterState") == 2, 15000);
	}

	/** Starts the game and plays through the menus into a match against team 19. */
	public static void startMatch()
	{
		startToMenu();
		key(FIRE);
		key(FIRE);
		key(FIRE);
		waitFor("the coin result", () -> i("SmallMenuSystem", "menuCurrent") == 17, 10000);
		key(FIRE);
		waitFor("the match", () -> i("Game", "masterState") == 5, 10000);
	}

	/** Runs r on the phone's event thread, between two frames of the game; once the game has ended, the phone drops it. */
	public static void serially(final Runnable r)
	{
		// With no context nothing would run r, and the latch would only time out.
		if (MIDletBridge.getMIDletContext(midlet) == null)
		{
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		final Throwable[] failed = new Throwable[1];
		display.callSerially(() -> {
			try
			{
				r.run();
			}
			catch (Throwable e)
			{
				failed[0] = e;
			}
			finally
			{
				done.countDown();
			}
		});
		try
		{
			// If r has not run within 5 seconds, this returns anyway, without r's effects.
			done.await(5, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
		if (failed[0] != null)
		{
			// This rethrows here, so an assert inside r fails the test on the calling thread.
			throw new AssertionError(failed[0]);
		}
	}

	static Field field(String cls, String name) throws Exception
	{
		// The game's classes are only visible through the MIDlet's loader. Initializing them runs
		// their static setup.
		Field f = Class.forName(cls, true, loader).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public static Object get(String cls, String name)
	{
		try
		{
			// Only static fields are read, hence the null receiver.
			return field(cls, name).get(null);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static int i(String cls, String name)
	{
		// Any numeric field works: byte, short, int or long.
		return ((Number) get(cls, name)).intValue();
	}

	public static void set(String cls, String name, Object value)
	{
		try
		{
			field(cls, name).set(null, value);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Calls a static method of the game by name (the first one with that many arguments). */
	public static Object call(String cls, String name, Object... args)
	{
		try
		{
			// getDeclaredMethods has no set order, so overloads of the same arity must not be
			// relied on. Arguments are boxed and invoke unboxes them.
			for (Method m : Class.forName(cls, true, loader).getDeclaredMethods())
			{
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
				{
					m.setAccessible(true);
					return m.invoke(null, args);
				}
			}
			throw new NoSuchMethodException(cls + "." + name);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static void canvas(String method, int code)
	{
		try
		{
			Object game = get("SmallMenuSystem", "gameInst");
			Method m = game.getClass().getMethod(method, int.class);
			m.invoke(game, code);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Presses a key on the phone's event thread, between two frames, as the phone hands on a user's key. */
	public static void press(int code)
	{
		serially(() -> canvas("keyPressed", code));
	}

	public static void release(int code)
	{
		serially(() -> canvas("keyReleased", code));
	}

	/** Presses a key and lets it go once the game has read it. */
	public static void key(int code)
	{
		try
		{
			press(code);
			// This polls for up to 100 × 10 ms, about a second, for the game to clear joystick,
			// then lets the key go either way.
			for (int t = 0; t < 100 && i("Game", "joystick") != 0; t++)
			{
				Thread.sleep(10);
			}
			release(code);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Holds a key down until the game shows that it has read it. */
	public static void hold(int code, String what, Callable<Boolean> read)
	{
		press(code);
		waitFor(what, read, 10000);
		release(code);
	}

	/** Waits until the condition holds, then lets the frame that made it hold finish. */
	public static void waitFor(String what, Callable<Boolean> condition, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		try
		{
			while (!condition.call())
			{
				if (System.currentTimeMillis() > end)
				{
					fail("timed out waiting for " + what);
				}
				Thread.sleep(20);
			}
			// An empty turn on the event thread lets the frame that met the condition finish
			// before the caller reads more.
			serially(() -> {});
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
