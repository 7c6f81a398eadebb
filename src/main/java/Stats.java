/**
 * Package-private counters with no accessors; all start at zero.
 */
public final class Stats
{
	/** Successfully done moves */
	int hits = 0;
	/** Failed moves made */
	int misses = 0;
	/** Times the direction was hit */
	int moves = 0;
	/** Time elapsed */
	int elapsedTime = 0;
	
	Stats() { };
}
