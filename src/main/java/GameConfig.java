/**
 * Package-private defaults with no accessors; a new instance starts with 3 lives, difficulty 2 and
 * maxTime 120.
 */
public final class GameConfig
{
	/** Index of the background tile */
	int tileIndex = 0;
	/** Row to be written next */
	int rowCount = 0;
	/** Draw offset in pixels */
	int offset = 0;
	/** Draw pixel step	*/
	int step = 1;
	/** Number of extra points */
	int bonusPoints = 0;
	/** Last checkpoint reached */
	int checkpoint = 0;
	/** Maximum time */
	int maxTime = 120;
	/** Phase of the world */
	int phase = 0;
	//Number of lives
	int maxLives = 3;
	//Default difficulty
	int difficulty = 2;
	//Number of kills
	int deathCount = 0;
	
	GameConfig() { };
}
