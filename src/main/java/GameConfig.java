/**
 * The player's ship, held by GameScreen in player. Package-private fields with no accessors;
 * resetGame sets every field before play.
 */
public final class GameConfig
{
	/** Ship position: x */
	int x = 0;
	/** Ship position: y */
	int y = 0;
	/** Ship sprite: 0 straight, 1 after moving left, 2 after moving right */
	int sprite = 0;
	/** Weapon level 1..4 */
	int weaponLevel = 1;
	/** Frames until the next normal shot */
	int fireCooldown = 0;
	/** Frames of invincibility left after a bomb or a boss kill */
	int invincibleTimer = 0;
	/** Frames until the next special shot */
	int specialCooldown = 120;
	/** Ship state: 0 flying in, 1 flying out, 2 and 6 falling, 3 and 4 under control, 5 game over */
	int state = 0;
	//Number of lives
	int lives = 3;
	//Number of bombs
	int bombs = 2;
	//Frames left of the hit flash, or of the game-over countdown
	int countdown = 0;
	
	GameConfig() { };
}
