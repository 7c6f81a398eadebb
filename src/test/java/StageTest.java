/*
 * Plays every stage through on difficulty 0 with auto-fire. It checks the story scene 55 after
 * each even stage, the boss bonus and unlocks after boss scripts, the no-escape bonus, and the
 * ending into the ranking. A second test checks the stage-11 tile grid.
 */
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Stage ends, story scenes, boss bonus and the ending */
public class StageTest
{
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@Test
	public void stagesEndInStoriesBossesPayAndUnlockAndTheEndingLeadsToTheRanking() throws Exception
	{
		Game.toMenu(true);
		Game.setOptions(0, true, false);
		GameScreen scene = Game.play(0);
		// Story after each stage: stageIndex, script, pages
		int[][] stories = { { 2, 0, 3 }, { 4, 1, 3 }, { 6, 0, 3 }, { 8, 1, 3 }, { 10, 0, 3 }, { 12, 1, 6 } };
		for(int[] story : stories)
		{
			Game.survive();
			int score = Game.getInt(scene, "score");
			// survive stops once the scene asks for a story, and one more tick enters it.
			Game.tick(1);
			assertEquals(55, Game.scene());
			assertEquals(story[0], Game.getInt(scene, "stageIndex"));
			assertEquals(story[1] == 1, scene.afterBoss);
			if(scene.afterBoss)
			{
				// Boss bonus, and no bomb bonus on difficulty 0
				assertTrue(Game.getInt(scene, "stageBonus") > 0);
				assertEquals(score + Game.getInt(scene, "stageBonus"), Game.getInt(scene, "score"));
				// unlockedLevels is min(stageIndex / 4, 2): 1 after stage 4, and 2 after stages 8
				// and 12. It is also saved in record byte 3.
				assertEquals(Math.min(story[0] / 4, 2), GameScreen.unlockedLevels);
				assertEquals(GameScreen.unlockedLevels, Game.record()[3]);
			}
			// A story with n pages takes n - 1 SELECTs to reach its last page, and one more SELECT
			// starts stage stageIndex + 1.
			for(int page = 1; page < story[2]; page++)
			{
				Game.keys(Game.SELECT);
				assertEquals(page, scene.dialoguePage);
			}
			// The next stage starts from the score with every bonus: no escape pays 5000 * stageIndex
			score = Game.getInt(scene, "score");
			if(!scene.afterBoss && (Boolean) Game.get(scene, "bonusPending"))
			{
				score += 5000 * story[0];
			}
			Game.keys(Game.SELECT);
			assertEquals(story[0] + 1, Game.getInt(scene, "stageIndex"));
			// Stage 12's story leads to scene 53, and one more SELECT ends the game with the score
			// at index 0 of the ranking.
			assertEquals(story[0] < 12 ? 51 : 53, Game.scene());
			assertEquals(score, Game.getInt(scene, "score"));
		}
		int score = Game.getInt(scene, "score");
		Game.keys(Game.SELECT);
		assertEquals(4, Game.state());
		assertEquals(0, GameCanvas.newEntryIndex);
		assertEquals(score, GameCanvas.scores[0]);
	}

	@Test
	public void stage11BackgroundRepeatsAllFourRowsOfItsPattern() throws Exception
	{
		Game.toMenuUnlocked();
		Game.setOptions(0, true, false);
		GameScreen scene = Game.play(2);
		// Choice 2 starts at stageIndex 9, and one survive with its story leads into stage 11.
		assertEquals(9, Game.getInt(scene, "stageIndex"));
		Game.survive();
		Game.turnPages();
		assertEquals(11, Game.getInt(scene, "stageIndex"));
		int[][] grid = (int[][]) Game.get(scene, "tileGrid");
		int[][] pattern = { { 10, 10, 10, 10 }, { 10, 13, 10, 10 }, { 10, 10, 13, 10 }, { 13, 10, 10, 13 } };
		// Each of the 72 rows must match pattern row (row % 4), so all four pattern rows recur in
		// order.
		for(int row = 0; row < 72; row++)
		{
			for(int col = 0; col < 4; col++)
			{
				assertEquals("row " + row, pattern[row % 4][col], grid[row][col]);
			}
		}
	}
}
