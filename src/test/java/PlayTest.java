/*
 * Plays the first stages through the Game helper, which stops the MIDlet's own thread and calls
 * updateState, paint, updateFrame and leaveState itself, so each tick is exactly one frame. Tests
 * read the scene's fields by reflection and count pool slots by their kind or type. The enemies
 * pool holds planes and items, playerShots holds the ship's shots, and type 0 marks a free shot
 * slot. The timeout bounds the loops that tick until a condition holds.
 */
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The level select and the playfield, with its pause menu and quit dialog */
public class PlayTest
{
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@Test
	public void levelSelectMovesAmongUnlockedChoicesShowsTheSecretAndStartsTheStage() throws Exception
	{
		Game.toMenu(true);
		// SELECT on new game opens the level select, scene 50. With nothing unlocked RIGHT keeps
		// choice 0, and the right soft key returns to the menu with no scene.
		Game.keys(Game.SELECT);
		Game.tick(1);
		GameScreen scene = Game.canvas.scene;
		assertEquals(50, Game.scene());
		Game.keys(Game.RIGHT);
		assertEquals(0, Game.getInt(scene, "selectedLevel"));
		Game.keys(Game.RIGHT_SOFT);
		assertEquals(3, Game.state());
		assertNull(Game.canvas.scene);

		Game.toMenuUnlocked();
		// With two choices unlocked, three RIGHTs stop at the last choice, 2.
		Game.keys(Game.SELECT, Game.RIGHT, Game.RIGHT, Game.RIGHT);
		scene = Game.canvas.scene;
		assertEquals(2, Game.getInt(scene, "selectedLevel"));
		Game.keys(Game.LEFT);
		assertEquals(1, Game.getInt(scene, "selectedLevel"));
		// A key held over two ticks counts once
		Game.press(Game.KEY_7, 2);
		Game.tick(1);
		// The held 7 and these two presses make three 7s, which leave the secret locked; the
		// following 9 unlocks it.
		Game.keys(Game.KEY_7, Game.KEY_7);
		assertFalse((Boolean) Game.get(scene, "secretUnlocked"));
		Game.keys(Game.KEY_9);
		assertTrue((Boolean) Game.get(scene, "secretUnlocked"));
		// Starting choice 1 with the secret unlocked sets stageIndex 5.
		Game.keys(Game.SELECT);
		assertEquals(51, Game.scene());
		assertEquals(5, Game.getInt(scene, "stageIndex"));
	}

