/*
 * Calls single methods of GameCanvas, ItemList, ScrollMenu, ResourceReader and GameScreen
 * directly, on state set by hand after the game is started through Game, so each test pins one
 * rule with exact numbers.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The rules the jobs rest on */
public class RulesTest
{
	@Test
	public void saveScoresWritesTheRecordLayoutThatLoadScoresReads() throws Exception
	{
		Game.start(true);
		GameCanvas.difficulty = 2;
		// The record holds the difficulty in byte 0. Entry 0 starts at byte 4, with its score
		// big-endian, then its name as four bytes, then the next entry's score.
		GameCanvas.scores[0] = 0x7f80ff01;
		GameCanvas.names[0] = "Abc!";
		GameCanvas.saveScores();
		byte[] saved = Game.record();
		assertEquals(2, saved[0]);
		assertArrayEquals(new byte[] { 0x7f, (byte) 0x80, (byte) 0xff, 0x01, 'A', 'b', 'c', '!', 0, 1, 0x5f, (byte) 0x90 },
				java.util.Arrays.copyOfRange(saved, 4, 16));
		// Clearing the fields first shows that loadScores, not leftover values, brings them back.
		GameCanvas.difficulty = 0;
		GameCanvas.scores[0] = 0;
		GameCanvas.names[0] = "";
		GameCanvas.loadScores();
		assertEquals(2, GameCanvas.difficulty);
		assertEquals(0x7f80ff01, GameCanvas.scores[0]);
		assertEquals("Abc!", GameCanvas.names[0]);
	}

	@Test
	public void insertScoreRanksATieBelowAndDropsTheTenth() throws Exception
	{
		Game.start(true);
		GameCanvas.names[4] = "Five";
		GameCanvas.score = 70000;
		// Entry 3 already holds 70000, so a new 70000 ranks below it at index 4. That pushes 60000
		// and its name down one and drops the last score, 10000.
		assertEquals(4, GameCanvas.insertScore());
		assertEquals(70000, GameCanvas.scores[3]);
		assertEquals(70000, GameCanvas.scores[4]);
		assertEquals(60000, GameCanvas.scores[5]);
		assertEquals("Five", GameCanvas.names[5]);
		assertEquals(20000, GameCanvas.scores[9]);
		GameCanvas.score = 20000;
		// A score equal to the last one, 20000, does not enter, while 20001 replaces it at index
		// 9.
		assertEquals(-1, GameCanvas.insertScore());
		GameCanvas.score = 20001;
		assertEquals(9, GameCanvas.insertScore());
		assertEquals(20001, GameCanvas.scores[9]);
		assertEquals(30000, GameCanvas.scores[8]);
	}

	@Test
	public void menuSkipsDisabledItemsAndWrapsWhileAGameIsPaused() throws Exception
	{
		Game.toMenu(true);
		ItemList menu = GameCanvas.menus[0];
		// What updateMenu does while paused
		menu.enable(1);
		menu.disable(0);
		menu.cursor = 6;
		// From 6, selectNext wraps past disabled item 0 to item 1, and selectPrev from 1 wraps
		// back to 6.
		menu.selectNext();
		assertEquals(1, menu.cursor);
		menu.selectPrev();
		assertEquals(6, menu.cursor);
		menu.selectPrev();
		assertEquals(5, menu.cursor);
		menu.cursor = 0;
		// A tick moves a cursor left on a disabled item to the next enabled one.
		Game.tick(1);
		assertEquals(1, menu.cursor);
	}

	@Test
	public void scrollMenuCountsLinesToTheFirstEmptyOneAndScrollsWithinBounds() throws Exception
	{
		Game.toMenu(true);
		ScrollMenu help = GameCanvas.panels[2];
		// setBounds counts the lines and fits 18 rows in 220 pixels. Flag 0x08 takes one row away,
		// so the largest scrollTop is 22 - 17 = 5, and ten scrolls either way stop at 5 and at 0.
		help.setBounds(0, 0, 176, 220);
		assertEquals(22, Game.getInt(help, "itemCount"));
		assertEquals(18, Game.getInt(help, "visibleRows"));
		help.setFlags(0x08);
		assertEquals(17, Game.getInt(help, "visibleRows"));
		for(int i = 0; i < 10; i++)
		{
			help.scrollDown();
		}
		assertEquals(5, Game.getInt(help, "scrollTop"));
		for(int i = 0; i < 10; i++)
		{
			help.scrollUp();
		}
		assertEquals(0, Game.getInt(help, "scrollTop"));
		// The texts of 0.inst begin with an empty line
		GameCanvas.panels[0].setBounds(0, 0, 176, 220);
		assertEquals(0, Game.getInt(GameCanvas.panels[0], "itemCount"));
	}

