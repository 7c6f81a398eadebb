/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry serves.
 * Only what the game uses: a Canvas that covers the whole screen, and the key codes it names.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	/** Key codes of the phone's arrow and soft keys */
	public static final int KEY_UP_ARROW = -1;
	public static final int KEY_DOWN_ARROW = -2;
	public static final int KEY_LEFT_ARROW = -3;
	public static final int KEY_RIGHT_ARROW = -4;
	public static final int KEY_SOFTKEY1 = -6;
	public static final int KEY_SOFTKEY2 = -7;

	/** Puts the canvas in full-screen mode, so the soft keys reach keyPressed */
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
