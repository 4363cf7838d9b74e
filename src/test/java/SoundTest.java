/*
 * SilentMixer is registered as a service and answers every Mixer and Clip call through dynamic
 * proxies with defaults, so sounds load and start where there is no audio device. One test sets
 * sound mode 2 and events off in the options, restarts from the file record stores and finds both
 * kept, then puts the found stats back. The other checks which MIDI slot or WAV sound a key press
 * starts under each soundMode, and that hideNotify stops them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.Test;

public class SoundTest {

	/** A Java Sound mixer of silent clips (META-INF/services), so that clips play where there is no sound device. */
	public static final class SilentMixer extends MixerProvider implements InvocationHandler {

		/**
		 * Mixer.Info's constructor is protected, hence the empty subclass.
		 */
		private final Mixer.Info info = new Mixer.Info("Silent", "test", "Clips that play nothing", "1") {
		};

		public Mixer.Info[] getMixerInfo() {
			return new Mixer.Info[] {info};
		}

		public Mixer getMixer(Mixer.Info wanted) {
			// Each call makes a new mixer proxy; this one handler serves the mixer and the clips
			// it gives.
			return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Mixer.class}, this);
		}

		public Object invoke(Object self, Method method, Object[] args) {
			Class<?> type = method.getReturnType();
			if (method.getName().equals("isLineSupported")) {
				// Only Clip lines are reported as supported.
				return ((Line.Info) args[0]).getLineClass() == Clip.class;
			}
			if (type == Line.class) {
				// Any method returning Line, such as getLine, hands back a new silent Clip.
				return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Clip.class}, this);
			}
			if (type == Mixer.Info.class) {
				return info;
			}
			if (type.isArray()) {
				// Array results come back empty.
				return Array.newInstance(type.getComponentType(), 0);
			}
			// false, 0 or null
			return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
		}
	}

	@Test
	public void theOptionsAreKeptAfterANewStart() throws Exception {
		BattleScreen game = Phone.start("file");
		// the file record stores (target/.microemulator) last from run to run: the stats found there are put back
		int[] found = (int[]) game.stats.clone();
		try {
			Phone.choose(game, 13);
			while (game.soundMode != 2) {
				Phone.press(game, Canvas.LEFT);
			}
			assertEquals(game.getString(18), game.items[0]);
			Phone.press(game, Canvas.DOWN);
			// FIRE is pressed only when events are on, so they end off whatever the store held.
			if (game.eventsEnabled) {
				Phone.press(game, Canvas.FIRE);
			}
			assertEquals(game.getString(36), game.items[1]);
			Phone.pressKey(game, -7);
			assertEquals(game.getString(13), game.items[game.listIndex]);
			game = Phone.start("file");
			assertEquals(2, game.soundMode);
			assertFalse(game.eventsEnabled);
		} finally {
			game.stats = found;
			game.saveStats();
		}
	}

	@Test
	public void musicAndEffectsPlayOnlyInTheirStateWhileShown() throws Exception {
		BattleScreen game = Phone.start();
		assertTrue(game.active);
		Phone.press(game, Canvas.DOWN);
		assertEquals(-1, game.playingSlot);
		assertNull(game.currentMidi);
		assertNull(game.currentWav);
		game.soundMode = 2;
		Phone.press(game, Canvas.DOWN);
		assertEquals(-1, game.playingSlot);
		// In mode 2 a menu move plays sounds[8] and starts no music slot.
		assertSame(game.sounds[8], game.currentWav);
		game.currentWav.stop();
		game.hideNotify();
		Phone.press(game, Canvas.DOWN);
		// While the canvas is hidden, the same press starts no sound.
		assertNull(game.currentWav);
		game.showNotify();
		game.soundMode = 1;
		Phone.press(game, Canvas.DOWN);
		assertEquals(0, game.playingSlot);
		assertSame(game.slots[0], game.currentMidi);
		assertNull(game.currentWav);
		game.hideNotify();
		Phone.frames(game, 1);
		// Hiding stops the playing music within one frame.
		assertEquals(-1, game.playingSlot);
		assertNull(game.currentMidi);
		game.showNotify();
		Phone.choose(game, 4);
		Phone.frames(game, 1);
		assertEquals(4, game.playingSlot);
		assertSame(game.slots[4], game.currentMidi);
		// a track stopped, and so closed, still gives way to the next one
		game.currentMidi.stop();
		game.slots[1].playLooped(3);
		assertSame(game.slots[1], game.currentMidi);
	}
}
