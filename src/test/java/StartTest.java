/*
 * Covers the intro, the loading screen, the title, exiting from the menu, and the saved record.
 * The Game helper starts the canvas, advances it by ticks and sends key presses, while the tests
 * read and set static GameCanvas fields. Because that state is shared between tests, any field a
 * test changes must be put back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** Start, exit and the saved data */
public class StartTest
{
	@Test
	public void introIsSkippedByAKeyThenLoadingAndTitleLeadToTheMainMenu() throws Exception
	{
		Game.start(true);
		Game.tick(3);
		assertEquals(0, Game.state());
		assertEquals(1, Game.getInt(Game.canvas, "introStep"));
		// One right key press leaves the intro early and enters loading, state 1.
		Game.press(Game.RIGHT, 1);
		assertEquals(1, Game.state());
		for(int i = 0; i < 40; i++)
		{
			assertNotNull("image " + i, GameCanvas.images[i]);
		}
		assertEquals("新游戏", GameCanvas.menus[0].labels[0]);
		assertEquals(7, GameCanvas.menus[0].count);
		assertNotNull(GameCanvas.panels[2]);
		assertNotNull(GameCanvas.tracks[3]);
		// With 47 of 48 steps done on the 176 px bar, progress is 47 * 166 / 48 = 162.
		assertEquals(47 * 166 / 48, Game.canvas.loadProgress);
		// On a 240 px wide screen the bar's colour steps overshoot the red and green bands
		GameCanvas.screenWidth = 240;
		// The same step on a 240 px screen gives 47 * 230 / 48 = 225.
		Game.canvas.loadProgress = 47 * 230 / 48;
		Image bar = Image.createImage(240, GameCanvas.screenHeight);
		Game.canvas.paint(bar.getGraphics());
		// Put back because other tests rely on this static width.
		GameCanvas.screenWidth = 176;
		// Red has gone to 0 with green at 252 by column 85, and green to 0 with blue at 252 by 170
		int[] pixel = new int[2];
		bar.getRGB(pixel, 0, 1, 6 + 85, GameCanvas.screenHeight - 8, 1, 1);
		bar.getRGB(pixel, 1, 1, 6 + 170, GameCanvas.screenHeight - 8, 1, 1);
		// The mask drops the alpha byte so that only the colour is compared.
		assertEquals(0x00fc00, pixel[0] & 0xffffff);
		assertEquals(0x0000fc, pixel[1] & 0xffffff);
		Game.tick(1);
		assertEquals(2, Game.state());
		Game.tick(1);
		assertEquals(3, Game.state());
	}

	@Test
	public void exitWithoutAGameStopsTheLoopAndDestroysTheMidlet() throws Exception
	{
		Game.toMenu(true);
		Game.keys(Game.UP);
		// UP from the first entry wraps to the last of the seven, index 6.
		assertEquals(6, GameCanvas.menus[0].cursor);
		Game.keys(Game.SELECT);
		assertEquals(9, Game.state());
		assertFalse(Game.canvas.running);
		assertEquals(Boolean.TRUE, Game.get(Game.midlet, "destroyed"));
		assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void firstStartWritesTheDefaultsAndALaterStartReadsTheSavedRecord() throws Exception
	{
		Game.start(true);
		byte[] saved = Game.record();
		// The record holds 4 setting bytes, then ten 8-byte entries, each a 4-byte score followed
		// by a 4-byte name: 4 + 80 = 84.
		assertEquals(84, saved.length);
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, new byte[] { saved[0], saved[1], saved[2], saved[3] });
		for(int i = 0; i < 10; i++)
		{
			assertEquals(10000 * (10 - i), GameCanvas.scores[i]);
			assertEquals("Joy ", new String(saved, 8 + 8 * i, 4));
		}
		assertEquals(100000, ((saved[5] & 0xff) << 16) + ((saved[6] & 0xff) << 8) + (saved[7] & 0xff));

		byte[] changed = saved.clone();
		changed[0] = 2;
		changed[1] = 1;
		changed[3] = 2;
		// The tenth score, 10000 = 0x2710, becomes 0x7f10
		changed[4 + 8 * 9 + 2] = 0x7f;
		System.arraycopy("ABCD".getBytes(), 0, changed, 8 + 8 * 9, 4);
		GameCanvas.writeRecord(1, changed);
		Game.start(false);
		assertEquals(2, GameCanvas.difficulty);
		assertEquals(1, GameCanvas.autoFire);
		assertEquals(0, GameCanvas.musicOn);
		assertEquals(2, GameScreen.unlockedLevels);
		assertEquals(0x7f10, GameCanvas.scores[9]);
		assertEquals("ABCD", GameCanvas.names[9]);
		// Only entry 9 was changed, so the other scores keep their defaults.
		assertEquals(90000, GameCanvas.scores[1]);
	}
}