	@Test
	public void shipFliesInMovesOnScreenFiresSpecialAndBombsAndKillsScheduledEnemies() throws Exception
	{
		Game.toMenu(true);
		Game.setOptions(0, false, false);
		GameScreen scene = Game.play(0);
		GameConfig ship = Game.player();
		PlayerState[] enemies = (PlayerState[]) Game.get(scene, "enemies");
		Stats[] shots = (Stats[]) Game.get(scene, "playerShots");
		assertEquals(0, ship.state);
		// The ship starts in state 0 at y 235 and flies in; 18 ticks later it is in state 3 at y
		// 145.
		assertEquals(235, ship.y);
		// The scene's frameTick starts at 1, so 13 ticks reach frame 14, one short of the first
		// spawn.
		Game.tick(13);
		assertEquals(0, Game.count(enemies, "kind", 7));
		// The schedule's first entry, 10, comes at frame 15
		Game.tick(1);
		assertEquals(15, Game.getInt(scene, "frameTick"));
		assertEquals(1, Game.count(enemies, "kind", 7));
		Game.tick(4);
		assertEquals(3, ship.state);
		assertEquals(145, ship.y);

		// Held SELECT fires one type-1 shot at once and a second two ticks later, and firing goes
		// on until the kind-7 plane dies for 2000 points.
		Game.canvas.keyPressed(Game.SELECT);
		Game.tick(1);
		assertEquals(1, Game.count(shots, "type", 1));
		Game.tick(2);
		assertEquals(2, Game.count(shots, "type", 1));
		for(int t = 0; t < 100 && Game.getInt(scene, "score") == 0; t++)
		{
			Game.tick(1);
		}
		Game.canvas.keyReleased(Game.SELECT);
		assertEquals(2000, Game.getInt(scene, "score"));
		assertEquals(0, Game.count(enemies, "kind", 7));

		// Two presses of 7 put one type-6 shot in the pool; after 116 more ticks, a third press
		// still leaves exactly one.
		Game.keys(Game.KEY_7, Game.KEY_7);
		assertEquals(1, Game.count(shots, "type", 6));
		Game.tick(116);
		Game.keys(Game.KEY_7);
		assertEquals(1, Game.count(shots, "type", 6));

		// Each bomb leaves eight type-5 shots. The 30 ticks between bombs let the previous ones
		// leave the pool, so the count is eight again each time.
		while(ship.bombs > 1)
		{
			int bombs = ship.bombs;
			Game.keys(Game.KEY_9);
			assertEquals(bombs - 1, ship.bombs);
			assertEquals(8, Game.count(shots, "type", 5));
			Game.tick(30);
		}
		Game.keys(Game.KEY_9);
		// Difficulty 0 keeps one bomb
		assertEquals(1, ship.bombs);
		assertEquals(8, Game.count(shots, "type", 5));

		// Holding each direction long enough shows the clamps: x runs from 0 to screenWidth - 16,
		// and y from 0 to screenHeight - 20.
		Game.press(Game.LEFT, 15);
		assertEquals(0, ship.x);
		Game.press(Game.UP, 25);
		assertEquals(0, ship.y);
		Game.press(Game.RIGHT, 30);
		assertEquals(GameCanvas.screenWidth - 16, ship.x);
		Game.press(Game.DOWN, 35);
		assertEquals(GameCanvas.screenHeight - 20, ship.y);

		// Auto-fire, switched on in the options while paused, fires with no key
		Game.keys(Game.LEFT_SOFT, Game.DOWN, Game.DOWN, Game.DOWN, Game.SELECT, Game.LEFT, Game.SELECT, Game.UP, Game.UP, Game.UP, Game.SELECT);
		assertEquals(51, Game.scene());
		assertEquals(3, ship.weaponLevel);
		// Waiting until fireCooldown reaches 0 makes the next tick fire, so the count of free
		// type-0 slots drops by exactly the shots fired.
		while(ship.fireCooldown > 0)
		{
			Game.tick(1);
		}
		int free = Game.count(shots, "type", 0);
		Game.tick(1);
		// Weapon level 3 fires three shots, a centre one and one to each side
		assertEquals(free - 3, Game.count(shots, "type", 0));
	}

	@Test
	public void itemsRaiseWeaponAndBombsAndAnEnemyShotCostsALifeUntilTheGameIsOver() throws Exception
	{
		Game.toMenu(true);
		Game.setOptions(1, true, false);
		GameScreen scene = Game.play(0);
		GameConfig ship = Game.player();
		PlayerState[] enemies = (PlayerState[]) Game.get(scene, "enemies");
		// On difficulty 1 the ship starts with 2 bombs. items keeps the kind-41 count from the
		// tick before the bomb count changes, so the pickup shows as exactly one item fewer.
		int items = 0;
		while(ship.bombs == 2)
		{
			items = Game.count(enemies, "kind", 41);
			Game.tick(1);
		}
		assertEquals(3, ship.bombs);
		assertEquals(items - 1, Game.count(enemies, "kind", 41));

		// State 2 follows a hit: the ship holds its y for five ticks, then falls 9 per tick. When
		// the state ends, lives is 1, bombs is back to 2 and state is 0.
		while(ship.state != 2)
		{
			Game.tick(1);
		}
		assertEquals(1, ship.weaponLevel);
		int x = ship.x, y = ship.y;
		Game.tick(5);
		assertEquals(y, ship.y);
		Game.tick(1);
		assertEquals(y + 9, ship.y);
		while(ship.state == 2)
		{
			Game.tick(1);
		}
		assertEquals(1, ship.lives);
		assertEquals(2, ship.bombs);
		assertEquals(0, ship.state);

		// Kind-40 items raise weaponLevel, and the count shows one item gone for each level
		// gained.
		while(ship.weaponLevel == 1)
		{
			items = Game.count(enemies, "kind", 40);
			Game.tick(1);
		}
		assertEquals(items - (ship.weaponLevel - 1), Game.count(enemies, "kind", 40));

		// Plays on, turning any story page, until ship state 5 marks the game over with lives at
		// -1.
		while(ship.state != 5)
		{
			if(Game.scene() == 55)
			{
				Game.keys(Game.SELECT);
			}
			Game.tick(1);
		}
		assertEquals(-1, ship.lives);
		// While nextState is still 5 the game over runs on. Once it changes, the scene's score has
		// been copied to GameCanvas.score, and one more tick opens the ranking.
		while(Game.getInt(Game.canvas, "nextState") == 5)
		{
			Game.tick(1);
		}
		assertEquals(Game.getInt(scene, "score"), GameCanvas.score);
		Game.tick(1);
		assertEquals(4, Game.state());
	}

