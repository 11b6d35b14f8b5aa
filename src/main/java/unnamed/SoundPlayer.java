/*
 * Plays sound samples stored as byte arrays through one MMAPI Player at a time. allocate sizes the
 * slot tables and creates the lock that play, stop and seek synchronize on, so it must run first.
 * loadBytes or loadResource then fill slots by index. currentIndex and loopCount track what the
 * shared Player is playing.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class SoundPlayer extends GameThread
{
	/**
	 * Counts consecutive play requests for slot 5 or 12; a request for any other slot resets it to
	 * 0.
	 */
	public static int failCount = 0;
	private byte[][] sampleData;
	private String[] sampleTypes;
	private int[] loopCounts;
	private Object lock;
	private boolean enabled;
	private int currentIndex;
	private int loopCount;
	private Player player;
	
	public void allocate(final int soundCount, final int volume)
	{
		sampleData = new byte[soundCount][];
		sampleTypes = new String[soundCount];
		loopCounts = new int[soundCount];
		for (int i = 0; i < soundCount; ++i)
		{
			loopCounts[i] = 1;
		}
		currentIndex = -1;
		loopCount = -1;
		lock = new Object();
	}
	
	public final boolean isLoaded(final int index)
	{
		return sampleData[index] != null;
	}
	
	public final boolean loadBytes(final byte[] data, final String type, final int index)
	{
		if (isValidIndex(index) && data != null)
		{
			sampleData[index] = data;
			sampleTypes[index] = type;
			return true;
		}
		return false;
	}
	
	public final boolean loadResource(final String resourceName, final String type, final int index)
	{
		if (isValidIndex(index))
		{
			try
			{
				return loadBytes(ResourceUtil.readResourceBytes(resourceName), type, index);
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}
	
	public final void beforePause()
	{
		// lock stays null until allocate runs, so nothing is stopped before setup.
		if (lock != null)
		{
			stopPlayer();
		}
	}
	
	public final void onResume()
	{
	}
	
	public final void play(final int idx, final int loopLimit)
	{
	  // The Runnable is invoked directly, so the whole request runs on the caller's thread while
	  // holding lock.
	  new Runnable() {
	    public int index = idx;
	    public int loops = loopLimit;
	    public void run()
	    {
	      synchronized (lock) {
	      if (!enabled || !isValidIndex(index))
	      {
	        return;
	      }
	      boolean success = true;
	      if (index == 5 || index == 12)
	      {
	        ++failCount;
	      }
	      else
	      {
	        failCount = 0;
	      }
	      // After more than 15 consecutive requests for slot 5 or 12, the request plays slot 12
	      // instead; past 30 the counter restarts.
	      if (failCount > 15)
	      {
	        index = 12;
	      }
	      if (failCount > 30)
	      {
	        failCount = 0;
	      }
	      if (player != null)
	      {
	        // State 400 is Player.STARTED. While a sound is playing, a request whose loops value
	        // is not above the current one is dropped; for example, loops 1 against a running
	        // loopCount of 2 does nothing.
	        if (player.getState() == 400 && loops <= loopCount)
	        {
	          success = false;
	        }
	        else if (currentIndex != index)
	        {
	          // A different slot needs a new Player, so the old one is closed; a repeat of the
	          // same slot reuses its Player.
	          player.close();
	          player = null;
	        }
	      }
	      if (player == null)
	      {
	        try
	        {
	          player = Manager.createPlayer(new ByteArrayInputStream(sampleData[index]), sampleTypes[index]);
	          player.realize();
	          player.prefetch();
	        }
	        catch (Exception e)
	        {
	          // A creation failure clears the tracking fields, so later stop and seek calls see no
	          // current slot.
	          success = false;
	          player = null;
	          currentIndex = -1;
	          loopCount = -1;
	        }
	      }
	      if (success)
	      {
	        try
	        {
	          player.setLoopCount(loopCounts[index]);
	          Player pl = player;
	          pl.realize();

	          VolumeControl vc = (VolumeControl) ((Controllable) pl).getControl("VolumeControl");
	          if (vc != null)
	          {
	            vc.setLevel(30);
	          }
	          pl.start();
	          pl = null;
	          // Recorded only after start succeeds, so stop and seek target this slot.
	          currentIndex = index;
	          loopCount = loops;
	        }
	        catch (Exception e)
	        {
	        }
	      }
	    }
    }
	  }.run();
	}
	
	private boolean isValidIndex(final int index)
	{
		if (index < 0)
		{
			return false;
		}
		return true;
	}
	
	public final void stop(final int idx)
	{
		stopTrack(idx, true);
	}
	
	private void stopTrack(final int idx, final boolean reset)
	{
		synchronized (lock)
		{
			// Only the slot currently loaded in the player can be stopped; reset also rewinds it
			// to the start through seek.
			if (isValidIndex(idx) && idx == currentIndex)
			{
				try
				{
					player.stop();
					if (reset)
					{
						seek(idx, 0);
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	public final void stopPlayer()
	{
		if (lock != null)
		{
			synchronized (lock)
			{
				if (currentIndex != -1)
				{
					stop(currentIndex);
				}
			}
		}
	}
	
	public final long seek(final int idx, final long pos)
	{
		synchronized (lock)
		{
			long result = -1;
			if (isValidIndex(idx) && idx == currentIndex)
			{
				try
				{
					result = player.setMediaTime(pos);
				}
				catch (Exception e)
				{
				}
			}
			return result;
		}
	}
	
	public final void reset()
	{
	}
	
	public final void setEnabled(final boolean enable)
	{
		enabled = enable;
		if (!enabled)
		{
			stopPlayer();
		}
	}
	
	public final boolean isEnabled()
	{
		return enabled;
	}
}
