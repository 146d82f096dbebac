/*
 * Plays one looping MIDI track at a time through a single MIDP Player. A new player is built only
 * when a different track is asked for; otherwise the current one resumes. A GameScreen.musicId of
 * 0 silences all play requests. stop and restart act only on the player that already exists.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{
	private static SoundManager instance = null;
	private GameCanvas game;
	private Player player;
	private int currentTrack;

	public static void init()
	{
	}

	public SoundManager(final GameCanvas game)
	{
		this.player = null;
		this.currentTrack = -1;
		this.game = game;
	}

	public final void setVolume(final int n)
	{
		if (this.player != null)
		{
			// getControl returns null where the player has no volume control; the level is then
			// left as the device has it.
			final VolumeControl volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
			if (volumeControl != null)
			{
				volumeControl.setLevel(n);
			}
		}
	}

	public final void stop()
	{
		if (this.player != null)
		{
			try
			{
				this.player.stop();
			}
			catch (MediaException ex)
			{
			}
		}
	}

	public final void play(final int n)
	{
		if (GameScreen.musicId == 0)
		{
			return;
		}
		try
		{
			// A new player is built when a different, real track is requested or when none has
			// been loaded yet. Passing -1 resumes the current track, or loads track 1 if none
			// exists. For example, with track 3 loaded, play(-1) resumes it, while play(4) closes
			// it and opens 04.mid.
			if (n != -1 && n != this.currentTrack || this.currentTrack == -1)
			{
				if (this.player != null)
				{
					this.player.stop();
					this.player.close();
				}
				String s = "";
				if (n != -1)
				{
					this.currentTrack = n;
				}
				else
				{
					this.currentTrack = 1;
				}
				// Tracks 0 and 1 share the same file. A number outside 0..6 leaves the path empty.
				switch (this.currentTrack)
				{
				case 0:
					s = "/01.mid";
					break;
				case 1:
					s = "/01.mid";
					break;
				case 2:
					s = "/02.mid";
					break;
				case 3:
					s = "/03.mid";
					break;
				case 4:
					s = "/04.mid";
					break;
				case 5:
					s = "/05.mid";
					break;
				case 6:
					s = "/06.mid";
					break;
				}
				final InputStream resourceAsStream = this.game.currentScreen.getClass().getResourceAsStream(s);
				this.player = Manager.createPlayer(resourceAsStream, "audio/midi");
				if (this.player != null)
				{
					// A loop count of -1 repeats the track until it is stopped.
					this.player.setLoopCount(-1);
					this.player.realize();
					this.player.prefetch();
				}
				resourceAsStream.close();
				this.player.start();
				return;
			}
			this.player.start();
		}
		catch (Exception ex)
		{
			// Any failure, from loading or from starting, is printed and play returns without
			// retrying.
			System.out.println(ex.toString());
		}
	}

	final void restart()
	{
		if (this.player != null)
		{
			try
			{
				// In MIDP, stop pauses at the current media time, so this resumes from the pause
				// point rather than from the start.
				this.player.stop();
				this.player.start();
			}
			catch (MediaException ex)
			{
			}
		}
	}
}
