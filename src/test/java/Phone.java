import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts LinkIt in MicroEmulator's headless phone and drives it as the phone does, on
 * the phone's event thread, between its own paints and key events.
 */
public class Phone {
	public static GameCanvas game;
	public static LinkItMIDlet midlet;

	// Method: launch
	// Starts the MIDlet afresh, as the phone does, with record stores kept for this start only
	// ("memory") or on disk ("file")
	public static void launch(String rms) {
		// the phone that ran the last test is shut down first, so that it saves into its own stores
		if (midlet != null && !(Boolean) get(midlet, "destroyed")) {
			on(() -> midlet.destroyApp(true));
		}
		// and its canvas, whose frame thread runs on, is left in the state that paints nothing
		if (game != null) {
			put(game, "state", 8);
		}
		Headless.main(new String[] { "--device", "phone/device.xml", "--rms", rms, "--appclassloader", "system", "LinkItMIDlet" });
		game = LinkItMIDlet.mainScreen;
		midlet = (LinkItMIDlet) get(game, "midlet");
		waitFor(() -> game.getState() == 5);
	}

	// Method: start
	// Launches the MIDlet and skips to its main menu
	public static void start(String rms) {
		launch(rms);
		key(Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM0);
	}

	// Method: on
	// Runs the action on the phone's event thread and waits for it
	public static void on(Runnable action) {
		CountDownLatch done = new CountDownLatch(1);
		RuntimeException[] failure = new RuntimeException[1];

		Display.getDisplay(midlet).callSerially(() -> {
			try {
				action.run();
			} catch (RuntimeException e) {
				failure[0] = e;
			}
			done.countDown();
		});

		try {
			assertTrue("the phone's event thread stopped", done.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	// Method: key
	// Presses keys by their key codes (KEY_NUM0 to KEY_NUM9, KEY_STAR, KEY_POUND)
	public static void key(int... keyCodes) {
		for (int keyCode : keyCodes) {
			on(() -> game.keyPressed(keyCode));
		}
	}

	// Method: action
	// Presses the keys of game actions (UP, DOWN, LEFT, RIGHT, FIRE) by the phone's own key codes
	public static void action(int... gameActions) {
		for (int gameAction : gameActions) {
			key(game.getKeyCode(gameAction));
		}
	}

	// Method: command
	// Presses the soft key of a command: "selectCommand", "backCommand" or "pauseCommand"
	public static void command(String name) {
		Command command = (Command) get(game, name);
		on(() -> game.commandAction(command, game));
	}

	// Method: paint
	// Paints the screen into an image
	public static Image paint() {
		Image image = Image.createImage(game.getWidth(), game.getHeight());
		on(() -> game.paint(image.getGraphics()));
		return image;
	}

	// Method: waitFor
	// Waits up to 10 s, as the phone runs, until the condition holds on its event thread
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		boolean[] met = new boolean[1];

		while (!met[0]) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			on(() -> met[0] = condition.getAsBoolean());
			sleep(20);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	// Method: get
	// Reads a field where nothing public shows it
	public static Object get(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int getInt(String name) {
		return (Integer) get(game, name);
	}

	// Method: set
	// Sets a field of the game, to set up a case
	public static void set(String name, Object value) {
		on(() -> put(game, name, value));
	}

	public static void put(Object owner, String name, Object value) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// Method: call
	// Calls one of the game's own methods that no key reaches alone
	public static Object call(String name, Object... args) {
		Object[] result = new Object[1];
		on(() -> {
			try {
				for (Method method : GameCanvas.class.getDeclaredMethods()) {
					if (method.getName().equals(name) && method.getParameterCount() == args.length) {
						method.setAccessible(true);
						result[0] = method.invoke(game, args);
					}
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		return result[0];
	}

	//=========================================================================
	// The board
	//=========================================================================

	// Method: play
	// Opens a game from the main menu (0 Classic, 1 Random, 2 Continue) and waits through the
	// level and start tips
	public static void play(int menuItem) {
		for (int i = 0; i < menuItem; i++) {
			action(Canvas.DOWN);
		}
		command("selectCommand");
		waitFor(() -> getInt("boardState") == 0);
	}

	public static Selection[][] cells() {
		return (Selection[][]) get(game, "cells");
	}

	// Method: moveTo
	// Moves the cursor to a cell with the arrow keys
	public static void moveTo(int x, int y) {
		int cell = getInt("cellW");

		while (getInt("cursorX") / cell != x) {
			action(getInt("cursorX") / cell < x ? Canvas.RIGHT : Canvas.LEFT);
		}
		while (getInt("cursorY") / cell != y) {
			action(getInt("cursorY") / cell < y ? Canvas.DOWN : Canvas.UP);
		}
	}

	// Method: choose
	// Moves to each cell in turn and selects it
	public static void choose(int... xy) {
		for (int i = 0; i < xy.length; i += 2) {
			moveTo(xy[i], xy[i + 1]);
			action(Canvas.FIRE);
		}
	}

	public static int pathSize() {
		return ((IntList) get(game, "currentPath")).getSize();
	}

	// Method: clearPairs
	// Clears up to count pairs, as a player would, trying pairs of the same symbol
	public static void clearPairs(int count) {
		for (int tries = 0; tries < count && getInt("boardState") == 0; tries++) {
			Selection[][] cells = cells();
			for (int a = 0; a < 64; a++) {
				for (int b = a + 1; b < 64; b++) {
					Selection first = cells[a / 8][a % 8];
					if (first.symbol < 10 && first.symbol == cells[b / 8][b % 8].symbol) {
						choose(a % 8, a / 8, b % 8, b / 8);
						if (pathSize() == 2) {
							choose(b % 8, b / 8);
							a = b = 64;
						} else {
							choose(a % 8, a / 8);
						}
					}
				}
			}
		}
	}
}
