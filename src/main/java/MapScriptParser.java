/*
 * Reads the per-map script text resources and turns them into game state on the shared GameScreen:
 * the map name, effect, weather, encounter settings, actors, areas, boxes, sprites and behavior
 * timelines. Each of the three load methods fetches one script file for a map and passes its text
 * to parseScript. parseScript reads the header keys, then picks "@phase" blocks by the task list
 * and hands each block to parseRoles. parseRoles first creates the objects and then attaches
 * behaviors, which parseBehaviors, parseBehaviorScript, parseEventSequence and parseEvent build
 * into rows of event groups. Values are cut out with indexOf and substring between markers such as
 * "=", "|" and "\r\n", so the script text must follow that layout exactly.
 */
import java.util.Vector;

public final class MapScriptParser {

	/**
	 * The screen state that parsing writes into: map name, effect, enemy settings, actors, areas,
	 * boxes and enemies. Its lists also serve as lookup sources (taskList, historyList,
	 * openedBoxes) while parsing.
	 */
	private GameScreen game;
	/**
	 * Cached text of the "rs" script. It is non-null between calls only when GameCanvas.readAll
	 * kept it after parsing.
	 */
	private String rsScript;
	/**
	 * Cached text of the "ss" script, kept under the same rule as rsScript.
	 */
	private String ssScript;
	/**
	 * Cached text of the "es" script, kept under the same rule as rsScript.
	 */
	private String esScript;
	/**
	 * Map id that each cached script was read for. Each load method compares it with the requested
	 * id to decide whether to read again; it is recorded even when the read returns null.
	 */
	private int rsMap, ssMap, esMap;

	/**
	 * The script caches start empty. Each load method reads its file the first time it runs and
	 * whenever it is asked for another map than the cached one.
	 */
	public MapScriptParser(GameScreen game) {
		this.rsScript = null;
		this.ssScript = null;
		this.esScript = null;
		this.game = game;
		return;
	}

	/**
	 * Loads "/maps/<mapId>rs" and parses it. A null or empty file is skipped. The text is kept for
	 * the next call for the same map only when GameCanvas.readAll is set; otherwise it is dropped
	 * after parsing and read again next time.
	 */
	final void loadRsScript(final int mapId) {
		if (this.rsScript == null || this.rsMap != mapId) {
			// The resource path joins the map id and the suffix, so map 12 reads "/maps/12rs". The
			// read goes through the static GameScreen.game rather than this.game.
			this.rsScript = GameScreen.game.readResourceText(new StringBuffer().append("/maps/").append(mapId).append("rs").toString());
			// Records the id even if nothing was read. A null result still leaves rsScript null,
			// so the next call reads the file again.
			this.rsMap = mapId;
		}

		if (this.rsScript != null && !this.rsScript.equals("")) {
			this.parseScript(this.rsScript);
			if (!GameCanvas.readAll) {
				this.rsScript = null;
			}
			// Collection is requested on both exits, after a parse or after an empty or missing
			// file.
			System.gc();
			return;
		}
		System.gc();
	}

	/**
	 * Applies one script to the game. It sets the header values (name, effect, weather,
	 * encounters) and then parses the phase blocks in a fixed order: the all-phase block, the
	 * "UnGet" block for each registry id with no task, and then one block per task in taskList,
	 * chosen by that task's state. Each header search starts at index 0, so the order of keys in
	 * the file does not matter and only the first occurrence of a key counts.
	 */
	private void parseScript(final String script) {
		int startIndex = 0;

		// The value runs from after "=" to the next "\r\n". For example, "@name=Cave\r\n" gives
		// "Cave". A value with no line break after it makes substring fail with an end index of
		// -1.
		if ((startIndex = script.indexOf("@name", startIndex)) != -1) { //修改地图的名字
			startIndex = script.indexOf("=", startIndex);
			final int endPos = script.indexOf("\r\n", startIndex);

			final String name = script.substring(startIndex + 1, endPos);
			this.game.mapName = name;
		}

		// A value not in this list leaves GameScreen.mapEffect as it was.
		if ((startIndex = script.indexOf("@xiaoguo", 0)) != -1) { //配置游戏效果

			// The value is compared exactly against the words below, so a difference in case or
			// extra spaces leaves mapEffect unchanged.
			startIndex = script.indexOf("=", startIndex);
			final int endPos = script.indexOf("\r\n", startIndex);

			final String index = script.substring(startIndex + 1, endPos);
			if (index.equals("guang")) { //月光
				GameScreen.mapEffect = 1;
			}
			else if (index.equals("yun")) { //云层
				GameScreen.mapEffect = 2;
			}
			else if (index.equals("duwu")) { //毒雾
				GameScreen.mapEffect = 3;
			}
			else if (index.equals("fengye")) { //风叶
				GameScreen.mapEffect = 4;
			}
			else if (index.equals("dian")) { //点光
				GameScreen.mapEffect = 5;
			}
			else if (index.equals("tao")) {
				GameScreen.mapEffect = 6;
			}
		}

		// The key is searched together with its "=", and the next line finds that same "=". The
		// value must be a plain integer, or parseInt throws.
		if ((startIndex = script.indexOf("@weather=", 0)) != -1) { //天气
			startIndex = script.indexOf("=", startIndex);
			final int endPos = script.indexOf("\r\n", startIndex);

			final String name = script.substring(startIndex + 1, endPos);

			final int wId = Integer.parseInt(name);
			this.game.setWeather(wId, null);
		}

		// The fields are read from the text after the first "|" that follows the key, up to the
		// end of that line. For example, "@appearEnemy|@maxCount=3|@mID=a,b|@level=2,5\r\n" gives
		// patt "@maxCount=3|@mID=a,b|@level=2,5". @maxCount and @mID must each be followed by "|",
		// while @level may end the line.
		if ((startIndex = script.indexOf("@appearEnemy", 0)) != -1) { //怪物出现事件
			int endPos = script.indexOf("|", startIndex);
			String patt = script.substring(endPos + 1, script.indexOf("\r\n", endPos)).trim();

			// The search for "=" starts at the key, so "@maxCount=3|" gives "3". maxFoes is set
			// from that value.
			int hisIndex = patt.indexOf("@maxCount=", 0);
			hisIndex = patt.indexOf("=", hisIndex);
			int barIndex = patt.indexOf("|", hisIndex);
			final String maxCount = patt.substring(hisIndex + 1, barIndex);
			this.game.maxFoes = Integer.parseInt(maxCount);

			hisIndex = patt.indexOf("@mID=", 0); //怪物ID列表
			hisIndex = patt.indexOf("=", hisIndex);
			final int barIndex2 = patt.indexOf("|", hisIndex);
			// The @mID list holds comma-separated enemy entries. Each entry is parsed by
			// parseMagicEntry and appended to game.encounterTable in order.
			final String monsterList = patt.substring(hisIndex + 1, barIndex2);
			// The loop takes each segment that ends in a comma. The block below then adds the text
			// after the last comma, or the whole list when there is no comma, so "a,b" yields two
			// entries. The entries are appended to whatever encounterTable already holds; this
			// method does not clear it first.
			int cursor = 0;
			int slashIndex = monsterList.indexOf(",", cursor); //数字分割
			while (slashIndex != -1) {
				final String seg = monsterList.substring(cursor, slashIndex);
				final Span entry = parseMagicEntry(seg);
				this.game.encounterTable.addElement(entry);
				cursor = slashIndex + 1;
				slashIndex = monsterList.indexOf(",", cursor);
			}
			if (slashIndex == -1) {
				final String seg = monsterList.substring(cursor, monsterList.length());
				final Span entry = parseMagicEntry(seg);
				this.game.encounterTable.addElement(entry);
			}

			hisIndex = patt.indexOf("@level", 0); //数字分割
			hisIndex = patt.indexOf("=", hisIndex);
			barIndex = patt.indexOf("|", hisIndex);
			// When @level is the last field, no "|" follows it, so the value runs to the end of
			// patt.
			if (barIndex == -1) {
				barIndex = patt.length();
			}
			final String lv = patt.substring(hisIndex + 1, barIndex);
			cursor = 0;
			slashIndex = lv.indexOf(",", cursor);
			// Every comma-separated value except the last is written to minFoeLevel, so only the
			// second-to-last one remains. For "3,5,7", minFoeLevel ends as 5 and maxFoeLevel as 7. A
			// single value, such as "4", sets only maxFoeLevel.
			while (slashIndex != -1) {
				final String seg = lv.substring(cursor, slashIndex);
				cursor = slashIndex + 1;
				slashIndex = lv.indexOf(",", cursor);
				this.game.minFoeLevel = Integer.parseInt(seg);
			}

			if (slashIndex == -1) {
				final String seg = lv.substring(cursor, lv.length());
				this.game.maxFoeLevel = Integer.parseInt(seg);
			}
		}

		script.indexOf("@attackPath=", 0);

		// The block body starts after the marker's line break and ends at the first "@phaseEnd".
		// Cutting from startIndex + 1 drops the "\r" but keeps "\n" and any spaces, which trim
		// removes. This block is parsed on every load, whatever the task state.
		if ((startIndex = script.indexOf("@phaseAllStart", 0)) != -1) {
			startIndex = script.indexOf("\r\n", startIndex);
			final int endPos = script.indexOf("@phaseEnd", startIndex);
			final String trole = script.substring(startIndex + 1, endPos).trim();
			this.parseRoles(trole);
		}

		// For each registry id that has no entry in taskList, the "@phase<id>UnGetStart" block is
		// parsed if present. For id 7 the marker is "@phase7UnGetStart". An id that is in taskList
		// never gets its UnGet block here; the loop below handles it instead.
		final int[] ids = ItemRegistry.getAllIds();
		for (int i = 0; i < ids.length; ++i) {
			if (!this.hasPhase(ids[i])) {
				if ((startIndex = script.indexOf(new StringBuffer().append("@phase").append(ids[i]).append("UnGetStart").toString(), 0)) != -1) {
					startIndex = script.indexOf("\r\n", startIndex);
					// The first "@phaseEnd" after the block start closes the block, so phase
					// blocks cannot be nested.
					final int endPos = script.indexOf("@phaseEnd", startIndex);
					final String trole = script.substring(startIndex + 1, endPos).trim();
					this.parseRoles(trole);
				}
			}
		}

		// Walks taskList from the last element to the first, so the blocks, and the actors they
		// create, are parsed in that reverse order.
		final int sc = this.game.taskList.size();
		String dis = null;
		if (sc > 0) {
			for (int scc = sc - 1; scc >= 0; --scc) {
				final ItemRegistry de = (ItemRegistry) this.game.taskList.elementAt(scc);
				// isClaimed together with isActive chooses "AllFinish", isClaimed alone chooses
				// "Finish", and anything else chooses "UnFinish". A claimed but inactive task with
				// itemNum 7 looks for "@phase7FinishStart".
				if (de.isClaimed && de.isActive) {
					dis = "AllFinish";
				}
				else if (de.isClaimed) {
					dis = "Finish";
				}
				else {
					dis = "UnFinish";
				}

				if ((startIndex = script.indexOf(new StringBuffer().append("@phase").append(de.itemNum).append(dis).append("Start").toString(), 0)) != -1) {
					startIndex = script.indexOf("\r\n", startIndex);
					final int endPos = script.indexOf("@phaseEnd", startIndex);
					final String trole = script.substring(startIndex + 1, endPos).trim();
					this.parseRoles(trole);
				}
			}
		}
	}

	/**
	 * Same steps as loadRsScript, but for the "ss" file with its own cache. Map 12 reads
	 * "/maps/12ss". When GameCanvas.readAll is false, the text is dropped after parsing and read
	 * again on the next call.
	 */
	final void loadSsScript(final int mapId) {
		if (this.ssScript == null || this.ssMap != mapId) {
			this.ssScript = GameScreen.game.readResourceText(new StringBuffer().append("/maps/").append(mapId).append("ss").toString());
			this.ssMap = mapId;
		}

		if (this.ssScript != null && !this.ssScript.equals("")) {
			this.parseScript(this.ssScript);
			if (!GameCanvas.readAll) {
				this.ssScript = null;
			}
			System.gc();
			return;
		}
		System.gc();
	}

	/**
	 * Same steps as loadRsScript, but for the "es" file with its own cache. Map 12 reads
	 * "/maps/12es". An empty or missing file parses nothing but still requests collection.
	 */
	final void loadEsScript(final int mapId) {
		if (this.esScript == null || this.esMap != mapId) {
			this.esScript = GameScreen.game.readResourceText(new StringBuffer().append("/maps/").append(mapId).append("es").toString());
			this.esMap = mapId;
		}

		if (this.esScript != null && !this.esScript.equals("")) {
			this.parseScript(this.esScript);
			if (!GameCanvas.readAll) {
				this.esScript = null;
			}
			System.gc();
			return;
		}
		System.gc();
	}

