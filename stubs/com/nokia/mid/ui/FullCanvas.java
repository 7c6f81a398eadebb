/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry serves.
 * Only what the game uses: a Canvas that covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	/** Puts the canvas in full-screen mode, so the soft keys reach keyPressed */
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
