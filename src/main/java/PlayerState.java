/**
 * Package-private fields with no accessors; all start at zero.
 */
public final class PlayerState
{
	/** Current state of the character */
	int level = 0;
	//The current score
	int score = 0;
	//No. of lives left
	int lives = 0;
	//Time played
	int timer = 0;
	/** Number of the current levels played */
	int stage = 0;
	/** Amount of solved points */
	int coins = 0;
	int health = 0;
	
	PlayerState() {};
}
