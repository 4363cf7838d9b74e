import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Single-shot wav playback of an in-memory clip.

public final class WavPlayer
{

	private GameState engine;

	private Player player;

	private byte[] wavData;

	public WavPlayer(GameState engine, byte[] wavData)
	{
		this.wavData = wavData;
		this.engine = engine;
		this.player = null;
	}

	// --- MMAPI lifecycle ---

	public final void play()
	{
		try {
			if (this.engine.currentWav != null) { // Stop the clip that is playing now
				try {
					this.engine.currentWav.stop();
				} catch (Exception e) {
				}
			}
			
			// A new player over the whole clip is built on every call.
			this.player = Manager.createPlayer(new ByteArrayInputStream(this.wavData, 0, this.wavData.length), "audio/x-wav");
			
			try { this.player.realize(); } catch (Exception e) { }
			try { this.player.prefetch(); } catch (Exception e) { }
			this.engine.currentWav = this; // so that the next clip closes this one, even if it fails to start
			this.player.start();
		} catch (Exception e) {
			// playback errors are ignored
			}
	}

	public final void stop()
	{
		// stop and close are tried separately, so a failed stop still closes the player. Either
		// one succeeding clears currentWav.
		try {
			this.player.stop();
			this.engine.currentWav = null;
		} catch (Exception e) {
			}
		try {
			this.player.close();
			this.engine.currentWav = null;
		} catch (Exception e) {
			}
		player = null;
	}

}
