/**
 * One enemy slot, held by GameScreen in enemies; explosions and items use the same slots.
 * Package-private fields with no accessors; all start at zero.
 */
public final class PlayerState
{
	/** Position: x */
	int x = 0;
	//Position: y
	int y = 0;
	//Kind or animation state, 0 for a free slot
	int kind = 0;
	//Sub-mode or movement direction
	int mode = 0;
	/** Hit points left */
	int hitPoints = 0;
	/** Frames since the enemy appeared */
	int age = 0;
	/** Draw layer 0..3; only layer 2 touches the player */
	int layer = 0;
	
	PlayerState() {};
}
