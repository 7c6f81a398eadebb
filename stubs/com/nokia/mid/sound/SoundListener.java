/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.SoundListener), which no registry
 * serves. Only the member the game implements.
 */
package com.nokia.mid.sound;

public interface SoundListener
{
	/** Told when the sound starts playing or stops */
	void soundStateChanged(Sound sound, int event);
}
