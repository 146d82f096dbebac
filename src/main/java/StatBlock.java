/**
 * Plain holder of three int counters, each starting at zero.
 */
public final class StatBlock {
	int hp = 0;
	int mp = 0;
	int xp = 0;
}