	@Test
	public void pauseKeepsTheGameForContinueRestartsTheStageAndExitOpensTheQuitDialog() throws Exception
	{
		Game.toMenu(true);
		Game.setOptions(1, true, false);
		GameScreen scene = Game.play(0);
		while(Game.getInt(scene, "score") == 0)
		{
			Game.tick(1);
		}
		int frame = Game.getInt(scene, "frameTick");
		// frameTick advances once, during the pause key's own tick, and ten more ticks leave the
		// frame and the scene untouched; continuing resumes from there.
		Game.keys(Game.LEFT_SOFT);
		assertEquals(3, Game.state());
		assertTrue(GameCanvas.paused);
		Game.tick(10);
		assertSame(scene, Game.canvas.scene);
		assertEquals(frame + 1, Game.getInt(scene, "frameTick"));
		Game.keys(Game.SELECT);
		assertEquals(5, Game.state());
		assertEquals(frame + 2, Game.getInt(scene, "frameTick"));
		assertEquals(2000, Game.getInt(scene, "score"));

		// From item 1 after pausing, DOWN to item 2 and SELECT restart the stage in the same scene
		// object, with score 0, frameTick 1 and ship state 0.
		Game.keys(Game.LEFT_SOFT, Game.DOWN, Game.SELECT);
		assertSame(scene, Game.canvas.scene);
		assertEquals(0, Game.getInt(scene, "score"));
		assertEquals(1, Game.getInt(scene, "frameTick"));
		assertEquals(0, Game.player().state);

		// Two UPs leave the cursor on item 6, whose SELECT opens the quit dialog, scene 59, while
		// the state stays 5.
		Game.keys(Game.LEFT_SOFT, Game.UP, Game.UP);
		assertEquals(6, GameCanvas.menus[0].cursor);
		Game.keys(Game.SELECT);
		Game.tick(1);
		assertEquals(5, Game.state());
		assertEquals(59, Game.scene());
	}

	@Test
	public void quitDialogChoosesBetweenQuitAndResumeAndQuitStopsTheMusic() throws Exception
	{
		Game.toMenu(true);
		Game.setOptions(1, false, true);
		GameScreen scene = Game.play(0);
		SoundPlayer track = GameCanvas.tracks[0];
		// With music on, track 0 loops and plays as soon as the stage starts.
		assertEquals(Boolean.TRUE, Game.get(track, "looping"));
		assertEquals(Boolean.TRUE, Game.get(Game.get(track, "sound"), "playing"));
		Game.keys(Game.RIGHT_SOFT);
		assertEquals(59, Game.scene());
		int frame = Game.getInt(scene, "frameTick");
		// The dialog's choice stays within 1 and 2, and frameTick stands still while the dialog is
		// open. SELECT on choice 2 resumes at scene 51.
		Game.keys(Game.LEFT);
		assertEquals(1, scene.menuSelection);
		Game.keys(Game.RIGHT, Game.RIGHT);
		assertEquals(2, scene.menuSelection);
		assertEquals(frame, Game.getInt(scene, "frameTick"));
		Game.keys(Game.SELECT);
		assertEquals(51, Game.scene());
		// A second right soft key closes the dialog again.
		Game.keys(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
		assertEquals(51, Game.scene());

		// SELECT on the freshly opened dialog quits: the menu comes back with no paused game, item
		// 0 enabled and the music stopped.
		Game.keys(Game.RIGHT_SOFT, Game.SELECT);
		assertEquals(3, Game.state());
		assertNull(Game.canvas.scene);
		assertFalse(GameCanvas.paused);
		assertFalse(GameCanvas.menus[0].isDisabled(0));
		assertEquals(Boolean.FALSE, Game.get(track, "looping"));
		assertEquals(Boolean.FALSE, Game.get(Game.get(track, "sound"), "playing"));
		// Stopping a looping track stops it for good
		track.setLooping(true);
		track.play();
		track.stop();
		assertEquals(Boolean.FALSE, Game.get(Game.get(track, "sound"), "playing"));
	}
}