	/**
	 * Builds the objects of one phase block and then their behaviors, in this order: roles, role
	 * events, areas, area events, boxes and sprites. Event blocks look up their targets in
	 * game.actors and game.areas, so an event can attach only to a role or area appended earlier
	 * in this call or in earlier phase blocks. Each block type is found by start and end markers,
	 * and each next search begins at the previous end marker.
	 */
	private void parseRoles(final String script) {
		int startIndex = 0;

		Actor actor = null;
		int start = script.indexOf("@roleStart", 0);
		while (start != -1) {
			final int end = script.indexOf("@roleEnd", start);
			// The body starts one character after the start marker, which drops the "@". Keys
			// inside are searched from 0 within this body only, so keys from other blocks cannot
			// match.
			final String bmt = script.substring(start + 1, end);
			int ox = 0;
			int oy = 0;
			int id = 0;
			int oid = 0;

			// @objID is optional and defaults to 0. It selects the history record below and is
			// passed to the Actor constructor.
			if ((startIndex = bmt.indexOf("@objID", 0)) != -1) { //对象ID
				startIndex = bmt.indexOf("=", startIndex);
				final int endPos = bmt.indexOf("\r\n", startIndex);
				final String index = bmt.substring(startIndex + 1, endPos);
				oid = Integer.parseInt(index);
			}
			// A role block without "@id" creates no actor and is skipped. The text search is
			// case-sensitive, so "@objID" does not match "@id".
			if ((startIndex = bmt.indexOf("@id", 0)) != -1) { //编号
				startIndex = bmt.indexOf("=", startIndex);
				final int endPos = bmt.indexOf("\r\n", startIndex);
				final String nid = bmt.substring(startIndex + 1, endPos);
				id = Integer.parseInt(nid);
				// "@x" is the first occurrence of that text in the block, so any earlier key that
				// begins with "@x" would be read in its place. Coordinates are in tiles and
				// default to 0.
				if ((startIndex = bmt.indexOf("@x", 0)) != -1) { //X坐标
					startIndex = bmt.indexOf("=", startIndex);
					final int endPos2 = bmt.indexOf("\r\n", startIndex);
					final String x = bmt.substring(startIndex + 1, endPos2);
					ox = Integer.parseInt(x);
				}

				if ((startIndex = bmt.indexOf("@y", 0)) != -1) { //Y坐标
					startIndex = bmt.indexOf("=", startIndex);
					final int endPos3 = bmt.indexOf("\r\n", startIndex);
					final String y = bmt.substring(startIndex + 1, endPos3);
					oy = Integer.parseInt(y);
				}

				// A saved position overrides the script's position. A record holding
				// "&<objID>&<currentMap>," supplies x between its first and second commas and y
				// after the second comma. For objID 5 on map 3, the record "&5&3,10,12" gives x 10
				// and y 12. Only the first matching record is used.
				for (int i = 0; i < this.game.historyList.size(); ++i) { //记录对象的历史信息
					final String record = (String) this.game.historyList.elementAt(i);
					if (record.indexOf(new StringBuffer().append("&").append(oid).append("&").append(this.game.currentMap).append(",").toString()) != -1) {
						int a = record.indexOf(",");
						int b = record.indexOf(",", a + 1);
						final String x2 = record.substring(a + 1, b);
						ox = Integer.parseInt(x2);
						a = b;
						b = record.length();
						final String X3 = record.substring(a + 1, b);
						oy = Integer.parseInt(X3);
						break;
					}
				}

				// Tile coordinates become screen coordinates through tileToX and tileToY. The
				// duration passed to the Actor is the product of baseDuration and
				// GameScreen.speed.
				actor = new Actor(this.game, GameScreen.tileToX(ox), GameScreen.tileToY(oy), 0, this.game.baseDuration * GameScreen.speed, oid, id, 1);
				// Within "@walk", the value after "@speed=" up to the next "|" becomes speed. The
				// next "=" after that "|", whatever its key, starts the value up to the line
				// break, which becomes wanderSteps. For example, "@walk|@speed=2|k=4\r\n" gives
				// speed 2 and wanderSteps 4.
				if ((startIndex = bmt.indexOf("@walk", 0)) != -1) { //动作
					int endPos4 = bmt.indexOf("@speed", startIndex);
					startIndex = bmt.indexOf("=", endPos4);
					endPos4 = bmt.indexOf("|", startIndex);
					final String speed = bmt.substring(startIndex + 1, endPos4);
					actor.speed = Integer.parseInt(speed);

					startIndex = bmt.indexOf("=", endPos4);
					endPos4 = bmt.indexOf("\r\n", startIndex);
					final String maxStep = bmt.substring(startIndex + 1, endPos4);
					actor.tileX = 1;
					actor.wanderSteps = Integer.parseInt(maxStep);
				}

				// up maps to 0, down to 2, left to -1 and right to 1. Any other text leaves state
				// as the constructor set it, and a block without @dir gets 0.
				if ((startIndex = bmt.indexOf("@dir", 0)) != -1) { //方向
					startIndex = bmt.indexOf("=", startIndex);
					final int endPos5 = bmt.indexOf("\r\n", startIndex);
					final String dir = bmt.substring(startIndex + 1, endPos5);
					if (dir.equals("up")) {
						actor.state = 0;
					}
					else if (dir.equals("down")) {
						actor.state = 2;
					}
					else if (dir.equals("left")) {
						actor.state = -1;
					}
					else if (dir.equals("right")) {
						actor.state = 1;
					}
				}
				else {
					actor.state = 0;
				}

				// Both deleted flags are looked up by actor.height, which is also the field
				// findObject later matches event targets against.
				if (this.game.isRoleDeleted(actor.height)) {
					actor.deleted = true;
				}
				if (this.game.isRoleDeletedOnMap(actor.height, this.game.currentMap)) {
					actor.deletedOnMap = true;
				}
				// The stand animation is set before the actor joins the list. appendActor returns
				// the array to keep, so its result replaces game.actors.
				Actor.setStandAnim(actor);
				this.game.actors = GameScreen.appendActor(this.game.actors, actor, true);
			}
			// The next search starts at this block's end marker. This also holds for blocks
			// skipped for lacking "@id", so the loop always advances.
			start = script.indexOf("@roleStart", end);
		}

		// Role events target actors (type 16). They are parsed after every role in this block, so
		// they can refer to any of those roles.
		start = script.indexOf("@roleEventStart", 0);
		while (start != -1) {
			final int end2 = script.indexOf("@roleEventEnd", start);
			this.parseBehaviors(script.substring(start + 1, end2), 16);
			start = script.indexOf("@roleEventStart", end2);
		}

		// Areas hold an optional objID, a required @id, a tile rectangle and a direction string,
		// and are appended to game.areas.
		start = script.indexOf("@areaStart", 0); //场景加载
		while (start != -1) {
			final int end2 = script.indexOf("@areaEnd", start);
			final String tg = script.substring(start + 1, end2);
			int ax = 0;
			int ay = 0;
			int aw = 0;
			int ah = 0;
			int aid = 0;
			int oid2 = 0;
			if ((startIndex = tg.indexOf("@objID", 0)) != -1) { //对象ID
				startIndex = tg.indexOf("=", startIndex);
				final int endPos = tg.indexOf("\r\n", startIndex);
				final String index = tg.substring(startIndex + 1, endPos);
				oid2 = Integer.parseInt(index);
			}
			if ((startIndex = tg.indexOf("@id", 0)) != -1) { //编号
				startIndex = tg.indexOf("=", startIndex);
				final int endPos6 = tg.indexOf("\r\n", startIndex);
				final String areaId = tg.substring(startIndex + 1, endPos6);
				aid = Integer.parseInt(areaId);
				String tid = "";

				// If a task with the noTaskID value is already in taskList, the area is not
				// created. The key is searched without "@", so any occurrence of "noTaskID" in the
				// block counts.
				if ((startIndex = tg.indexOf("noTaskID", 0)) != -1) {
					startIndex = tg.indexOf("=", startIndex);
					final int endPos = tg.indexOf("\r\n", startIndex);
					final String index = tg.substring(startIndex + 1, endPos);
					final int ta = Integer.parseInt(index);
					if (this.hasPhase(ta)) {
						// Advancing start before continue is required; without it the loop would
						// find the same block again and never end.
						start = script.indexOf("@areaStart", end2);
						continue;
					}
				}

				if ((startIndex = tg.indexOf("@x", 0)) != -1) { // 场景X坐标
					startIndex = tg.indexOf("=", startIndex);
					final int endPos7 = tg.indexOf("\r\n", startIndex);
					final String x2 = tg.substring(startIndex + 1, endPos7);
					ax = Integer.parseInt(x2);
				}
				if ((startIndex = tg.indexOf("@y", 0)) != -1) { //Y坐标
					startIndex = tg.indexOf("=", startIndex);
					final int endPos7 = tg.indexOf("\r\n", startIndex);
					final String y2 = tg.substring(startIndex + 1, endPos7);
					ay = Integer.parseInt(y2);
				}
				if ((startIndex = tg.indexOf("@width", 0)) != -1) {
					startIndex = tg.indexOf("=", startIndex);
					final int endPos8 = tg.indexOf("\r\n", startIndex);
					final String idx = tg.substring(startIndex + 1, endPos8);
					aw = Integer.parseInt(idx);
				}
				if ((startIndex = tg.indexOf("@height", 0)) != -1) {
					startIndex = tg.indexOf("=", startIndex);
					final int endPos9 = tg.indexOf("\r\n", startIndex);
					final String idx = tg.substring(startIndex + 1, endPos9);
					ah = Integer.parseInt(idx);
				}
				// tid keeps the direction as text: "0", "2", "-1" or "1" for the known words, the
				// raw text for any other word, or "" when @dir is absent.
				if ((startIndex = tg.indexOf("@dir", 0)) != -1) { //方向
					startIndex = tg.indexOf("=", startIndex);
					final int endPos5 = tg.indexOf("\r\n", startIndex);
					tid = tg.substring(startIndex + 1, endPos5);
					if (tid.equals("up")) {
						tid = "0";
					}
					else if (tid.equals("down")) {
						tid = "2";
					}
					else if (tid.equals("left")) {
						tid = "-1";
					}
					else if (tid.equals("right")) {
						tid = "1";
					}
				}
				// Example: @width=2 with a 16-pixel tile width gives a 32-pixel-wide area. The
				// value 50 marks the item as an area, the same type code that findObject uses for
				// areas.
				final TextItem tl = new TextItem(this.game, GameScreen.tileToX(ax), GameScreen.tileToY(ay), aw * TileMap.tileWidth, ah * TileMap.tileHeight, oid2, aid, 50, tid);
				this.game.areas.addElement(tl);
			}
			start = script.indexOf("@areaStart", end2);
		}

		// Area events use type 50, so their @id is looked up among the areas just added to
		// game.areas.
		start = script.indexOf("@areaEventStart", 0);
		while (start != -1) {
			final int end2 = script.indexOf("@areaEventEnd", start);
			this.parseBehaviors(script.substring(start + 1, end2), 50);
			start = script.indexOf("@areaEventStart", end2);
		}

		//宝箱加载
		int boxEnd;
		// Each "@boxStart" to "@boxEnd" body, minus its first "@", goes to parseBox, which may
		// skip boxes that were already opened.
		for (start = script.indexOf("@boxStart", 0); start != -1; start = script.indexOf("@boxStart", boxEnd)) {
			boxEnd = script.indexOf("@boxEnd", start);
			this.parseBox(script.substring(start + 1, boxEnd));
		}

		//人物加载
		int spriteEnd;
		// Sprites are read like roles, with an optional objID, a required @id and a tile position.
		// They take no history override, no walk and no direction; state is always 0.
		for (start = script.indexOf("@spriteStart", 0); start != -1; start = script.indexOf("@spriteStart", spriteEnd)) {
			spriteEnd = script.indexOf("@spriteEnd", start);
			final String spr = script.substring(start + 1, spriteEnd);
			final int ax = 0;
			int ox = 0;
			int oy = 0;
			int id = 0;
			int oid = 0;

			if ((startIndex = spr.indexOf("@objID", 0)) != -1) { //对象ID
				startIndex = spr.indexOf("=", startIndex);
				final int endPos = spr.indexOf("\r\n", startIndex);
				final String index = spr.substring(startIndex + 1, endPos);
				oid = Integer.parseInt(index);
			}
			if ((startIndex = spr.indexOf("@id", 0)) != -1) { //编号
				startIndex = spr.indexOf("=", startIndex);
				final int endPos10 = spr.indexOf("\r\n", startIndex);
				final String sid = spr.substring(startIndex + 1, endPos10);
				id = Integer.parseInt(sid);
				if ((startIndex = spr.indexOf("@x", 0)) != -1) { //X坐标
					startIndex = spr.indexOf("=", startIndex);
					final int endPos2 = spr.indexOf("\r\n", startIndex);
					final String x = spr.substring(startIndex + 1, endPos2);
					ox = Integer.parseInt(x);
				}

				if ((startIndex = spr.indexOf("@y", 0)) != -1) { //Y坐标
					startIndex = spr.indexOf("=", startIndex);
					final int endPos3 = spr.indexOf("\r\n", startIndex);
					final String y = spr.substring(startIndex + 1, endPos3);
					oy = Integer.parseInt(y);
				}
				actor = new Actor(this.game, GameScreen.tileToX(ox), GameScreen.tileToY(oy), 0, this.game.baseDuration * GameScreen.speed, oid, id, 1);
				actor.state = 0;
				// Sprites go to game.enemies with the flag false, unlike roles, which use
				// game.actors with true.
				this.game.enemies = GameScreen.appendActor(this.game.enemies, actor, false);
			}

		}
	}

