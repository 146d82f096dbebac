/**
 * Event carrying a named command; each constructor first resets every field to a default, then
 * overwrites only the ones it takes, so unset fields stay empty strings, null handler, turning to
 * the player, no black screen and not skippable.
 */
public final class TextEvent extends GameEvent {
	TextEvent(int type, int newPosition, String newName) {
		// The type argument is ignored here; this form is always event 68.
		super(68);
		name = "";
		title = "";
		handler = null;
		turnToPlayer = true;
		blackScreen = false;
		// A null newName replaces the empty-string reset and leaves name null.
		name = newName;
		position = newPosition;
	}

	TextEvent(int type, String nameID, String titleID, int newPosition) {

		super(type);
		name = "";
		title = "";
		handler = null;
		turnToPlayer = true;
		blackScreen = false;
		skippable = false;
		name = nameID;
		position = newPosition;
		title = titleID;
	}

	TextEvent(int type, String newName, int newIndex) {
		// Always event 107; type is ignored.
		super(107);
		name = "";
		title = "";
		index = 0;
		handler = null;
		turnToPlayer = true;
		blackScreen = false;
		skippable = false;
		name = newName;
		index = newIndex;
	}

	TextEvent(int type, int newIndex, String newName, Timeline newHandler) {
		// Always event 0; type is ignored.
		super(0);
		name = "";
		title = "";
		index = 0;
		handler = null;
		turnToPlayer = true;
		blackScreen = false;
		name = newName;
		handler = newHandler;
		index = newIndex;
	}

	TextEvent(int type, String newName, Timeline newHandler) {
		super(type);
		name = "";
		title = "";
		handler = null;
		turnToPlayer = true;
		blackScreen = false;
		// Position and index are never set here, so both keep Java's default 0.
		name = newName;
		handler = newHandler;
	}


	boolean turnToPlayer;
	boolean blackScreen;
	/**
	 * Constructors that skip resetting skippable still leave it false, the field default.
	 */
	boolean skippable;
	int position;
	int index;
	/**
	 * No constructor sets key, so it is null after construction.
	 */
	String key = null;
	String name;
	String title;

	Timeline handler;
}
