import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// Plays a MIDI track from the game data; the engine keeps the playing one in currentMidi.
public final class MidiPlayer {
	
	private Player player;
	private GameState engine;
	private DataReader track;
	private int loopCount;

	protected MidiPlayer(GameState engine, String name) {
		this.engine = engine;
		this.track = this.engine.openReader(name);
	}

	// Releases the current track and plays this one with the given loop count.
	public final void playLooped(int loopCount) {
		try {
			this.loopCount = loopCount;
			// The previous track, which may be this one, is released first, so its player is
			// closed before a new one starts.
			if (engine.currentMidi != null)
				engine.currentMidi.release();
			player = Manager.createPlayer(new ByteArrayInputStream(track.bytes, 0, track.length), "audio/midi");
			
			// Each step has its own catch, so a device that rejects one of them, such as
			// setLoopCount, still reaches start().
			try { player.realize(); } catch (Exception e) { }
			try { player.setLoopCount(loopCount); } catch (Exception e) { }					
			try { player.prefetch(); } catch (Exception e) { }
			try { player.setMediaTime(0); } catch (Exception e) { }
			player.start();
			
			// This is set only after start() returns. If anything before it throws, currentMidi
			// stays null from the release above.
			engine.currentMidi = this;
		}
		catch (Exception e) { }
	}

	// Plays this track again with the stored loop count.
	public final void play() {
		// Unlike playLooped, this does not release the current track.
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(track.bytes, 0, track.length), "audio/midi");

			try { player.realize(); } catch (Exception e) { }
			try { player.setLoopCount(loopCount); } catch (Exception e) { }					
			try { player.prefetch(); } catch (Exception e) { }
			try { player.setMediaTime(0); } catch (Exception e) { }
			player.start();
			
			engine.currentMidi = this;
		}
		catch (Exception e) {}
	}

	// Stops and closes the player; currentMidi is left as it is.
	public final void stop() {
		try {
			player.stop();
			player.close();
			player = null;
		} catch (MediaException e) { }
	}

	// Stops and closes the player and clears currentMidi.
	public final void release() {
		try {
			if (player != null) { // stop() has closed it already
				player.stop();
				player.close();
			}
			// This is cleared even when another track is the current one.
			engine.currentMidi = null;
			player = null;
		} catch (MediaException e) { }
	}

}
