/*
 * Wraps an MMAPI Player built from a classpath resource and realized in the constructor. play()
 * records the looping flag and runs this object on a new thread, whose run() sets endless looping
 * once and starts the player. start() instead plays on the caller's thread, and only when
 * saveData[0] is nonzero. The player stays null if the resource is absent or creation fails, and
 * every method then returns early.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer extends Thread
{
	public Player player;
	public boolean looping = false;
	public boolean needsLoop = true;
	Thread thread;
	public SoundPlayer( String filename, String mimeType )
	{
		// May be null; media and I/O errors are swallowed.
		player = this.createSong( filename, mimeType );
	}
	private Player createSong( String filename, String mimeType )
	{
		Player song = null;
		try
		{
			InputStream in = getClass().getResourceAsStream( filename );
			if( in == null )
				return null;
			song = Manager.createPlayer( in, mimeType );
			song.realize();
		}
		catch( MediaException ex )
		{
		}
		catch( IOException ex )
		{
		}
		return song;
	}

	/**
	 * Overrides Thread.start: plays on the caller's thread, only when GameScreen.saveData[0] is nonzero.
	 */
	public final void start()
	{
		if( GameScreen.saveData[ 0 ] == 0 )
		{
			return;
		}
		if( player == null )
			return;
		try
		{
			player.start();
		}
		catch( MediaException ex )
		{
		}
	}
	private void startPlayback( boolean looping )
	{
		if( player == null )
			return;
		try
		{
			// needsLoop limits setLoopCount(-1), meaning loop forever, to the first looping call.
			if( looping && this.needsLoop )
			{
				this.player.setLoopCount( -1 );
				this.needsLoop = false;
			}
			player.start();
		}
		catch( MediaException ex )
		{
		}
	}
	public final void run()
	{
		startPlayback( this.looping );
	}
	public final void play( boolean looping )
	{
		this.looping = looping;
		// Wrapping this in a plain Thread makes that Thread's start() call run(), so the
		// overridden start() and its saveData check are not used here.
		this.thread = new Thread( this );
		this.thread.start();
	}
	public final void stopPlayback()
	{
		if( player == null )
			return;
		try
		{
			player.stop();
			Thread.yield();
		}
		catch( MediaException ex )
		{
		}
	}

	public final void release()
	{
		if( player == null )
			return;
		player.deallocate();
		player.close();
	}
}