	/**
	 * Finds a target by its id, which is stored in the Timeline's height field. Type 16 searches
	 * actors, and id 1 is always player2. Type 50 searches game.areas. Any other type, or no
	 * match, returns null.
	 */
	private Timeline findObject(final int id, final int type) {
		Timeline timeline = null;
		if (type == 16) {
			if (id == 1) {
				return this.game.player2;
			}
			if (this.game.actors == null || this.game.actors.length <= 0) {
				return null;
			}
			// The first actor whose height equals the id wins, so a later actor with the same id
			// is never found by this lookup.
			for (int i = 0; i < this.game.actors.length; ++i) {
				timeline = this.game.actors[i];
				if (timeline.height == id) {
					return timeline;
				}
			}
		}
		else if (type == 50) {
			// Areas are cast to Timeline, so every element added to game.areas must be one.
			for (int lc = this.game.areas.size(), i = 0; i < lc; ++i) {
				timeline = (Timeline) this.game.areas.elementAt(i);
				if (timeline.height == id) {
					return timeline;
				}
			}
		}
		return null;
	}

	/**
	 * Returns true if any task in taskList has itemNum equal to phaseId. The search is linear and
	 * returns false for an empty list.
	 */
	private boolean hasPhase(final int phaseId) {

		for (int count = this.game.taskList.size(), i = 0; i < count; ++i) {
			final ItemRegistry dataEntry = (ItemRegistry) this.game.taskList.elementAt(i);
			if (dataEntry.itemNum == phaseId) {
				return true;
			}
		}
		return false;
	}

	private void parseBehaviors(final String script, final int type) {
		int indexOf = script.indexOf("@id", 0);
		String value;
		int hisIndex;
		int bar;
		int endIndex;
		if (indexOf != -1) {
			indexOf = script.indexOf("=", indexOf);
			final int barIndex = script.indexOf("\r\n", indexOf);
			value = script.substring(indexOf + 1, barIndex);
			final int id = Integer.parseInt(value);
			// If a task with the noTaskID value is already in taskList, the whole block is skipped
			// and the target gets no rows.
			indexOf = script.indexOf("noTaskID", 0);
			if (indexOf != -1) {
				indexOf = script.indexOf("=", indexOf);
				final int endPos = script.indexOf("\r\n", indexOf);
				value = script.substring(indexOf + 1, endPos);
				final int ta = Integer.parseInt(value);
				if (this.hasPhase(ta)) {
					return;
				}
			}
			// The target must exist, because addRow and the data assignment below are then called
			// on it.
			final Timeline timeline = this.findObject(id, type);
			hisIndex = script.indexOf("@beS", 0);
			Vector map = null;
			// Each behavior runs from its "@beS" up to its "@beE". The next search starts at that
			// "@beE", so behaviors are taken in file order.
			while (hisIndex != -1) {
				endIndex = script.indexOf("@beE", hisIndex);
				final String behaviorScript = script.substring(hisIndex, endIndex);
				// @beid is searched from the behavior's start in the whole block text. Its value
				// ends at the line break.
				indexOf = script.indexOf("@beid", hisIndex);
				indexOf = script.indexOf("=", indexOf);
				bar = script.indexOf("\r\n", indexOf);
				final String beId = script.substring(indexOf + 1, bar);
				final int behaviorId = Integer.parseInt(beId);
				// A behavior is turned into a row only when game.isBehaviourDeleted(behaviorId) is false.
				// Otherwise it is skipped.
				if (!this.game.isBehaviourDeleted(behaviorId)) {
					map = this.parseBehaviorScript(behaviorId, timeline, behaviorScript);
				}

				hisIndex = script.indexOf("@beS", endIndex);
				// Only rows with at least one element are added. A row always holds its four
				// header strings, so any row that was built is added.
				if (map != null && map.size() > 0) {
					timeline.addRow(map);
				}
				// Resetting map matters: without it, a behavior skipped as deleted would add the
				// previous behavior's row a second time.
				map = null;
			}

			// After all rows are added, findPlayableEntry chooses the target's data from its
			// complete rows.
			timeline.data = this.game.findPlayableEntry(timeline.rows);
		}
	}

	// 行为行: 编号, 自动, 攻击时触发, 提示图, 之后每个 @eid 行对应的事件组
	private Vector parseBehaviorScript(final int behaviorId, final Timeline man, final String behaviorScript) {
		final int autoIndex = behaviorScript.indexOf("@auto", 0);
		int eidIndex = behaviorScript.indexOf("@eid", 0);
		final Vector row = new Vector();
		row.addElement(new StringBuffer().append("").append(behaviorId).toString());
		if (autoIndex != -1) {
			row.addElement("1");
		}
		else {
			row.addElement("0");
		}
		if (behaviorScript.indexOf("@atattack", 0) != -1) {
			row.addElement("1");
		}
		else {
			row.addElement("0");
		}
		final int hintIndex = behaviorScript.indexOf("@imgHint=", 0);
		if (hintIndex != -1) {
			final int hintEnd = behaviorScript.indexOf("\r\n", hintIndex);
			row.addElement(behaviorScript.substring(behaviorScript.indexOf("=", hintIndex) + 1, hintEnd));
		}
		else {
			row.addElement("0");
		}
		int lineEnd;
		while (eidIndex != -1) {
			// Each @eid line must end with "\r\n". The next search starts at that line end, so
			// several "@eid" on one line form one group in parseEventSequence.
			lineEnd = behaviorScript.indexOf("\r\n", eidIndex);
			this.parseEventSequence(behaviorScript.substring(eidIndex, lineEnd), row, man);
			eidIndex = behaviorScript.indexOf("@eid", lineEnd);
		}
		return row;
	}

