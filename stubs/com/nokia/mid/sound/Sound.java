/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
 * The phone's tone player is a device and is not rebuilt: this keeps the tone data and whether it
 * plays, and tells the listener, but makes no sound. Only the members the game calls.
 */
package com.nokia.mid.sound;

public class Sound
{
	/** Tone data in the phone's ringing tone format */
	public static final int FORMAT_TONE = 1;
	/** Event: the sound started playing */
	public static final int SOUND_PLAYING = 0;
	/** Event: the sound stopped */
	public static final int SOUND_STOPPED = 1;

	/** The tone data handed in */
	private byte[] data;
	/** Is the sound playing */
	private boolean playing;
	/** Told of every start and stop */
	private SoundListener listener;

	/** Keeps the tone data */
	public Sound(byte[] data, int type)
	{
		this.data = data;
	}

	public void setSoundListener(SoundListener listener)
	{
		this.listener = listener;
	}

	/** Starts playing; loop is the number of times to play it */
	public void play(int loop)
	{
		playing = true;
		if(listener != null)
		{
			listener.soundStateChanged(this, SOUND_PLAYING);
		}
	}

	/** Stops playing */
	public void stop()
	{
		playing = false;
		if(listener != null)
		{
			listener.soundStateChanged(this, SOUND_STOPPED);
		}
	}
}
