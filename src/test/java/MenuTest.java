/*
 * Checks the main menu's cursor rules, the help and options screens and the ranking view. Each
 * test starts from a fresh menu through Game.toMenu with an empty record store. Every key goes
 * through Game.keys, which holds it for one tick and then runs one more, so a state read after it
 * has seen both ticks. States are read by reflection: 2 is the title, 3 the menu, 4 the ranking, 5
 * the game, 6 help and 7 options.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu and the screens it opens without a game: help, options, ranking */
public class MenuTest
{
	@Test
	public void menuMovesOverEnabledItemsAndOffersContinueOnlyWhilePaused() throws Exception
	{
		Game.toMenu(true);
		ItemList menu = GameCanvas.menus[0];
		// Item 1 is disabled while no game is paused, so DOWN from item 0 lands on 2, and UP from
		// 0 wraps to the last item, 6.
		assertTrue(menu.isDisabled(1));
		Game.keys(Game.DOWN);
		assertEquals(2, menu.cursor);
		Game.keys(Game.UP);
		assertEquals(0, menu.cursor);
		Game.keys(Game.UP);
		assertEquals(6, menu.cursor);
		Game.keys(Game.DOWN);
		assertEquals(0, menu.cursor);

		// The right soft key leaves to the title, which goes on to the menu
		Game.press(Game.RIGHT_SOFT, 1);
		Game.tick(1);
		assertEquals(2, Game.state());
		Game.tick(1);
		assertEquals(3, Game.state());

		GameScreen scene = Game.play(0);
		Game.tick(5);
		// Pausing with the left soft key returns to the menu (state 3) with item 0 disabled, item
		// 1 enabled and the cursor placed on it.
		Game.keys(Game.LEFT_SOFT);
		assertEquals(3, Game.state());
		assertTrue(GameCanvas.paused);
		assertTrue(menu.isDisabled(0));
		assertFalse(menu.isDisabled(1));
		assertEquals(1, menu.cursor);
		// With a game paused, the right soft key goes back into it
		Game.keys(Game.RIGHT_SOFT);
		assertEquals(5, Game.state());
		assertFalse(GameCanvas.paused);
		assertSame(scene, Game.canvas.scene);
		// Scene 51 is the running playfield, still the same object as before the pause.
		assertEquals(51, Game.scene());
	}

	@Test
	public void helpScrollsWithinItsBoundsAndReturnsToTheMenu() throws Exception
	{
		Game.toMenu(true);
		Game.keys(Game.DOWN, Game.DOWN, Game.SELECT);
		assertEquals(6, Game.state());
		ScrollMenu help = GameCanvas.panels[2];
		// UP at the top leaves scrollTop at 0, and six DOWNs stop at 22 - 18 = 4.
		Game.keys(Game.UP);
		assertEquals(0, Game.getInt(help, "scrollTop"));
		for(int i = 0; i < 6; i++)
		{
			Game.keys(Game.DOWN);
		}
		// 22 lines, 18 shown
		assertEquals(4, Game.getInt(help, "scrollTop"));
		Game.keys(Game.UP);
		assertEquals(3, Game.getInt(help, "scrollTop"));
		// SELECT leaves help for the menu, whose cursor still points at help, so a second SELECT
		// reopens it with scrollTop reset to 0.
		Game.keys(Game.SELECT);
		assertEquals(3, Game.state());
		Game.keys(Game.SELECT);
		assertEquals(0, Game.getInt(help, "scrollTop"));
		Game.keys(Game.RIGHT_SOFT);
		assertEquals(3, Game.state());
	}

	@Test
	public void optionsAreSavedWithTheScoresAndMusicFollowsThemDuringAPausedGame() throws Exception
	{
		Game.toMenu(true);
		// Unpaused, options open on the difficulty row: RIGHT twice gives 2, then each DOWN moves
		// one row and LEFT switches auto-fire and then music on.
		Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.SELECT);
		assertEquals(7, Game.state());
		Game.keys(Game.RIGHT, Game.RIGHT, Game.DOWN, Game.LEFT, Game.DOWN, Game.LEFT);
		assertEquals(2, GameCanvas.difficulty);
		assertEquals(1, GameCanvas.autoFire);
		assertEquals(1, GameCanvas.musicOn);
		Game.keys(Game.RIGHT);
		assertEquals(0, GameCanvas.musicOn);
		// Two UPs return to difficulty, LEFT lowers it to 1, and SELECT leaves and writes the
		// record, whose bytes 0 to 2 hold difficulty, auto-fire and music.
		Game.keys(Game.UP, Game.UP, Game.LEFT, Game.SELECT);
		assertEquals(3, Game.state());
		byte[] saved = Game.record();
		assertEquals(1, saved[0]);
		assertEquals(1, saved[1]);
		assertEquals(0, saved[2]);
		// These are the last two bytes of the tenth entry's big-endian score, which is 10000 in a
		// fresh store.
		assertEquals(10000, ((saved[4 + 8 * 9 + 2] & 0xff) << 8) + (saved[4 + 8 * 9 + 3] & 0xff));
		// Starting again without clearing the store reloads the saved settings.
		Game.start(false);
		assertEquals(1, GameCanvas.difficulty);
		assertEquals(1, GameCanvas.autoFire);

		Game.toMenu(true);
		Game.play(0);
		// While paused, item 0 is disabled, so three DOWNs from item 1 reach options, which then
		// open on row 1.
		Game.keys(Game.LEFT_SOFT, Game.DOWN, Game.DOWN, Game.DOWN, Game.SELECT);
		assertEquals(7, Game.state());
		assertEquals(1, GameCanvas.selectedRow);
		SoundPlayer track = GameCanvas.tracks[0];
		// One DOWN reaches the music row. Switching music on while paused starts track 0 looping
		// at once, and switching it off stops it.
		Game.keys(Game.DOWN, Game.LEFT, Game.SELECT);
		assertEquals(Boolean.TRUE, Game.get(track, "looping"));
		assertEquals(Boolean.TRUE, Game.get(Game.get(track, "sound"), "playing"));
		Game.keys(Game.SELECT, Game.DOWN, Game.RIGHT, Game.SELECT);
		assertEquals(Boolean.FALSE, Game.get(track, "looping"));
		assertEquals(Boolean.FALSE, Game.get(Game.get(track, "sound"), "playing"));
	}

	@Test
	public void rankingShowsTheTopTenOnOnePageAndReturnsToTheMenu() throws Exception
	{
		Game.toMenu(true);
		Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.SELECT);
		assertEquals(4, Game.state());
		// With ten rows per page and a single page, RIGHT and LEFT both keep page 0 and stay in
		// the ranking.
		assertEquals(10, GameCanvas.rowsPerPage);
		assertEquals(1, GameCanvas.pageCount);
		assertFalse(GameCanvas.editingName);
		Game.keys(Game.RIGHT);
		assertEquals(0, GameCanvas.page);
		Game.keys(Game.LEFT);
		assertEquals(0, GameCanvas.page);
		assertEquals(4, Game.state());
		assertEquals(20000, GameCanvas.scores[8]);
		Game.keys(Game.LEFT_SOFT);
		assertEquals(3, Game.state());
	}
}
