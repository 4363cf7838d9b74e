/*
 * Starts the game as a MIDlet: it creates the BattleScreen, shows it on first start or resume,
 * quits immediately if an exit was requested, and on destroy stops any audio and clears the shared
 * instance.
 */
import javax.microedition.midlet.MIDlet;

public class start
extends MIDlet
{
	private BattleScreen game = new BattleScreen();

	public start()
	{
		this.game.setMidlet(this);
	}

	public void startApp()
	{
		if (!this.game.started)
		{
			this.game.setMidlet(this);
			if (this.game.exitRequested)
			{
				notifyDestroyed();
				return;
			}
			this.game.showGame(true);
		}
		else
		{
			this.game.showGame(false);
		}
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		if (this.game.currentMidi != null) this.game.currentMidi.release();
		if (this.game.currentWav != null) this.game.currentWav.stop();
		BattleScreen.instance = null;
	}
}
