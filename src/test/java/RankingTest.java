/*
 * Plays whole games to their end and checks the ranking entry. survive holds the bomb key on
 * difficulty 0 with auto-fire until a story is due, turnPages leaves that story, and the loop
 * turns any later story until the game leaves state 5. The final score is inserted at index 9,
 * below the 20000 at index 8.
 */
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Game over and the ranking entry */
public class RankingTest
{
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@Test
	public void aScoreThatEntersIsInsertedInOrderWithItsNameEditedAndSaved() throws Exception
	{
		Game.toMenu(true);
		Game.setOptions(0, true, false);
		GameScreen scene = Game.play(0);
		Game.survive();
		Game.turnPages();
		while(Game.state() == 5)
		{
			if(scene.nextScene == 55)
			{
				Game.turnPages();
			}
			Game.tick(1);
		}
		assertEquals(4, Game.state());
		int score = Game.getInt(scene, "score");
		assertEquals(9, GameCanvas.newEntryIndex);
		assertEquals(score, GameCanvas.scores[9]);
		assertEquals(20000, GameCanvas.scores[8]);
		assertTrue(GameCanvas.editingName);
		assertEquals("WiWi", GameCanvas.names[9]);
		// The name starts as "WiWi". UP changes the first letter to X, RIGHT moves to the second
		// letter, DOWN changes i to h, and SELECT ends editing and saves. The name's four bytes
		// follow entry 9's four score bytes.
		Game.keys(Game.UP, Game.RIGHT, Game.DOWN, Game.SELECT);
		assertFalse(GameCanvas.editingName);
		assertEquals(4, Game.state());
		byte[] saved = Game.record();
		assertEquals("XhWi", new String(saved, 4 + 8 * 9 + 4, 4));
		assertEquals(score, ((saved[4 + 8 * 9 + 2] & 0xff) << 8) + (saved[4 + 8 * 9 + 3] & 0xff));
		Game.keys(Game.LEFT_SOFT);
		assertEquals(3, Game.state());

		// A score of 0 leaves the table as it was
		Game.setOptions(1, false, false);
		Game.play(0);
		while(Game.state() == 5)
		{
			Game.tick(1);
		}
		assertEquals(4, Game.state());
		assertEquals(-1, GameCanvas.newEntryIndex);
		assertFalse(GameCanvas.editingName);
		assertEquals(score, GameCanvas.scores[9]);
		assertEquals("XhWi", GameCanvas.names[9]);
	}

	@Test
	public void leavingTheNameWithTheBackKeyKeepsItAndTheRankingOpensAgain() throws Exception
	{
		Game.toMenu(true);
		// The score that a game over hands on
		GameCanvas.score = 15000;
		// Opening the ranking with a score pending inserts it at index 9 and starts editing its
		// name.
		Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.SELECT);
		assertEquals(9, GameCanvas.newEntryIndex);
		assertTrue(GameCanvas.editingName);
		// The right soft key leaves editing for the menu and saves the changed name; opening the
		// ranking again adds no second entry.
		Game.keys(Game.UP, Game.RIGHT_SOFT);
		assertEquals(3, Game.state());
		assertFalse(GameCanvas.editingName);
		assertEquals("XiWi", new String(Game.record(), 4 + 8 * 9 + 4, 4));
		Game.keys(Game.SELECT);
		assertEquals(4, Game.state());
		assertEquals(-1, GameCanvas.newEntryIndex);
		assertEquals("XiWi", GameCanvas.names[9]);
	}
}