	private GameEvent parseEvent(final String eventStr, Timeline man) {
		GameEvent event = null;

		int indexOf = 0;
		// indexOf now points at the "=" after "@eid". Several later branches start their eventStr
		// searches from this position.
		indexOf = eventStr.indexOf("=", eventStr.indexOf("@eid", 0));
		int bar = eventStr.indexOf("|", indexOf);
		String str;
		String eventName;
		if (bar == -1) {
			eventName = eventStr.substring(indexOf + 1, bar = eventStr.length());
			str = "";
		}
		else {
			eventName = eventStr.substring(indexOf + 1, bar);
			str = eventStr.substring(indexOf + 1, eventStr.length());
		}
		// A name that matches no branch leaves event null, and parseEventSequence drops it.
		if (eventName.equals("MOVIE_ON")) {
			event = new GameEvent(1);
		}
		else if (eventName.equals("MOVIE_OFF")) {
			event = new GameEvent(2);
		}
		else if (eventName.equals("MAN_ACTION_EVENT")) {
			// An empty @mID keeps the actor passed in as the event's owner. Otherwise the id is
			// looked up among actors. Reassigning man changes only this call's local copy.
			indexOf = str.indexOf("=", str.indexOf("@mID", 0));
			final String mid = str.substring(indexOf + 1, str.indexOf("|", indexOf));
			if (!mid.trim().equals("")) {
				man = this.findObject(Integer.parseInt(mid), 16);
			}

			indexOf = str.indexOf("=", str.indexOf("@ActId", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String actId = str.substring(indexOf + 1, bar);
			event = new Command(132, Integer.parseInt(actId), man);
		}
		else if (eventName.equals("MOBIAN")) {
			event = new GameEvent(133);
		}
		else if (eventName.equals("AUTOHINT_EVENT")) {
			// @path is optional. The text is taken after the first "=" that follows the path's
			// "|", or after the first "=" in str when there is no path, and it runs to the end.
			// For example, "|@path=p|@str=Hi" gives path "p" and text "Hi".
			indexOf = str.indexOf("@path=", 0);
			String cgPath = "";
			if (indexOf != -1) {
				bar = str.indexOf("|", indexOf);
				cgPath = str.substring(indexOf + 6, bar);
				indexOf = bar;
			}
			final String autoHint = str.substring(str.indexOf("=", indexOf) + 1, str.length());
			event = new TextEvent(5, autoHint, cgPath, 0);

		}
		else if (eventName.equals("EFFECT_POET_EVENT")) {
			// The fields are read in the order @str, @path, @speed. @speed is the last field and
			// runs to the end of str.
			indexOf = str.indexOf("=", str.indexOf("@str=", 0));
			bar = str.indexOf("|", indexOf);
			final String text = str.substring(indexOf + 1, bar);
			indexOf = str.indexOf("=", str.indexOf("@path=", bar));
			bar = str.indexOf("|", indexOf);
			final String cgPath2 = str.substring(indexOf + 1, bar);
			indexOf = str.indexOf("=", str.indexOf("@speed=", indexOf));
			final String speed = str.substring(indexOf + 1, str.length());
			final int iSpeed = Integer.parseInt(speed);
			event = new TextEvent(69, text, cgPath2, iSpeed);

		}
		else if (eventName.equals("ADDFRIEND_EVENT")) {
			// "@count=" is searched after @a's bar, and its value runs to the end, so @count must
			// be the last field.
			indexOf = str.indexOf("=", str.indexOf("@a=", 0));
			bar = str.indexOf("|", indexOf);
			final String a = str.substring(indexOf + 1, bar);
			indexOf = str.indexOf("=", str.indexOf("@count=", bar));
			final String count2 = str.substring(indexOf + 1, str.length());
			event = new Command(100, Integer.parseInt(a), Integer.parseInt(count2));
		}
		else if (eventName.equals("RIGHTOPEN")) {
			// Only the exact text "@rightopen=true" gives 1. Any other value, or no key, gives 0.
			indexOf = str.indexOf("@rightopen=true", 0);
			boolean isTrue = false;
			if (indexOf != -1) {
				isTrue = true;
			}
			final int r = isTrue ? 1 : 0;
			event = new Command(104, r);
		}
		else if (eventName.equals("SETBLACK")) {
			indexOf = str.indexOf("@black=true", 0);
			boolean isTrue = false;
			if (indexOf != -1) {
				isTrue = true;
			}
			final int r = isTrue ? 1 : 0;
			event = new Command(112, r);
		}

		else if (eventName.equals("TOUCHOPEN")) {
			indexOf = str.indexOf("@touchopen=true", 0);
			boolean isTrue = false;
			if (indexOf != -1) {
				isTrue = true;
			}
			final int r = isTrue ? 1 : 0;
			event = new Command(110, r);
		}
		else if (eventName.equals("DISCOVER_EVENT")) {
			// The value starts right after the 3 characters of "@a=" and runs to the end.
			indexOf = str.indexOf("@a=", 0);
			final String idx = str.substring(indexOf + 3, str.length());
			event = new Command(108, Integer.parseInt(idx));
		}
		else if (eventName.equals("SETMONTER_TYPE_EVENT")) {
			// The offsets 5 and 6 skip the characters of "@mID=" and "@type=". @mID must be
			// followed by "|", and @type runs to the end.
			indexOf = str.indexOf("@mID=");
			final String smid = str.substring(indexOf + 5, str.indexOf("|", indexOf));

			final String type = str.substring(str.indexOf("@type=", 0) + 6, str.length());
			event = new Command(109, Integer.parseInt(smid), Integer.parseInt(type));
		}
		else if (eventName.equals("ADD_TIANFU")) {
			// The offset 7 skips "@value=". This pattern is shared by the MINUSLIFE and STARTSOUND
			// branches below.
			final String faceLv = str.substring(str.indexOf("@value=", 0) + 7, str.length());
			event = new Command(115, Integer.parseInt(faceLv));
		}
		else if (eventName.equals("MINUSLIFE")) {
			final String addLife = str.substring(str.indexOf("@value=", 0) + 7, str.length());
			event = new Command(118, Integer.parseInt(addLife));
		}
		else if (eventName.equals("STARTSOUND")) {
			final String addMag = str.substring(str.indexOf("@value=", 0) + 7, str.length());
			event = new Command(120, Integer.parseInt(addMag));
		}
		else if (eventName.equals("DO_MAGIC")) {
			indexOf = str.indexOf("@mID=");
			final String mid = str.substring(indexOf + 5, str.indexOf("|", indexOf));

			indexOf = str.indexOf("@magicid=", 0);
			final String mc = str.substring(indexOf + 9, str.indexOf("|", indexOf));

			indexOf = str.indexOf("@magiclev=", 0);
			final String em = str.substring(indexOf + 10, str.indexOf("|", indexOf));

			final String ff = str.substring(str.indexOf("@canshu=", 0) + 8, str.length());

			event = new Command(117, Integer.parseInt(mid), Integer.parseInt(mc), Integer.parseInt(em), Integer.parseInt(ff));
		}
		else if (eventName.equals("GETKEY_EVENT")) {
			indexOf = str.indexOf("@keycode", 0);

			// The first "=" in str is used, so @keycode must be the first field that has a value.
			// The key text after "@str=" runs to the end.
			indexOf = str.indexOf("=");
			final String keycode = str.substring(indexOf + 1, str.indexOf("|", indexOf));
			final int keyCode = Integer.parseInt(keycode);

			final String key = str.substring(str.indexOf("@str=", indexOf) + 5, str.length());
			event = new TextEvent(107, key, keyCode);

		}
		else if (eventName.equals("ADDTIANFU_EVENT")) {
			indexOf = str.indexOf("@a=", 0);
			indexOf = str.indexOf("=", indexOf);
			final String adtfstr = str.substring(indexOf + 1, str.length());
			event = new Command(101, Integer.parseInt(adtfstr));
		}

		else if (eventName.equals("IS_HAVE_TIANFU")) {
			// The fields are read in the order @a, @YesId, @NoId. @a and @YesId end at "|", and
			// @NoId runs to the end.
			indexOf = str.indexOf("@a=", 0);
			indexOf = str.indexOf("=", indexOf);
			bar = str.indexOf("|", indexOf);
			final String a = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("@YesId=", 0);
			indexOf = str.indexOf("=", indexOf);
			bar = str.indexOf("|", indexOf);
			final String yesId = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("@NoId=", 0);
			indexOf = str.indexOf("=", indexOf);
			final String noId = str.substring(indexOf + 1, str.length());
			event = new Command(130, Integer.parseInt(a), Integer.parseInt(yesId), Integer.parseInt(noId));
		}

		else if (eventName.equals("NIAOCG_EVENT")) {
			indexOf = str.indexOf("@a=", 0);

			indexOf = str.indexOf("=", indexOf);
			final String adtfstr = str.substring(indexOf + 1, str.length());

			event = new Command(102, Integer.parseInt(adtfstr));
		}
		else if (eventName.equals("SET_MONSTER_ITEM_ARRAY")) {
			indexOf = str.indexOf("@mID=", 0);
			indexOf = str.indexOf("=", indexOf);
			bar = str.indexOf("|", indexOf);
			final String mID = str.substring(indexOf + 1, bar);

			// The @item text is passed on unparsed, from after its "=" to the end of str.
			final String items = str.substring(str.indexOf("=", str.indexOf("@item=", indexOf)) + 1, str.length());

			event = new TextEvent(68, Integer.parseInt(mID), items);
		}
		else if (eventName.equals("PLAY_BOMB_CG")) {
			event = new GameEvent(99);
		}

		else if (eventName.equals("PLAY_BOMB_CG_END")) {
			event = new GameEvent(103);
		}

		else if (eventName.equals("CHANGEHEAD_EVENT")) {
			// The target can be null when no actor has this id; the event is still built with it.
			indexOf = str.indexOf("=", str.indexOf("@mID=", 0));
			bar = str.indexOf("|", indexOf);
			final String headId = str.substring(indexOf + 1, bar);

			final String headImagePath = str.substring(str.indexOf("=", str.indexOf("@path=", indexOf)) + 1, str.length());
			final Timeline tmanTarget = this.findObject(Integer.parseInt(headId), 16);
			event = new TextEvent(67, headImagePath, tmanTarget);
		}

		else if (eventName.equals("CHANGEMAPMAN_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@mID=", 0));
			bar = str.indexOf("|", indexOf);
			final String sman2 = str.substring(indexOf + 1, bar);
			final int id = Integer.parseInt(sman2);

			// The map id is taken after "|@mapManID=" and runs to the end.
			final String mapId = str.substring(str.indexOf("=", str.indexOf("|@mapManID=", indexOf)) + 1, str.length());
			final Timeline tmanTarget2 = this.findObject(id, 16);
			event = new Command(66, Integer.parseInt(mapId), tmanTarget2);
		}

		else if (eventName.equals("WEATHER_STOP_EVENT")) {
			event = new GameEvent(64);
		}

		else if (eventName.equals("WEATHER_START_EVENT")) {
			indexOf = str.indexOf("@a=", 0);
			final String w = str.substring(str.indexOf("=", indexOf) + 1, str.length());
			event = new Command(63, Integer.parseInt(w));
		}

		else if (eventName.equals("FLASH_SCREEN_EVENT")) {
			event = new GameEvent(10);
		}

		else if (eventName.equals("SHINE_EVENT")) {
			// The actor id runs to the end of str, and the event carries 0 as its number. The
			// TELEPORT and THRILL branches read their fields the same way.
			indexOf = str.indexOf("@mID", 0);
			final String mID = str.substring(str.indexOf("=", indexOf) + 1, str.length());
			final Timeline tman = this.findObject(Integer.parseInt(mID), 16);
			event = new Command(59, 0, tman);
		}

		else if (eventName.equals("TELEPORT_EVENT")) {
			indexOf = str.indexOf("@mID", 0);
			final String mID = str.substring(str.indexOf("=", indexOf) + 1, str.length());
			final Timeline tman = this.findObject(Integer.parseInt(mID), 16);
			event = new Command(94, 0, tman);
		}

		else if (eventName.equals("THRILL_EVENT")) {
			indexOf = str.indexOf("@mID", 0);
			final String mID = str.substring(str.indexOf("=", indexOf) + 1, str.length());
			final Timeline tman = this.findObject(Integer.parseInt(mID), 16);
			event = new Command(95, 0, tman);
		}

		else if (eventName.equals("SHOWEND_EVENT")) {
			event = new GameEvent(106);
		}
		else if (eventName.equals("SET_MANISCANSEE_EVENT")) {
			// @is must come right after the @mID value as "|@is=". Only "T" gives 1, and any other
			// value gives 0.
			indexOf = str.indexOf("=", str.indexOf("@mID=", 0));
			bar = str.indexOf("|", indexOf);
			final String smanSee = str.substring(indexOf + 1, bar);
			final Timeline tman = this.findObject(Integer.parseInt(smanSee), 16);
			final String isSee = str.substring(str.indexOf("=", str.indexOf("|@is=", indexOf)) + 1, str.length());
			boolean sees = false;
			int isTrue = 0;
			if (isSee.equals("T")) {
				sees = true;
			}
			else {
				sees = false;
			}
			if (sees) {
				isTrue = 1;
			}
			event = new Command(60, isTrue, tman);
		}

		else if (eventName.equals("DAOGUANG_EVENT")) {
			// With no "|" after @aniPath, the path runs to the end of str.
			indexOf = str.indexOf("=", str.indexOf("@aniPath=", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			String aniPath = "";
			aniPath = str.substring(indexOf + 1, bar);
			event = new Command(61, aniPath);
		}

		else if (eventName.equals("EFFECT_EVENT")) {
			final String c = str.substring(str.indexOf("=", str.indexOf("@a=", 0)) + 1, str.length());
			final int col = Integer.parseInt(c);
			event = new Command(62, col);
		}

		else if (eventName.equals("ISFASTER")) {
			// The value is multiplied by 4 through a shift of 2 bits, so 1 becomes 4 and 3 becomes
			// 12.
			final String isRunStr = str.substring(str.indexOf("=", str.indexOf("@str=", 0)) + 1, str.length());
			int isRunInt = Integer.parseInt(isRunStr);
			isRunInt <<= 2;
			event = new Command(96, isRunInt);
		}

		else if (eventName.equals("ISNIGHT")) {
			final String isnightStr = str.substring(str.indexOf("=", str.indexOf("@ISnight=", 0)) + 1, str.length());
			final int isnight = Integer.parseInt(isnightStr);
			event = new Command(97, isnight);
		}
		else if (eventName.equals("SPEAK_EVENT")) {
			// The speaker is the passed-in actor unless @mID, which ends at "|", names another
			// actor.
			indexOf = str.indexOf("=", str.indexOf("@mID", 0));
			bar = str.indexOf("|", indexOf);
			final String mID = str.substring(indexOf + 1, bar);
			Timeline mantalk = man;
			if (!mID.trim().equals("")) {
				mantalk = this.findObject(Integer.parseInt(mID), 16);
			}
			// The spoken text runs from "@str=" to the end, so it must be the last field and may
			// itself contain "|".
			final String speakStr = str.substring(str.indexOf("@str=", bar) + 5, str.length());
			int count = 0;
			// @count is optional, defaults to 0, and must be followed by "|".
			final int countIndex = str.indexOf("@count=", 0);
			if (countIndex != -1) {
				final String countStr = str.substring(countIndex + 7, str.indexOf("|", countIndex));
				count = Integer.parseInt(countStr);
			}
			event = new TextEvent(0, count, speakStr, mantalk);
			// The flags below depend only on their literal text: "@isTurn=F" turns off turning
			// toward the player, "@blackScreen" sets the black screen, and "@isskip=T" allows
			// skipping. @SpeName, when present, must end with "|".
			final int isTurnIndex = str.indexOf("@isTurn=F", 0);
			if (isTurnIndex != -1) {
				((TextEvent) event).turnToPlayer = false;
			}

			final int blackIndex = str.indexOf("@blackScreen", 0);
			if (blackIndex != -1) {
				((TextEvent) event).blackScreen = true;
			}

			final int skipIndex = str.indexOf("@isskip=T", 0);
			if (skipIndex != -1) {
				((TextEvent) event).skippable = true;
			}

			final int snameIndex = str.indexOf("@SpeName=", 0);
			if (snameIndex != -1) {
				final int eqIndex = str.indexOf("=", snameIndex) + 1;
				final int barIndex = str.indexOf("|", eqIndex);
				((TextEvent) event).key = str.substring(eqIndex, barIndex);
			}
		}

		else if (eventName.equals("NPCMOVE_EVENT")) {
			// @x, @y and @mID must each be followed by "|". The target tile is converted to screen
			// coordinates below.
			indexOf = str.indexOf("=", str.indexOf("@x=", 0));
			bar = str.indexOf("|", indexOf);
			final String x9 = str.substring(indexOf + 1, bar);
			final int tox = Integer.parseInt(x9);

			indexOf = str.indexOf("=", str.indexOf("@y=", 0));
			bar = str.indexOf("|", indexOf);
			final String y9 = str.substring(indexOf + 1, bar);
			final int toy = Integer.parseInt(y9);

			indexOf = str.indexOf("=", str.indexOf("@mID=", 0));
			bar = str.indexOf("|", indexOf);
			final String npcID = str.substring(indexOf + 1, bar);
			if (!npcID.trim().equals("")) {
				man = this.findObject(Integer.parseInt(npcID), 16);
			}

			// "T" sets the flag true. Any other value, including "F", leaves it false. @isF
			// follows the same rule and may end str.
			indexOf = str.indexOf("=", str.indexOf("@isT=", 0));
			bar = str.indexOf("|", indexOf);
			final String wideStr = str.substring(indexOf + 1, bar);
			boolean wide = false;
			if (wideStr.equals("T")) {
				wide = true;
			}
			else if (wideStr.equals("F")) {
				wide = false;
			}

			indexOf = str.indexOf("=", str.indexOf("@isF=", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String EndwideStr = str.substring(indexOf + 1, bar);
			boolean endwide = false;
			if (EndwideStr.equals("T")) {
				endwide = true;
			}
			else if (EndwideStr.equals("F")) {
				endwide = false;
			}

			// @Md is optional and defaults to 0. The flying flag comes only from the exact text
			// "@Isfly=true".
			int torder = 0;
			indexOf = str.indexOf("@Md=", 0);
			if (indexOf != -1) {
				indexOf = str.indexOf("=", indexOf);
				bar = str.indexOf("|", indexOf);
				if (bar == -1) {
					bar = str.length();
				}
				final String orderStr = str.substring(indexOf + 1, bar);
				torder = Integer.parseInt(orderStr);
			}
			indexOf = str.indexOf("@Isfly=true", 0);
			boolean isFly = false;
			if (indexOf != -1) {
				isFly = true;
			}

			// Comparing with true adds nothing; the flags pass through as they are.
			event = new WalkEvent(3, GameScreen.tileToX(tox), GameScreen.tileToY(toy), man, wide == true, endwide == true, torder, isFly
					== true);
		}
		else if (eventName.equals("STARTQUAKE_EVENT")) {
			event = new GameEvent(8);

		}
		else if (eventName.equals("FocusMoveEvent")) {
			// @x, @y and @speed must each be followed by "|". @isT may end str, and only "T" makes
			// the last argument true.
			indexOf = str.indexOf("=", str.indexOf("@x=", 0));
			bar = str.indexOf("|", indexOf);
			final String x9 = str.substring(indexOf + 1, bar);
			final int tox = Integer.parseInt(x9);

			indexOf = str.indexOf("=", str.indexOf("@y=", 0));
			bar = str.indexOf("|", indexOf);
			final String y9 = str.substring(indexOf + 1, bar);
			final int toy = Integer.parseInt(y9);

			indexOf = str.indexOf("=", str.indexOf("@speed=", 0));
			bar = str.indexOf("|", indexOf);
			final String speedstr = str.substring(indexOf + 1, bar);
			final int speed = Integer.parseInt(speedstr);

			indexOf = str.indexOf("=", str.indexOf("@isT=", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String wideStr = str.substring(indexOf + 1, bar);
			boolean isRe = false;
			if (wideStr.equals("T")) {
				isRe = true;
			}
			else if (wideStr.equals("F")) {
				isRe = false;
			}
			event = new Effect(6, 0, GameScreen.tileToX(tox), GameScreen.tileToY(toy), speed, isRe);

		}
		else if (eventName.equals("STOPQUAKE_EVENT")) {
			event = new GameEvent(9);

		}
		else if (eventName.equals("RECOVER_MONSTER_EVENT")) {
			// This branch and the ones after it share one pattern: the first key starting with
			// "@a" gives the value up to the next "|", or to the end when no "|" follows. Any
			// earlier key whose name begins with "@a" would be matched instead.
			indexOf = str.indexOf("=", str.indexOf("@a=", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a = str.substring(indexOf + 1, bar);
			final int attackID = Integer.parseInt(a);
			event = new Command(74, attackID);
		}

		else if (eventName.equals("REMOVE_MONSTER_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@a=", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a = str.substring(indexOf + 1, bar);
			final int attackID = Integer.parseInt(a);
			event = new Command(73, attackID);
		}

		else if (eventName.equals("RECOVER_MAP_ROLE_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@a=", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a = str.substring(indexOf + 1, bar);
			final int atk = Integer.parseInt(a);

			indexOf = str.indexOf("=", str.indexOf("@mapID=", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String mapid = str.substring(indexOf + 1, bar);
			final int mapid2 = Integer.parseInt(mapid);
			event = new Command(78, atk, mapid2);
		}

		else if (eventName.equals("RECOVER_ROLL_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@a=", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a = str.substring(indexOf + 1, bar);
			final int type = Integer.parseInt(a);
			event = new Command(71, type);
		}

		else if (eventName.equals("SET_FLY_EVENT")) {
			// "0" gives 0 and "1" gives 1. Any other text, including an empty value, gives 2.
			indexOf = str.indexOf("=", str.indexOf("@a=", 0));
			final String a = str.substring(indexOf + 1, str.length());
			int type;
			if (a.equals("0")) {
				type = 0;
			}
			else if (a.equals("1")) {
				type = 1;
			}
			else {
				type = 2;
			}
			event = new Command(72, type);
		}
		else if (eventName.equals("DEL_MAP_ROLE_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@a=", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a = str.substring(indexOf + 1, bar);
			final int atk = Integer.parseInt(a);

			indexOf = str.indexOf("=", str.indexOf("@mapID=", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String mapid = str.substring(indexOf + 1, bar);
			final int mapidParse = Integer.parseInt(mapid);
			event = new Command(77, atk, mapidParse);
		}

		else if (eventName.equals("DEL_ROLL_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@a=", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a = str.substring(indexOf + 1, bar);
			final int type = Integer.parseInt(a);
			event = new Command(70, type);
		}

		else if (eventName.equals("DEL_EVENT_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@a=", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a = str.substring(indexOf + 1, bar);
			final int id = Integer.parseInt(a);
			event = new Command(11, id);
		}

		else if (eventName.equals("MOTION_EVENT")) {
			// An empty @mID keeps the passed-in actor. The @motionID value may end str.
			indexOf = str.indexOf("=", str.indexOf("@mID", 0));
			final String mID = str.substring(indexOf + 1, str.indexOf("|", indexOf));
			Timeline man2 = man;
			if (!mID.trim().equals("")) {
				man2 = this.findObject(Integer.parseInt(mID), 16);
			}

			indexOf = str.indexOf("=", str.indexOf("@motionID", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String aID = str.substring(indexOf + 1, bar);
			final int actID = Integer.parseInt(aID);
			event = new Command(13, actID, man2);
		}

		else if (eventName.equals("MAN_TURN_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@mID", 0));
			final String mID = str.substring(indexOf + 1, str.indexOf("|", indexOf));
			Timeline man2 = man;
			if (!mID.trim().equals("")) {
				man2 = this.findObject(Integer.parseInt(mID), 16);
			}

			// up maps to 0, down to 2, left to -1 and right to 1. Unknown text keeps the default
			// -1, the same value as left.
			indexOf = str.indexOf("=", str.indexOf("@dir", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String aID = str.substring(indexOf + 1, bar);
			int actID = -1;
			if (aID.equals("up")) {
				actID = 0;
			}
			else if (aID.equals("down")) {
				actID = 2;
			}
			else if (aID.equals("left")) {
				actID = -1;
			}
			else if (aID.equals("right")) {
				actID = 1;
			}
			event = new Command(14, actID, man2);
		}

		else if (eventName.equals("DEL_BACKMAN_EVENT")) {
			// The value runs to the end of str. The branches up to SAVE_GAME_EVENT use the same
			// pattern, except SET_ANI_PLAY.
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			final String a = str.substring(indexOf + 1, str.length());
			final int a2 = Integer.parseInt(a);
			event = new Command(85, a2);
		}
		else if (eventName.equals("OPEN_MAPPOINT_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			final String a2 = str.substring(indexOf + 1, str.length());
			final int a = Integer.parseInt(a2);
			event = new Command(92, a);
		}
		else if (eventName.equals("SHOW_MONSTER_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			final String a2 = str.substring(indexOf + 1, str.length());
			final int a = Integer.parseInt(a2);
			event = new Command(93, a);
		}
		else if (eventName.equals("SAVE_GAME_EVENT")) {
			event = new GameEvent(91);
		}
		else if (eventName.equals("DEL_FOLLOW_NPC")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			final String a2 = str.substring(indexOf + 1, str.length());
			final int a = Integer.parseInt(a2);
			event = new Command(88, a);
		}
		else if (eventName.equals("SET_ANI_PLAY")) {
			// The fields are read in the order @ani, @actID, @x, @y, each found from the start of
			// str. Every field but @y must be followed by "|".
			indexOf = str.indexOf("=", str.indexOf("@ani", 0));
			final String path = str.substring(indexOf + 1, str.indexOf("|", indexOf));

			indexOf = str.indexOf("=", str.indexOf("@actID", 0));
			final String id = str.substring(indexOf + 1, str.indexOf("|", indexOf));

			indexOf = str.indexOf("=", str.indexOf("@x=", 0));
			final String x = str.substring(indexOf + 1, str.indexOf("|", indexOf));

			indexOf = str.indexOf("=", str.indexOf("@y=", 0));
			final String y = str.substring(indexOf + 1, str.length());
			event = new Command(89, path, Integer.parseInt(id), Integer.parseInt(x), Integer.parseInt(y));
		}
		else if (eventName.equals("ADD_FOLLOW_NPC")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			final String a2 = str.substring(indexOf + 1, str.length());
			final int a = Integer.parseInt(a2);
			event = new Command(87, a);
		}
		else if (eventName.equals("ADD_EXP_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			final String a2 = str.substring(indexOf + 1, str.length());
			final int a = Integer.parseInt(a2);
			event = new Command(86, a);
		}
		else if (eventName.equals("ADD_BACKMAN_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			final String a2 = str.substring(indexOf + 1, str.length());
			final int a = Integer.parseInt(a2);
			event = new Command(84, a);
		}
		else if (eventName.equals("MAN_WAITING_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@mID", 0));
			final String mID = str.substring(indexOf + 1, str.indexOf("|", indexOf));
			Timeline man3 = man;
			if (!mID.trim().equals("")) {
				man3 = this.findObject(Integer.parseInt(mID), 16);
			}

			indexOf = str.indexOf("=", str.indexOf("@frame", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String aID = str.substring(indexOf + 1, bar);
			final int actID = Integer.parseInt(aID);
			event = new Command(15, actID, man3);
		}
		else if (eventName.equals("AUTO_HINT_INGAME_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@str", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a = str.substring(indexOf + 1, bar);
			event = new TextEvent(16, a, null);
		}
		else if (eventName.equals("ADDHINT_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@str", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a = str.substring(indexOf + 1, bar);
			event = new TextEvent(123, a, null);
		}

		else if (eventName.equals("GOTO_ITEMSHOP_EVENT")) {
			event = new GameEvent(28);
		}
		else if (eventName.equals("GOTO_EQUIPSHOP_EVENT")) {
			event = new GameEvent(27);
		}
		else if (eventName.equals("GOTO_SCROLLSHOP_EVENT")) {
			event = new GameEvent(29);
		}
		else if (eventName.equals("STAGECHANGE_EVENT")) {
			// @stage may end str. @dir and @x must be followed by "|".
			indexOf = str.indexOf("=", str.indexOf("@stage", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String stage = str.substring(indexOf + 1, bar);
			indexOf = str.indexOf("=", str.indexOf("@dir", 0));
			final String dire = str.substring(indexOf + 1, str.indexOf("|", indexOf));
			// The direction defaults to 1 (right) for unknown text, unlike MAN_TURN_EVENT and
			// SET_MAN_POS_EVENT, which default to -1.
			int dir = 1;
			if (dire.equals("up")) {
				dir = 0;
			}
			else if (dire.equals("down")) {
				dir = 2;
			}
			else if (dire.equals("left")) {
				dir = -1;
			}
			else if (dire.equals("right")) {
				dir = 1;
			}

			indexOf = str.indexOf("=", str.indexOf("@x", 0));
			final String objx = str.substring(indexOf + 1, str.indexOf("|", indexOf));
			final int ox = Integer.parseInt(objx);

			indexOf = str.indexOf("=", str.indexOf("@y", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String objy = str.substring(indexOf + 1, bar);
			final int oy = Integer.parseInt(objy);

			event = new SceneArgs(4, Integer.parseInt(stage), dir, GameScreen.tileToX(ox), GameScreen.tileToY(oy));
		}

		else if (eventName.equals("MAGIC_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@mID", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String magId = str.substring(indexOf + 1, bar);
			event = new Command(18, Integer.parseInt(magId));
		}

		else if (eventName.equals("MAP_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@pID", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String mapId = str.substring(indexOf + 1, bar);
			event = new Command(19, Integer.parseInt(mapId));
		}

		else if (eventName.equals("GOTO_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String gotoStr = str.substring(indexOf + 1, bar);
			event = new Command(37, Integer.parseInt(gotoStr));
		}
		else if (eventName.equals("GOTO_NORMALFIGHT_EVENT")) {
			event = new GameEvent(105);
		}
		else if (eventName.equals("GOTO_FIGHT_EVENT")) {
			// The mere presence of "@needHint" sets the hint flag false, and "@noMie" sets visible
			// false.
			boolean isNeedHint = true;
			final int ini = str.indexOf("@needHint", 0);
			if (ini != -1) {
				isNeedHint = false;
			}
			boolean isMie = true;
			final int ini2 = str.indexOf("@noMie", 0);
			if (ini2 != -1) {
				isMie = false;
			}
			indexOf = str.indexOf("=", str.indexOf("@win", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String win = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@lose", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String lose = str.substring(indexOf + 1, bar);

			// Each "@mID" starts one enemy, which is read in the order @mID, @level, "|@magic=",
			// "|@attackID=". Each search begins after the previous value, and the next enemy is
			// searched after the attackID value. For example,
			// "@mID=4|@level=6|@magic=3&7|@attackID=" gives an enemy with id 4, level 6, magics
			// {3,7} and attack id -1.
			indexOf = str.indexOf("@mID", 0);
			boolean teach = true;
			final Vector monsters = new Vector();
			while (indexOf != -1) {
				indexOf = str.indexOf("=", indexOf);
				bar = str.indexOf("|", indexOf);
				if (bar == -1) {
					bar = str.length();
				}
				final String mid = str.substring(indexOf + 1, bar);

				indexOf = str.indexOf("=", str.indexOf("@level", bar));
				bar = str.indexOf("|", indexOf);
				if (bar == -1) {
					bar = str.length();
				}
				final String level = str.substring(indexOf + 1, bar);

				// "@teach=true" anywhere in str turns teach off for the whole event, not only for
				// the current enemy.
				final int notWin = str.indexOf("@teach=true");
				if (notWin != -1) {
					teach = false;
				}

				indexOf = str.indexOf("=", str.indexOf("|@magic=", bar));
				bar = str.indexOf("|", indexOf);
				if (bar == -1) {
					bar = str.length();
				}
				final String att = str.substring(indexOf + 1, bar);
				int[] magics = null;
				// Magics are separated by "&". "3&7" gives {3,7}, an empty value gives null, and
				// any non-numeric piece makes parseInt throw.
				if (att != null && !att.equals("")) {
					int amstartIndex = 0;
					int amindexOf = 0;
					final Vector magic = new Vector();

					amindexOf = att.indexOf("&", amstartIndex);
					while (amindexOf != -1) {
						final String magString = att.substring(amstartIndex, amindexOf);
						magic.addElement(magString);
						amstartIndex = amindexOf;
						amstartIndex++;
						amindexOf = att.indexOf("&", amstartIndex);
					}
					magic.addElement(att.substring(amstartIndex, att.length()));

					magics = new int[magic.size()];
					for (int lc = magics.length, amlc1 = 0; amlc1 < lc; ++amlc1) {
						magics[amlc1] = Integer.parseInt((String) magic.elementAt(amlc1));
					}
				}

				int atid = -1;
				indexOf = str.indexOf("=", str.indexOf("|@attackID=", bar));
				bar = str.indexOf("|", indexOf);
				if (bar == -1) {
					bar = str.length();
				}
				final String str2 = str.substring(indexOf + 1, bar);
				if (str2 != null && !str2.equals("")) {
					atid = Integer.parseInt(str2);
				}

				final int lvl = Integer.parseInt(level);

				final BattleUnit data = this.game.createBattleUnit(Integer.parseInt(mid), lvl, magics, atid);
				monsters.addElement(data);

				indexOf = str.indexOf("@mID", bar);
			}
			// Each enemy is built by createBattleUnit before the command is created. The win and
			// lose values must be integers.
			event = new Command(38, monsters, Integer.parseInt(win), Integer.parseInt(lose), isNeedHint, teach);
			((Command) event).visible = isMie;
		}

		else if (eventName.equals("IS_HAVE_ENOUGH_SW")) {
			// The IS_HAVE_* conditions read @a, @yes and @no, each found from the start of str.
			// Each passes the two branch ids to a Command along with its value.
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@yes", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String yesStr = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@no", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String noStr = str.substring(indexOf + 1, bar);
			event = new Command(53, Integer.parseInt(a2), Integer.parseInt(yesStr), Integer.parseInt(noStr));
		}

		else if (eventName.equals("IS_HAVE_LEVEL_MONSTER")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@yes", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String yesStr = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@no", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String noStr = str.substring(indexOf + 1, bar);
			event = new Command(46, Integer.parseInt(a2), Integer.parseInt(yesStr), Integer.parseInt(noStr));
		}

		else if (eventName.equals("IS_HAVE_ENOUGH_MONEY")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@yes", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String yesStr = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@no", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String noStr = str.substring(indexOf + 1, bar);
			event = new Command(47, Integer.parseInt(a2), Integer.parseInt(yesStr), Integer.parseInt(noStr));
		}

		else if (eventName.equals("SEND_SMS_EVENT")) {
			// @price defaults to nothing; it must be present, because its value is parsed as an
			// integer. The @hints text is passed on as it is.
			indexOf = str.indexOf("=", str.indexOf("@yes", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String yes = str.substring(indexOf + 1, bar);
			indexOf = str.indexOf("=", str.indexOf("@no", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String noo = str.substring(indexOf + 1, bar);
			indexOf = str.indexOf("@price=", 0);
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			String price = str.substring(str.indexOf("=", indexOf) + 1, bar);
			final int priceValue = Integer.parseInt(price);

			indexOf = str.indexOf("@hints=", 0);
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			String hintst = str.substring(str.indexOf("=", indexOf) + 1, bar);

			event = new Command(35, 0, Integer.parseInt(yes), Integer.parseInt(noo), priceValue, hintst);
		}

		else if (eventName.equals("ADD_LEVEL")) {
			event = new GameEvent(119);
		}

		else if (eventName.equals("IS_ALLLEVEL_FINE")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@yes", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String yesStr = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@no", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String noStr = str.substring(indexOf + 1, bar);
			event = new Command(75, Integer.parseInt(a2), Integer.parseInt(yesStr), Integer.parseInt(noStr));
		}

		else if (eventName.equals("ADD_SW_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a = str.substring(indexOf + 1, bar);
			event = new Command(82, Integer.parseInt(a));
		}

		else if (eventName.equals("ADD_CHENGHAO")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a = str.substring(indexOf + 1, bar);
			event = new Command(121, Integer.parseInt(a));
		}

		else if (eventName.equals("ADD_ACHIEV")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a = str.substring(indexOf + 1, bar);
			event = new Command(127, Integer.parseInt(a));
		}

		else if (eventName.equals("ZHANG_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@str=", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String pathStr = str.substring(indexOf + 1, bar);
			event = new Command(122, pathStr);
		}

		else if (eventName.equals("CG_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@path=", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String pathStr = str.substring(indexOf + 1, bar);
			event = new Command(111, pathStr);
		}

		else if (eventName.equals("SHOWWORD")) {
			// @canshu is read from eventStr, starting at the "=" after @eid, up to the next "|".
			// It must hold at least ten comma-separated integers. Values after the tenth are
			// ignored, and fewer than ten make the last substring fail.
			final String w = eventStr.substring(eventStr.indexOf("=", eventStr.indexOf("@canshu=", indexOf))
					+ 1, eventStr.indexOf("|", eventStr.indexOf("=", eventStr.indexOf("@canshu=", indexOf)))
					);
			int b = 0;
			int a2 = 0;
			final int[] values = new int[10];
			for (int i2 = 0; i2 < values.length; ++i2) {
				b = w.indexOf(",", a2);
				if (b == -1) {
					b = w.length();
				}
				final String part = w.substring(a2, b);
				values[i2] = Integer.parseInt(part);
				a2 = b + 1;
			}

			indexOf = str.indexOf("=", str.indexOf("@str=", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String tun = str.substring(indexOf + 1, bar);
			event = new Command(113, tun, values);
		}

		else if (eventName.equals("LIFHT_EVENT")) {
			// @count defaults to 200 and @color to 0, and both must end with "|". "@close=T" makes
			// the first value 0; otherwise it is 1.
			int pos = 200;
			int pos2 = str.indexOf("@count=", 0);
			if (pos2 != -1) {
				pos2 = str.indexOf("=", pos2);
				pos = Integer.parseInt(str.substring(pos2 + 1, str.indexOf("|", pos2)));
			}
			pos2 = str.indexOf("@color=", 0);
			int pos3 = 0;
			if (pos2 != -1) {
				pos2 = str.indexOf("=", pos2);
				pos3 = Integer.parseInt(str.substring(pos2 + 1, str.indexOf("|", pos2)));
			}
			pos2 = str.indexOf("@close=T", 0);
			boolean isDe = true;
			if (pos2 != -1) {
				isDe = false;
			}
			final int isdeinit = isDe ? 1 : 0;
			event = new Command(131, isdeinit, pos, pos3);

		}

		else if (eventName.equals("DO_WORD")) {
			// @path is optional, is searched after the @str value, and runs to the end of str.
			String path = "";
			indexOf = str.indexOf("=", str.indexOf("@str=", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String pathStr = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("@path=", indexOf);
			if (indexOf != -1) {
				final int endwordpath = str.length();
				path = str.substring(str.indexOf("=", indexOf) + 1, endwordpath);
			}
			event = new Command(126, pathStr, path);

		}

		else if (eventName.equals("DOFOCUS")) {

			// The @canshu list runs to the end of eventStr and must hold at least four
			// comma-separated integers. Only the first four are read.
			final String w = eventStr.substring(eventStr.indexOf("=", eventStr.indexOf("@canshu=", indexOf)) + 1, eventStr.length());
			int b = 0;
			int a2 = 0;
			final int[] values = new int[4];
			for (int i2 = 0; i2 < values.length; ++i2) {
				b = w.indexOf(",", a2);
				if (b == -1) {
					b = w.length();
				}
				final String part = w.substring(a2, b);
				values[i2] = Integer.parseInt(part);
				a2 = b + 1;
			}

			indexOf = str.indexOf("=", str.indexOf("@str=", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String tun = str.substring(indexOf + 1, bar);
			event = new Command(128, tun, values);

		}

		else if (eventName.equals("DO_OPEN_CLOSE")) {
			// @control must be followed by "|", and @open runs to the end of eventStr. Both values
			// must be integers.
			indexOf = eventStr.indexOf("=", eventStr.indexOf("@control=", indexOf));
			bar = eventStr.indexOf("|", indexOf);
			final String pathStr = eventStr.substring(indexOf + 1, bar);
			final int did = Integer.parseInt(pathStr);

			indexOf = eventStr.indexOf("=", eventStr.indexOf("@open=", indexOf));
			final String pathStr2 = eventStr.substring(indexOf + 1, eventStr.length());
			final int urlTu = Integer.parseInt(pathStr2);
			event = new Command(129, did, urlTu);

		}

		else if (eventName.equals("DO_TASK_ATT")) {
			// The offset 5 skips "@mID=", and that value must end at "|".
			indexOf = eventStr.indexOf("@mID=", indexOf);
			bar = eventStr.indexOf("|", indexOf);
			final String exit = eventStr.substring(indexOf + 5, bar);
			final int id = Integer.parseInt(exit);
			Timeline ttman = null;

			// @t is optional and ends at "|@". Type 0 looks the id up among actors, and any other
			// type looks it up among areas (type 50).
			indexOf = str.indexOf("@t", 0);
			int type = 0;
			if (indexOf != -1) {
				indexOf = str.indexOf("=", indexOf);
				final String type2 = str.substring(indexOf + 1, str.indexOf("|@", indexOf));
				type = Integer.parseInt(type2);
			}
			if (type == 0) {
				ttman = this.findObject(id, 16);
			}
			else {
				ttman = this.findObject(id, 50);
			}

			// The @canshu list runs to the end of eventStr and must hold at least four integers.
			// The command carries an empty string, the four values and the target found above.
			final String w2 = eventStr.substring(eventStr.indexOf("=", eventStr.indexOf("@canshu=", indexOf))
					+ 1, eventStr.length()
					);
			int a3 = 0;
			int b2 = 0;
			final int[] values2 = new int[4];
	        for (int j = 0; j < values2.length; ++j) {
	            final int d3 = w2.indexOf(",", a3);
	            if (d3 == -1) {
	                b2 = w2.length();
	            }
	            else {
	                b2 = d3;
	            }
	            final String part2 = w2.substring(a3, b2);
	            values2[j] = Integer.parseInt(part2);
	            a3 = b2 + 1;
	        }

	        event = new Command(125, "", values2, ttman);

		}
		
		else if(eventName.equals("PLAYGAME_EVENT")) {
            // The offset 8 skips "@playId=". @yesId must end at "|", and "@NoId=", searched after
            // it, runs to the end.
            indexOf = eventStr.indexOf("@playId=", indexOf);
            bar = eventStr.indexOf("|", indexOf);
            final String exit2 = eventStr.substring(indexOf + 8, bar);
            final int playID = Integer.parseInt(exit2);
            final int yesStri = str.indexOf("=", str.indexOf("@yesId", 0));
            bar = str.indexOf("|", yesStri);
            final String yesId = str.substring(yesStri + 1, bar);
            final int yesl = Integer.parseInt(yesId);
            final int noStr = str.indexOf("=", str.indexOf("@NoId=", yesStri));
            final String NoId = str.substring(noStr + 1, str.length());
            final int Nol = Integer.parseInt(NoId);
            event = new Command(124, playID, yesl, Nol);
        }
		
		else if (eventName.equals("IS_HAVE_ENOUGH_MONSTER_COUNT")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@yes", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String yesStr = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@no", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String noStr = str.substring(indexOf + 1, bar);
			event = new Command(57, Integer.parseInt(a2), Integer.parseInt(yesStr), Integer.parseInt(noStr));
		}

		else if (eventName.equals("DEL_DIF_ITEM")) {
			// @a holds "id&amount" pairs separated by commas. "5&2,9&1" gives item ids {5,9} and
			// counts {2,1}. Each pair must contain "&", or substring fails.
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);
			int indexE = 0;
			int indexSpl = 0;
			final Vector items = new Vector();
			indexE = a2.indexOf(",", indexE);
			while (indexE != -1) {
				final String item = a2.substring(indexSpl, indexE);

				indexSpl = 0;
				indexSpl = item.indexOf("&", indexSpl);
				final String idTs = item.substring(0, indexSpl);
				final int id = Integer.parseInt(idTs);
				final String amountTs = item.substring(indexSpl + 1, item.length());
				final int amount = Integer.parseInt(amountTs);
				indexSpl = 0;
				final int[] itemMap = new int[2];
				itemMap[0] = id;
				itemMap[1] = amount;
				items.addElement(itemMap);
				indexSpl = indexE;
				indexSpl++;
				indexE = a2.indexOf(",", indexSpl);
			}

			// The text after the last comma, or the whole list when it has no comma, is the final
			// pair. It is handled outside the loop so that a single pair also works.
			indexE = a2.length();
			final String item2 = a2.substring(indexSpl, indexE);

			indexSpl = 0;
			indexSpl = item2.indexOf("&", indexSpl);
			final String idTs2 = item2.substring(0, indexSpl);
			final int id2 = Integer.parseInt(idTs2);
			final String amountTs2 = item2.substring(indexSpl + 1, item2.length());
			final int amount2 = Integer.parseInt(amountTs2);
			indexSpl = 0;
			final int[] itemMap2 = new int[2];
			itemMap2[0] = id2;
			itemMap2[1] = amount2;
			items.addElement(itemMap2);

			final int size3 = items.size();
			final int[] itemId = new int[size3];
			final int[] itemCount = new int[size3];
			for (int i3 = 0; i3 < size3; ++i3) {
				final int[] im = (int[]) items.elementAt(i3);
				itemId[i3] = im[0];
				itemCount[i3] = im[1];
			}
			// The two trailing zeros fill the positions where IS_HAVE_DIF_ITEM passes its yes and
			// no ids.
			event = new Command(80, itemId, itemCount, 0, 0);
		}
		else if (eventName.equals("IS_HAVE_DIF_ITEM")) {
			// Reads the same "id&amount,..." list as DEL_DIF_ITEM, plus @yes and @no ids.
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@yes", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String yesStr = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@no", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String noStr = str.substring(indexOf + 1, bar);
			int indexE = 0;
			int indexSpl = 0;
			final Vector items = new Vector();
			indexE = a2.indexOf(",", indexE);
			while (indexE != -1) {
				final String item = a2.substring(indexSpl, indexE);

				indexSpl = 0;
				indexSpl = item.indexOf("&", indexSpl);
				final String idTs = item.substring(0, indexSpl);
				final int id = Integer.parseInt(idTs);
				final String amountTs = item.substring(indexSpl + 1, item.length());
				final int amount = Integer.parseInt(amountTs);
				indexSpl = 0;
				final int[] itemMap = new int[2];
				itemMap[0] = id;
				itemMap[1] = amount;
				items.addElement(itemMap);
				indexSpl = indexE;
				indexSpl++;
				indexE = a2.indexOf(",", indexSpl);
			}
			indexE = a2.length();
			final String item = a2.substring(indexSpl, indexE);
			indexSpl = 0;
			indexSpl = item.indexOf("&", indexSpl);
			final String idTs = item.substring(0, indexSpl);
			final int id2 = Integer.parseInt(idTs);
			final String amountTs = item.substring(indexSpl + 1, item.length());
			final int amount2 = Integer.parseInt(amountTs);
			indexSpl = 0;
			final int[] itemMap2 = new int[2];
			itemMap2[0] = id2;
			itemMap2[1] = amount2;
			items.addElement(itemMap2);

			final int size3 = items.size();
			final int[] itemId = new int[size3];
			final int[] itemCount = new int[size3];
			for (int i3 = 0; i3 < size3; ++i3) {
				final int[] im = (int[]) items.elementAt(i3);
				itemId[i3] = im[0];
				itemCount[i3] = im[1];
			}
			event = new Command(79, itemId, itemCount, Integer.parseInt(yesStr), Integer.parseInt(noStr));
		}
		else if (eventName.equals("IS_HAVE_COUNT_ITEM")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);

			// @count must be followed by "|", while @a, @yes and @no may end str.
			indexOf = str.indexOf("=", str.indexOf("@count", 0));
			bar = str.indexOf("|", indexOf);
			final String a3 = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@yes", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String yesStr = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@no", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String noStr = str.substring(indexOf + 1, bar);
			event = new Command(76, Integer.parseInt(a2), Integer.parseInt(a3), Integer.parseInt(yesStr), Integer.parseInt(noStr));
		}
		else if (eventName.equals("IS_HAVE_ITEM")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@yes", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String yesStr = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@no", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String noStr = str.substring(indexOf + 1, bar);
			event = new Command(54, Integer.parseInt(a2), Integer.parseInt(yesStr), Integer.parseInt(noStr));
		}
		else if (eventName.equals("IS_HAVE_MONSTER")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@yes", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String yesStr = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@no", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String noStr = str.substring(indexOf + 1, bar);
			event = new Command(42, Integer.parseInt(a2), Integer.parseInt(yesStr), Integer.parseInt(noStr));
		}
		else if (eventName.equals("LOSE_ITEM")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);
			event = new Command(55, Integer.parseInt(a2));
		}
		else if (eventName.equals("LOSE_MONSTER")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);
			event = new Command(43, Integer.parseInt(a2));
		}
		else if (eventName.equals("REINIT_SENCE_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);
			event = new Command(41, Integer.parseInt(a2));
		}
		else if (eventName.equals("END_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);
			event = new Command(98, Integer.parseInt(a2));
		}
		else if (eventName.equals("ALL_ALIVE_EVENT")) {
			event = new GameEvent(40);
		}
		else if (eventName.equals("FINISH_TASK_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);
			event = new Command(44, Integer.parseInt(a2));
		}

		else if (eventName.equals("LOSE_MONEY")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);
			event = new Command(48, Integer.parseInt(a2));
		}

		else if (eventName.equals("DEL_ALL_MONSTER_EVENT")) {
			event = new GameEvent(49);
		}

		else if (eventName.equals("GAME_START")) {
			event = new GameEvent(51);
		}

		else if (eventName.equals("DEL_TASK_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);
			event = new Command(45, Integer.parseInt(a2));
		}

		else if (eventName.equals("GOTO_STATE_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);
			event = new Command(39, Integer.parseInt(a2));
		}

		else if (eventName.equals("GET_MONEY_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@money", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);
			event = new Command(31, Integer.parseInt(a2));
		}
		else if (eventName.equals("GET_MONSTER_EVENT")) {
			// @level is found from the start of str. "|@magic=" is then searched after the @mID
			// value, and "|@attackID=" after the magic value. An empty magic list gives null, and
			// an empty attack id gives -1.
			indexOf = str.indexOf("=", str.indexOf("@level", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);

			indexOf = str.indexOf("=", str.indexOf("@mID", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String mid = str.substring(indexOf + 1, bar);
			final int id = Integer.parseInt(mid);

			indexOf = str.indexOf("=", str.indexOf("|@magic=", bar));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String att = str.substring(indexOf + 1, bar);
			int[] magics = null;
			if (att != null && !att.equals("")) {
				int amstartIndex = 0;
				int amindexOf = 0;
				final Vector magic = new Vector();

				amindexOf = att.indexOf("&", amstartIndex);
				while (amindexOf != -1) {
					final String magString = att.substring(amstartIndex, amindexOf);
					magic.addElement(magString);
					amstartIndex = amindexOf;
					amstartIndex++;
					amindexOf = att.indexOf("&", amstartIndex);
				}
				magic.addElement(att.substring(amstartIndex, att.length()));

				magics = new int[magic.size()];
				for (int lc = magics.length, amlc1 = 0; amlc1 < lc; ++amlc1) {
					magics[amlc1] = Integer.parseInt((String) magic.elementAt(amlc1));
				}
			}

			int atid = -1;
			indexOf = str.indexOf("=", str.indexOf("|@attackID=", bar));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String str2 = str.substring(indexOf + 1, bar);
			if (str2 != null && !str2.equals("")) {
				atid = Integer.parseInt(str2);
			}

			final int lvl = Integer.parseInt(a2);

			final BattleUnit data = this.game.createBattleUnit(id, lvl, magics, atid);

			event = new Command(36, data);
		}

		else if (eventName.equals("GET_ITEM_EVENT")) {

			// With @type, the item id comes from Equipment.rollStatValue using @type, @level and
			// the shared random source, and the count stays 0. Otherwise @itemID is used, with an
			// optional @count= that runs to the end.
			indexOf = str.indexOf("@type", 0);
			String itemID = "";
			String count = "0";
			if (indexOf != -1) {
				indexOf = str.indexOf("=", indexOf);
				bar = str.indexOf("|", indexOf);
				if (bar == -1) {
					bar = str.length();
				}
				final int type = Integer.parseInt(str.substring(indexOf + 1, bar));

				indexOf = str.indexOf("=", str.indexOf("@level=", 0));
				bar = str.indexOf("|", indexOf);
				if (bar == -1) {
					bar = str.length();
				}
				final int level = Integer.parseInt(str.substring(indexOf + 1, bar));

				itemID = "" + Equipment.rollStatValue(type, level, GameScreen.random, this.game);
			}
			else {
				indexOf = str.indexOf("=", str.indexOf("@itemID", 0));
				bar = str.indexOf("|", indexOf);
				if (bar == -1) {
					bar = str.length();
				}
				itemID = str.substring(indexOf + 1, bar);
				// For example, "|@itemID=12|@count=3" gives item 12 with count 3. The @count
				// search starts at the "=" of @itemID.
				final int countIndex = str.indexOf("@count=", indexOf);
				if (countIndex != -1) {
					count = str.substring(countIndex + 7, str.length());
				}
			}

			final int itid = Integer.parseInt(itemID);
			final int counts = Integer.parseInt(count);
			event = new Command(20, itid, counts);
		}

		else if (eventName.equals("GET_TASK_EVENT")) {
			// Tips are shown unless the exact text "@isshowtip=false" appears.
			indexOf = str.indexOf("@isshowtip=false");
			boolean isTrue = true;
			if (indexOf != -1) {
				isTrue = false;
			}
			indexOf = str.indexOf("=", str.indexOf("@taskID", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String taskID = str.substring(indexOf + 1, bar);
			final int id = Integer.parseInt(taskID);
			event = new Command(21, id, isTrue);
		}

		else if (eventName.equals("SET_TASK_TIP")) {
			// The offset 5 skips "@str=". The tip runs to the end of str and may contain "|".
			final int start = str.indexOf("@str=") + 5;
			final int end = str.length();
			final String tip = str.substring(start, end);
			event = new Command(116, tip);
		}
		else if (eventName.equals("SET_MAN_POS_EVENT")) {
			// The actor comes from @mID. @x and @y must be followed by "|", and the tile position
			// is converted to screen coordinates below.
			indexOf = str.indexOf("=", str.indexOf("@mID", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String mID = str.substring(indexOf + 1, bar);
			final Timeline tman3 = this.findObject(Integer.parseInt(mID), 16);

			indexOf = str.indexOf("=", str.indexOf("@x", 0));
			bar = str.indexOf("|", indexOf);
			final String x = str.substring(indexOf + 1, bar);
			final int ox = Integer.parseInt(x);

			indexOf = str.indexOf("=", str.indexOf("@y", 0));
			bar = str.indexOf("|", indexOf);
			final String y = str.substring(indexOf + 1, bar);
			final int oy = Integer.parseInt(y);

			indexOf = str.indexOf("=", str.indexOf("@dir", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String dire = str.substring(indexOf + 1, bar);
			// The direction defaults to -1, the same value as left, when @dir holds unknown text.
			int dir = -1;
			if (dire.equals("up")) {
				dir = 0;
			}
			else if (dire.equals("down")) {
				dir = 2;
			}
			else if (dire.equals("left")) {
				dir = -1;
			}
			else if (dire.equals("right")) {
				dir = 1;
			}
			event = new Command(22, dir, GameScreen.tileToX(ox), GameScreen.tileToY(oy), tman3);
		}
		else if (eventName.equals("MAP_GOTO_EVENT")) {
			event = new GameEvent(24);
		}
		else if (eventName.equals("LOST_ITEM_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@itemID", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String itemID = str.substring(indexOf + 1, bar);
			final int itid = Integer.parseInt(itemID);
			event = new Command(25, itid);
		}
		else if (eventName.equals("LOST_ITEM_ALL_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@itemID", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String itemID = str.substring(indexOf + 1, bar);
			final int itid = Integer.parseInt(itemID);
			event = new Command(30, itid);
		}
		else if (eventName.equals("ALL_FINISH_TASK_EVENT")) {
			indexOf = str.indexOf("=", str.indexOf("@a", 0));
			bar = str.indexOf("|", indexOf);
			if (bar == -1) {
				bar = str.length();
			}
			final String a2 = str.substring(indexOf + 1, bar);
			event = new Command(26, Integer.parseInt(a2));
		}
		else if (eventName.equals("LIFE_COME_EVENT")) {
			event = new GameEvent(32);
		}
		else if (eventName.equals("GAME_WIN_EVENT")) {
			event = new GameEvent(33);
		}
		else if (eventName.equals("REGAME_INIT_DATA")) {
			event = new GameEvent(58);
		}
		else if (eventName.equals("GAME_OVER_EVENT")) {
			event = new GameEvent(34);
		}
		else if (eventName.equals("SETCURPLACE")) {
			// The offset 7 skips "@value=", and the value runs to the end of str.
			final String Place = str.substring(str.indexOf("@value=") + 7, str.length());
			final int m = Integer.parseInt(Place);
			event = new Command(114, m);
		}
		else if (eventName.equals("SEL_EVENT")) {
			// @mid, the optional @endno and the optional @t values each end at "|@". Type 0 looks
			// up an actor and any other type looks up an area.
			indexOf = str.indexOf("=", str.indexOf("@mid", 0));
			bar = str.indexOf("|@", indexOf);
			final String mid = str.substring(indexOf + 1, bar);
			final int id = Integer.parseInt(mid);
			final int noWin = str.indexOf("@endno", 0);
			int norealID = 0;
			if (noWin != -1) {
				indexOf = str.indexOf("=", noWin);
				bar = str.indexOf("|@", indexOf);
				final String exit2 = str.substring(indexOf + 1, bar);
				norealID = Integer.parseInt(exit2);
			}
			indexOf = str.indexOf("@t", 0);
			int type = 0;
			if (indexOf != -1) {
				indexOf = str.indexOf("=", indexOf);
				bar = str.indexOf("|@", indexOf);
				final String type2 = str.substring(indexOf + 1, bar);
				type = Integer.parseInt(type2);
			}
			Timeline caster = null;
			if (type == 0) {
				caster = this.findObject(id, 16);
			}
			else {
				caster = this.findObject(id, 50);
			}

			// @hint must be followed by "|".
			indexOf = str.indexOf("=", str.indexOf("@hint", 0));
			bar = str.indexOf("|", indexOf);
			final String hint = str.substring(indexOf + 1, bar);
			// Every "@sel" value, up to "|@" or to the end, becomes a choice, kept in file order.
			indexOf = str.indexOf("@sel", 0);
			final Vector sel = new Vector();
			while (indexOf != -1) {
				indexOf = str.indexOf("=", indexOf);
				bar = str.indexOf("|@", indexOf);
				if (bar == -1) {
					bar = str.length();
				}
				final String item = str.substring(indexOf + 1, bar);
				sel.addElement(item);
				indexOf = str.indexOf("@sel", indexOf);
			}
			final String[] s = new String[sel.size()];
			sel.copyInto(s);
			// Every "@ans" value becomes an integer id, in the same order as the choices. For
			// example, "@sel=Yes|@sel=No|@ans=3|@ans=4" gives choices {"Yes","No"} and ids {3,4}.
			indexOf = str.indexOf("@ans", 0);
			final Vector ans = new Vector();
			while (indexOf != -1) {
				indexOf = str.indexOf("=", indexOf);
				bar = str.indexOf("|@", indexOf);
				if (bar == -1) {
					bar = str.length();
				}
				final String item = str.substring(indexOf + 1, bar);
				ans.addElement(item);
				indexOf = str.indexOf("@ans", indexOf);
			}
			final int[] yesIds = new int[ans.size()];

			final int lcccc = ans.size();
			for (int ii = 0; ii < lcccc; ++ii) {
				yesIds[ii] = Integer.parseInt((String) ans.elementAt(ii));
			}
			event = new MessageEvent(12, hint, s, caster, yesIds, norealID);
		}
		// null means the name matched no known event.
		return event;
	}

	/**
	 * Appends one group, a new Vector, to byTime. Pass either a single event with a null array, or
	 * null with an array; the array's events are then copied in order. If r is non-null and events
	 * is non-null, only the array is used.
	 */
	private static void addEventGroup(GameEvent r, final GameEvent[] events, final Vector byTime) {
		final Vector array = new Vector();

		if (r != null && events == null) {
			array.addElement(r);
		}
		else {
			for (int l1 = 0, l2 = events.length; l1 < l2; ++l1) {
				r = events[l1];
				array.addElement(r);
			}
		}

		byTime.addElement(array);
	}

	private void parseEventSequence(final String eventScript, final Vector rt, final Timeline man) {
		int startIndex = 0;
		startIndex = eventScript.indexOf("@eid", startIndex);
		final Vector tempEvents = new Vector();
		GameEvent r = null;
		int start = 0;
		// Each piece runs from one "@eid" to just before the next, and the last piece runs to the
		// end of the line.
		while (startIndex != -1) {
			start = eventScript.indexOf("@eid", startIndex + 1);
			r = this.parseEvent(eventScript.substring(startIndex, start != -1 ? start : eventScript.length()), man);
			if (r != null) {
				tempEvents.addElement(r);
			}
			if (start != -1) {
				startIndex = start;
			}
			else {
				break;
			}
		}
		final int size = tempEvents.size();
		boolean isSpecialEffect = false;
		// Codes 4 and 41 match the first arguments used when building STAGECHANGE_EVENT and
		// REINIT_SENCE_EVENT.
		for (int i = 0; i < size; ++i) {
			r = (GameEvent) tempEvents.elementAt(i);
			if (r.code == 4 || r.code == 41) {
				isSpecialEffect = true;
			}
		}

		// When such an event is present, a group holding one code-62 command, the code
		// EFFECT_EVENT uses, is added before the line's own group. Its value comes from
		// GfxUtil.randomInt with the shared random source and 4.
		if (isSpecialEffect) {
			addEventGroup(new Command(62, GfxUtil.randomInt(GameScreen.random, 4)), null, rt);
		}

		// A single event is added directly. Several events are first copied into an array so that
		// they stay in one group in their order.
		if (size == 1) {
			addEventGroup((GameEvent) tempEvents.elementAt(0), null, rt);
		}
		else if (size > 1) {
			final GameEvent[] byTime = new GameEvent[size];
			tempEvents.copyInto(byTime);
			addEventGroup(null, byTime, rt);
		}
	}

	private static Span parseMagicEntry(final String entry) {
		int startIndex = 0;
		int endIndex = 0;
		final Span data = new Span();
		// The life value is the text before the first "&", and the rate is the text between that
		// "&" and the first "#".
		endIndex = entry.indexOf("&", startIndex);
		final String life = entry.substring(0, endIndex);
		final int maxLife = Integer.parseInt(life);
		startIndex = endIndex;
		startIndex++;
		endIndex = entry.indexOf("#", startIndex);
		final String rate = entry.substring(startIndex, endIndex);
		final int rR = Integer.parseInt(rate);
		startIndex = endIndex;
		// "@magic=" is searched after the first "#". Its list runs to the next "#", which must
		// exist.
		endIndex = entry.indexOf("=", entry.indexOf("@magic=", startIndex));
		startIndex = entry.indexOf("#", endIndex);
		final String att = entry.substring(endIndex + 1, startIndex);
		int[] magics = null;
		// Magics are separated by "&". An empty list leaves values null.
		if (att != null && !att.equals("")) {
			int amstartIndex = 0;
			int amindexOf = 0;
			final Vector magic = new Vector();

			amindexOf = att.indexOf("&", amstartIndex);
			while (amindexOf != -1) {
				final String magString = att.substring(amstartIndex, amindexOf);
				magic.addElement(magString);
				amstartIndex = amindexOf;
				amstartIndex++;
				amindexOf = att.indexOf("&", amstartIndex);
			}
			magic.addElement(att.substring(amstartIndex, att.length()));

			magics = new int[magic.size()];
			for (int lc = magics.length, amlc1 = 0; amlc1 < lc; ++amlc1) {
				magics[amlc1] = Integer.parseInt((String) magic.elementAt(amlc1));
			}
		}

		// The id is taken after the first "=" past that second "#" and runs to the end. An empty
		// id gives -1.
		final String temid = entry.substring(entry.indexOf("=", startIndex + 1) + 1, entry.length());
		int xID = -1;

		if (temid != null && !temid.equals("")) {
			xID = Integer.parseInt(temid);
		}
		// The fields are stored as follows: life goes to length, magics to values, the id to
		// count, and the rate to start.
		data.length = maxLife;
		data.values = magics;
		data.count = xID;
		data.start = rR;
		return data;
	}

	/**
	 * Builds one box from its block. If the box id is already recorded in openedBoxes, the box is
	 * not created. Every key below is required and must end with "\r\n".
	 */
	private void parseBox(final String boxScript) {
		int iIndex = boxScript.indexOf("=", boxScript.indexOf("@boxID", 0));
		final String boxID = boxScript.substring(iIndex + 1, boxScript.indexOf("\r\n", iIndex));
		final int myID = Integer.parseInt(boxID);
		// For box 4 the marker is "*4&".
		String tempGetStrab = "*" + myID + "&";
		if (this.game.openedBoxes.indexOf(tempGetStrab) != -1) {
			return;
		}

		// @item holds "id&count" pairs. A pair is read only when a comma follows it, so "3&1,7&2,"
		// gives two items, and any text after the last comma is not parsed.
		iIndex = boxScript.indexOf("=", boxScript.indexOf("@item", 0));
		final String sbiis = boxScript.substring(iIndex + 1, boxScript.indexOf("\r\n", iIndex));
		final Vector an = new Vector();
		int a1 = 0;
		final String b = ",";
		int i1 = sbiis.indexOf(b, a1);
		while (i1 != -1) {
			final String sbiissb = sbiis.substring(a1, i1);
			final int[] bb = new int[2];
			iIndex = sbiissb.indexOf("&", 0);
			String sbiis2 = sbiissb.substring(0, iIndex);
			bb[0] = Integer.parseInt(sbiis2);

			sbiis2 = sbiissb.substring(iIndex + 1, sbiissb.length());
			bb[1] = Integer.parseInt(sbiis2);

			an.addElement(bb);
			i1++;
			a1 = i1;
			i1 = sbiis.indexOf(b, i1);
		}

		// copyInto puts the parsed int[2] pairs into the rows of the new array, in list order.
		final int[][] a2 = new int[an.size()][2];
		an.copyInto(a2);

		// Money, life, magic and experience gains, the type and the tile position are read in that
		// order, each from the first occurrence of its key.
		iIndex = boxScript.indexOf("=", boxScript.indexOf("@money", 0));
		final String money = boxScript.substring(iIndex + 1, boxScript.indexOf("\r\n", iIndex));

		final int moneyInt = Integer.parseInt(money);

		iIndex = boxScript.indexOf("=", boxScript.indexOf("@addlife", 0));
		final String addlife = boxScript.substring(iIndex + 1, boxScript.indexOf("\r\n", iIndex));
		final int addlifeInt = Integer.parseInt(addlife);

		iIndex = boxScript.indexOf("=", boxScript.indexOf("@addmag", 0));
		final String addmag = boxScript.substring(iIndex + 1, boxScript.indexOf("\r\n", iIndex));
		final int addmagInt = Integer.parseInt(addmag);

		iIndex = boxScript.indexOf("=", boxScript.indexOf("@addexp", 0));
		final String addexp = boxScript.substring(iIndex + 1, boxScript.indexOf("\r\n", iIndex));
		final int addexpInt = Integer.parseInt(addexp);

		iIndex = boxScript.indexOf("=", boxScript.indexOf("@type", 0));
		final String type = boxScript.substring(iIndex + 1, boxScript.indexOf("\r\n", iIndex));
		final int typeInt = Integer.parseInt(type);

		iIndex = boxScript.indexOf("=", boxScript.indexOf("@x", 0));
		final String x = boxScript.substring(iIndex + 1, boxScript.indexOf("\r\n", iIndex));
		final int sx = Integer.parseInt(x);

		iIndex = boxScript.indexOf("=", boxScript.indexOf("@y", 0));
		final String y = boxScript.substring(iIndex + 1, boxScript.indexOf("\r\n", iIndex));
		final int sy = Integer.parseInt(y);

		iIndex = boxScript.indexOf("@level", 0);
		// The level argument is always -1 here, and the tile position is converted to screen
		// coordinates.
		final Box box = this.buildBox(a2, myID, GameScreen.tileToX(sx), GameScreen.tileToY(sy), -1, typeInt, moneyInt, addlifeInt, addmagInt, addexpInt);
		this.game.boxes.addElement(box);

	}

	/**
	 * Turns the id and count pairs into parallel arrays of items and counts for the Box, at the
	 * same indexes as the pairs.
	 */
	private Box buildBox(final int[][] ids, final int id, final int sx, final int sy, final int sLevel, final int type, final int money, final int addlife, final int addmag, final int addexp) {
		final Equipment[] equipArray = new Equipment[ids.length];
		final int[] counts = new int[ids.length];
		// A negative item id leaves a null item and a count of 0 at that index. The byte index
		// limits this loop to at most 127 pairs.
		for (byte i2 = 0; i2 < ids.length; ++i2) {
			if (ids[i2][0] >= 0) {
				equipArray[i2] = this.game.createItem(ids[i2][0]);
				counts[i2] = ids[i2][1];
			}
		}
		// The Box receives the same item and count arrays built here, with -1 as a fixed argument
		// before the box id.
		return new Box(this.game, sx, sy, type, equipArray, counts, -1, id, money, addlife, addmag, addexp);
	}
}
