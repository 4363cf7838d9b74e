import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The engine base: a full-screen Canvas that runs the frame loop, keeps the key state,
// the saved progress (stats) and reads the game's resources.
public abstract class GameState extends Canvas implements Runnable {

	/** Key bits of the key state. */
	protected static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 4, KEY_RIGHT = 8, KEY_FIRE = 16,
			KEY_SOFT_LEFT = 32, KEY_SOFT_RIGHT = 64;

	/** Milliseconds a frame. */
	protected static final int FRAME_TIME = 50;

	/**
	 * One record, id 1, holds the stats array as 166 ints, 664 bytes written by DataOutputStream.
	 */
	private static final String STORE_NAME = "stats";

	/** Screen width and height. */
	public int screenWidth, screenHeight;

	/** The saved progress, stored by saveStats(). */
	public int[] stats = new int[166];

	/**
	 * Screen ids (screenId): the main menu, the options, the board, the campaign map, the choice of a fighter, recruiting
	 * and a map event.
	 */
	protected static final int MENU = 1, OPTIONS = 2, BOARD = 11, MAP = 30, FIGHTER = 42, RECRUIT = 43, EVENT = 44;

	/** Id of the screen shown. */
	public int screenId;

	/** Frames run so far. */
	public int frameCount;

	/** The key went down this frame. */
	public boolean upPressed, downPressed, leftPressed, rightPressed, firePressed, softLeftPressed, softRightPressed;

	/** The key is down. */
	public boolean upHeld, downHeld;

	public MidiPlayer currentMidi;

	public WavPlayer currentWav;

	/** Keys down now, and keys that went down since the last frame. */
	private int keysHeld, keysNew;

	/** Source of randomInt; a test may seed it. */
	protected Random random = new Random();

	protected Thread loop;

	/**
	 * Full-screen mode is set before the size is read, so screenWidth and screenHeight cover the
	 * whole display.
	 */
	protected GameState() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		try {
			// With false the open throws when nothing was ever saved, and the catch below then
			// leaves every stat at zero.
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
			try {
				DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < stats.length; i++) {
					// A record shorter than 664 bytes throws partway: the ints already read stay,
					// and the rest stay zero.
					stats[i] = in.readInt();
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			// nothing saved yet
		}
	}

	/** Runs one frame of the game. */
	protected abstract void updateFrame();

	/** Called when a list's selection moves. */
	protected abstract void selectionMoved();

	/** Runs the frame loop until loop is cleared. */
	public final void run() {
		Thread self = Thread.currentThread();
		// The loop ends when loop is set to null or to another thread, so a new thread stored in
		// loop retires the old one after its frame.
		while (loop == self) {
			long start = System.currentTimeMillis();
			step();
			repaint();
			// serviceRepaints waits for the paint, so the frame time measured below includes
			// drawing.
			serviceRepaints();
			// A frame always sleeps at least 5 ms: a 30 ms frame sleeps 20, while a 48 or 70 ms
			// frame sleeps 5.
			long wait = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	/** One frame: takes the keys pressed since the last one and runs the game. */
	protected final void step() {
		int pressed;
		// Reading and clearing keysNew under the same lock as keyPressed keeps a press that lands
		// between the two from being lost.
		synchronized (this) {
			pressed = keysNew;
			keysNew = 0;
		}
		// A key pressed and released within one frame still sets its flag once, since a release
		// leaves keysNew alone.
		upPressed = (pressed & KEY_UP) != 0;
		downPressed = (pressed & KEY_DOWN) != 0;
		leftPressed = (pressed & KEY_LEFT) != 0;
		rightPressed = (pressed & KEY_RIGHT) != 0;
		firePressed = (pressed & KEY_FIRE) != 0;
		softLeftPressed = (pressed & KEY_SOFT_LEFT) != 0;
		softRightPressed = (pressed & KEY_SOFT_RIGHT) != 0;
		// Only up and down keep a held state.
		upHeld = (keysHeld & KEY_UP) != 0;
		downHeld = (keysHeld & KEY_DOWN) != 0;
		updateFrame();
		frameCount++;
	}

	private int keyBit(int keyCode) {
		if (keyCode == -6) {
			return KEY_SOFT_LEFT;
		}
		if (keyCode == -7) {
			return KEY_SOFT_RIGHT;
		}
		int action;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (action) {
			case UP: return KEY_UP;
			case DOWN: return KEY_DOWN;
			case LEFT: return KEY_LEFT;
			case RIGHT: return KEY_RIGHT;
			case FIRE: return KEY_FIRE;
		}
		return 0;
	}

	protected synchronized void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		keysHeld |= bit;
		keysNew |= bit;
	}

	protected synchronized void keyReleased(int keyCode) {
		// A release clears only the held bit, so a press not yet taken by step stays pending.
		keysHeld &= ~keyBit(keyCode);
	}

	/** A number from 0 to range - 1. */
	public final int randomInt(int range) {
		// The mask drops the sign bit, so the remainder is never negative. range must be above 0,
		// or the division throws.
		return (random.nextInt() & 0x7FFFFFFF) % range;
	}

	/** The bytes of resource name, or null when there is none. */
	public final DataReader openReader(String name) {
		// The leading slash looks the name up from the root of the class path, not from this
		// class's package.
		InputStream in = getClass().getResourceAsStream("/" + name);
		if (in == null) {
			return null;
		}
		try {
			byte[] bytes = new byte[4096];
			int length = 0;
			int count;
			// The buffer doubles when full (4096, 8192, ...), so read always has room. The -1 it
			// returns at the end stops the loop.
			while ((count = in.read(bytes, length, bytes.length - length)) > 0) {
				length += count;
				if (length == bytes.length) {
					byte[] larger = new byte[length << 1];
					System.arraycopy(bytes, 0, larger, 0, length);
					bytes = larger;
				}
			}
			in.close();
			// Bytes past length are spare buffer room, and the reader gets length so it stops
			// there.
			return new DataReader(bytes, length);
		} catch (IOException e) {
			return null;
		}
	}

	/** The picture name (a PNG resource name.png), or null when there is none. */
	public final Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The picture name in its other colouring: resource colours holds pairs of ARGB ints,
	 * each colour of the picture and the colour it becomes.
	 */
	public final Image loadRecoloured(String name, String colours) {
		// Both name and colours must exist as resources.
		Image image = loadImage(name);
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		DataReader map = openReader(colours);
		// Matches are tested on the original pixels, so pairs don't chain. With pairs A to B and B
		// to C, only pixels that started as B end as C, and A ends as B.
		int[] recoloured = new int[pixels.length];
		System.arraycopy(pixels, 0, recoloured, 0, pixels.length);
		// Each pair takes 8 bytes, and the map is read to its end.
		while (map.position < map.length) {
			int from = map.readInt();
			int to = map.readInt();
			for (int i = 0; i < pixels.length; i++) {
				if (pixels[i] == from) {
					recoloured[i] = to;
				}
			}
		}
		// true keeps each pixel's alpha.
		return Image.createRGBImage(recoloured, width, height, true);
	}

	/** Stores stats, which packState has filled, in the record store. */
	protected final void saveStats() {
		try {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
			for (int i = 0; i < stats.length; i++) {
				out.writeInt(stats[i]);
			}
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			try {
				// The first record added to a new store gets id 1, the id the constructor reads.
				// Later saves overwrite it.
				if (store.getNumRecords() == 0) {
					store.addRecord(record, 0, record.length);
				} else {
					store.setRecord(1, record, 0, record.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			// the progress stays unsaved
		}
	}
}
