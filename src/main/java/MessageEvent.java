/**
 * GameEvent of kind 12 carrying message text, option strings, int values and the owning Timeline.
 */
public final class MessageEvent extends GameEvent
{
	String text;
	String[] options;
	int[] values;
	Timeline owner;

	MessageEvent(final int n, final String s, final String[] options, final Timeline owner, final int[] values, final int n2)
	{
		super(12);
		this.text = "";
		this.options = null;
		this.text = s;
		this.options = options;
		this.owner = owner;
		this.values = values;
	}
}
