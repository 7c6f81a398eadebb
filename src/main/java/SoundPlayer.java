import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

final class SoundPlayer implements SoundListener 
{
	/** Reference to the sound */
	private Sound sound;
	/** Is the sound looping */
	private boolean looping;

	/** Loads the music file */
	SoundPlayer(int resourceId)
	{
		ResourceReader rr = new ResourceReader(resourceId, 2);
		
		// The whole .snd file is passed as tone data, and then the reader's array is freed.
		sound = new Sound(rr.readBytes(rr.getLength()), Sound.FORMAT_TONE);
		
		rr.reset();
		
		sound.setSoundListener(this);
		
		looping = false;
	}
	
	/** Start the sound */
	public final void play()
	{
		// Plays once; repeats come from soundStateChanged while looping is set.
		sound.play(1);
	}
	
	/** Stop the sound, and its looping */
	public final void stop()
	{
		looping = false;
		sound.stop();
	}
	
	/** Set looping for the sound */
	public final void setLooping(boolean p)
	{
		looping = p;
	}
	
	/** Restarts the sound when it stops while looping */
	public final void soundStateChanged(Sound s, int i)
	{
		if(i == Sound.SOUND_STOPPED && looping)
		{
			play();
		}
	}
}
