/**
 * One shot slot, held by GameScreen in playerShots and enemyShots. Package-private fields with no
 * accessors; all start at zero.
 */
public final class Stats
{
	/** Position: x */
	int x = 0;
	/** Position: y */
	int y = 0;
	/** Shot type, 0 for a free slot */
	int type = 0;
	/** Direction index into shotDx/shotDy, or a path or animation step, depending on the type */
	int mode = 0;
	
	Stats() { };
}
