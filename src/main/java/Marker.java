/**
 * A GameEvent that carries only the type code passed to its constructor.
 */
public final class Marker extends GameEvent
{
	public Marker(int code) {
		super(code);
	}
}