	@Test
	public void resourceReaderReadsCrLfLinesAndUtf16Lines() throws Exception
	{
		Game.start(true);
		// Resource 0,0 is read as CR LF lines. Resources 1,0 and 0,1 are read with readChars after
		// skipping their first two bytes.
		ResourceReader menu = new ResourceReader(0, 0);
		assertEquals("7", new String(menu.readLine()));
		assertEquals("2", new String(menu.readLine()));
		assertEquals("4", new String(menu.readLine()));
		ResourceReader labels = new ResourceReader(1, 0);
		labels.readBytes(2);
		assertEquals("新游戏", new String(labels.readChars()));
		assertEquals("继续游戏", new String(labels.readChars()));
		ResourceReader texts = new ResourceReader(0, 1);
		texts.readBytes(2);
		// The texts begin with two empty entries and then "开". Eleven more reads are skipped, and
		// the fifteenth entry is empty again.
		assertEquals(0, texts.readChars().length);
		assertEquals(0, texts.readChars().length);
		assertEquals("开", new String(texts.readChars()));
		for(int i = 3; i < 14; i++)
		{
			texts.readChars();
		}
		assertEquals(0, texts.readChars().length);
		assertEquals(8, new ResourceReader(3, 2).getLength());

		// A stream may hand out fewer bytes than asked for, as one from a jar can
		ClassLoader loader = new ClassLoader(getClass().getClassLoader())
		{
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				if(!name.equals("ResourceReader"))
				{
					return super.loadClass(name, resolve);
				}
				try
				{
					byte[] code = Files.readAllBytes(Paths.get(getParent().getResource("ResourceReader.class").toURI()));
					return defineClass(name, code, 0, code.length);
				}
				catch(Exception e)
				{
					throw new ClassNotFoundException(name, e);
				}
			}

			public InputStream getResourceAsStream(String name)
			{
				return new FilterInputStream(getParent().getResourceAsStream(name))
				{
					public int read(byte[] b, int off, int len) throws IOException
					{
						return super.read(b, off, Math.min(len, 1));
					}
				};
			}
		};
		// This class is not the test's ResourceReader type, so it is built and called by
		// reflection.
		Class<?> reader = loader.loadClass("ResourceReader");
		Object slow = reader.getConstructor(int.class, int.class).newInstance(0, 0);
		Method readLine = reader.getMethod("readLine");
		assertEquals("7", new String((byte[]) readLine.invoke(slow)));
		assertEquals("2", new String((byte[]) readLine.invoke(slow)));
	}

	@Test
	public void aimDirectionPointsAtTheShipInEachQuadrant() throws Exception
	{
		Game.toMenu(true);
		GameScreen scene = Game.play(0);
		GameConfig ship = Game.player();
		// {dx, dy} from the shooter to the ship's centre, then the direction index
		int[][] cases = { { 10, 100, 8 }, { 100, 10, 4 }, { 40, 100, 7 }, { 50, 60, 6 }, { 100, 50, 5 },
				{ 10, -100, 0 }, { 100, -10, 4 }, { 40, -100, 1 }, { 50, -60, 2 }, { 100, -50, 3 },
				{ -10, -100, 0 }, { -100, -10, 12 }, { -40, -100, 15 }, { -50, -60, 14 }, { -100, -50, 13 },
				{ -10, 100, 8 }, { -100, 10, 12 }, { -40, 100, 9 }, { -50, 60, 10 }, { -100, 50, 11 }, { 0, 0, 8 } };
		for(int[] c : cases)
		{
			// The shooter is placed at the ship's centre, ship.x + 8 and ship.y + 10, minus the
			// offset.
			assertEquals(c[0] + "," + c[1], c[2], scene.aimDirection(ship.x + 8 - c[0], ship.y + 10 - c[1]));
		}
	}

	@Test
	public void shotsHitOnTheEnemyBoxEdgeOnlyBelowTheScreenTopAndKillsScore() throws Exception
	{
		Game.toMenu(true);
		GameScreen scene = Game.play(0);
		PlayerState[] enemies = (PlayerState[]) Game.get(scene, "enemies");
		PlayerState enemy = enemies[0];
		Stats shot = ((Stats[]) Game.get(scene, "playerShots"))[0];
		// Kind 1's box runs from (55, 55) to (90, 100); the shot's lower-left corner is (x, y + 20)
		enemy.x = 50;
		enemy.y = 50;
		enemy.kind = 1;
		enemy.hitPoints = 10;
		enemy.layer = 2;
		shot.type = 1;
		shot.mode = 1;
		shot.x = 91;
		shot.y = 40;
		scene.checkShotHitEnemy(0, 0);
		// x 91 misses and x 90 hits, so the box's right edge counts. A type-1 hit takes 1 point
		// and sets the shot's mode to 4; a type-2 shot takes 2.
		assertEquals(10, enemy.hitPoints);
		shot.x = 90;
		scene.checkShotHitEnemy(0, 0);
		assertEquals(9, enemy.hitPoints);
		assertEquals(4, shot.mode);
		shot.type = 2;
		scene.checkShotHitEnemy(0, 0);
		assertEquals(7, enemy.hitPoints);
		// Above the screen top nothing is hit: the box would reach y -5, the shot ends at -4
		enemy.y = -10;
		shot.x = 60;
		shot.y = -24;
		scene.checkShotHitEnemy(0, 0);
		assertEquals(7, enemy.hitPoints);

		// With one point left, the kill pays 500, turns the enemy into kind 20 on layer 3 and
		// frees the shot to type 0.
		enemy.y = 50;
		enemy.hitPoints = 1;
		shot.type = 1;
		shot.mode = 1;
		shot.y = 40;
		scene.checkShotHitEnemy(0, 0);
		assertEquals(500, Game.getInt(scene, "score"));
		assertEquals(20, enemy.kind);
		assertEquals(3, enemy.layer);
		assertEquals(0, shot.type);
		// A kind-1 kill on stage 1 drops a weapon item
		assertEquals(1, Game.count(enemies, "kind", 40));
	}

	@Test
	public void contactCostsAWeaponLevelOrABombAndItemsAreCollected() throws Exception
	{
		Game.toMenu(true);
		GameScreen scene = Game.play(0);
		GameConfig ship = Game.player();
		PlayerState[] enemies = (PlayerState[]) Game.get(scene, "enemies");
		PlayerState enemy = enemies[0];
		// Kind 2's box ends at x + 20; the ship's begins at x + 6
		enemy.x = ship.x - 15;
		enemy.y = ship.y;
		enemy.kind = 2;
		enemy.layer = 2;
		// At ship.x - 15 the box ends at ship.x + 5, one short of contact. At ship.x - 14 it
		// reaches ship.x + 6, and the hit sets countdown to 10.
		scene.checkPlayerCollisions();
		assertEquals(0, ship.countdown);
		enemy.x = ship.x - 14;
		scene.checkPlayerCollisions();
		assertEquals(10, ship.countdown);
		// At weapon level 1, contact costs a bomb and drops a kind-41 item into slot 1. At level 2
		// it costs the level instead and drops a kind-40 item into slot 2.
		assertEquals(1, ship.bombs);
		assertEquals(41, enemies[1].kind);
		// The hit flash ignores contact
		scene.checkPlayerCollisions();
		assertEquals(1, ship.bombs);
		ship.countdown = 0;
		ship.weaponLevel = 2;
		scene.checkPlayerCollisions();
		assertEquals(1, ship.weaponLevel);
		assertEquals(1, ship.bombs);
		assertEquals(40, enemies[2].kind);

		// Touching kind 41 adds a bomb and clears the slot. Kind 40 at weapon level 4 leaves the
		// level at 4 and pays 2000.
		enemy.kind = 41;
		scene.checkPlayerCollisions();
		assertEquals(2, ship.bombs);
		assertEquals(0, enemy.kind);
		enemy.kind = 40;
		ship.weaponLevel = 4;
		scene.checkPlayerCollisions();
		assertEquals(4, ship.weaponLevel);
		assertEquals(2000, Game.getInt(scene, "score"));
	}

	@Test
	public void kind3PlanesThatSlideInSidewaysLeaveThePoolOffTheirSide() throws Exception
	{
		Game.toMenu(true);
		GameScreen scene = Game.play(0);
		PlayerState[] enemies = (PlayerState[]) Game.get(scene, "enemies");
		// As wave 7 places them: mode 1 in from the left, mode 2 in from the right
		for(int i = 0; i < 2; i++)
		{
			enemies[i].x = i == 0 ? -52 : 194;
			enemies[i].y = 10;
			enemies[i].kind = 3;
			enemies[i].age = 0;
			enemies[i].mode = i + 1;
			enemies[i].layer = 2;
		}
		for(int t = 0; t < 40; t++)
		{
			scene.updateEnemies();
		}
		// Forty updates keep both planes in the pool, and the forty-first removes both.
		assertEquals(3, enemies[0].kind);
		assertEquals(3, enemies[1].kind);
		scene.updateEnemies();
		assertEquals(0, enemies[0].kind);
		assertEquals(0, enemies[1].kind);
	}

	@Test
	public void spawnScheduleStartsEveryEntryAtOneAndAHalfTimesItsValue() throws Exception
	{
		Game.toMenu(true);
		Game.setOptions(2, false, false);
		GameScreen scene = Game.play(0);
		PlayerState[] enemies = (PlayerState[]) Game.get(scene, "enemies");
		// frameTick starts at 1, so 43 ticks reach 44. Entry 10 has already spawned its plane at
		// frame 15, and entry 30 comes due at frame 45.
		Game.tick(43);
		assertEquals(44, Game.getInt(scene, "frameTick"));
		assertEquals(1, Game.count(enemies, "kind", 7));
		assertEquals(0, Game.count(enemies, "kind", 2));
		assertEquals(0, Game.count(enemies, "kind", 1));
		// Difficulty 2 lists 30 twice: six kind-2 planes and one kind 1 at frame 45
		Game.tick(1);
		assertEquals(6, Game.count(enemies, "kind", 2));
		assertEquals(1, Game.count(enemies, "kind", 1));
	}
}
