/*
 * Draws a six-entry shop menu and carries out its entries, mostly by changing static GameScreen
 * state. exitShop pushes the current state and sets up state 84 with the cursor at the top.
 * handleKey moves the cursor or runs the highlighted entry. A confirmed entry is charged through
 * GameScreen.purchase, changes game state, saves through SaveManager, writes a flag record through
 * GfxUtil and queues a message. loadSaveData reads those flag records back so the bought features
 * survive a restart.
 */
import javax.microedition.lcdui.Graphics;

public final class Shop {
    /**
     * Index of the highlighted menu entry, kept in 0..5 by the wrapping in handleKey and reset to
     * 0 by exitShop.
     */
    private static int cursorIndex = 0;
    static int gold;
    static String serializedTitle;
    static String serializedNick;
    static int levelCap;
    static boolean opened = false;
    static String menuHint;
    static int horseGold;
    static boolean paused;
    static boolean selected;
    static boolean closing = false;
    /**
     * Set only while reviveParty runs and cleared at its end.
     */
    static BattleUnit revivingUnit = null;
    static int payloadItem = -1;
    static boolean dirty;
    /**
     * The order here sets which handleKey case each row runs and which row paintShop highlights,
     * and each label doubles as the item name passed to GameScreen.purchase.
     */
    private static String[] menuLabels = {"奖励翻倍", "兑换银两", "兑换灵玉", "连升十级", "不遇敌/开", "妙手空空"};
    static boolean visible;
    /**
     * Appended to the record key so each claimed quest gets its own record; loadSaveData resets it
     * to 0.
     */
    static int questIndex = 0;
    static boolean purchased;
    static boolean refreshed;
    static int counter;
    static int coinCount;

    /**
     * If the record gameName+"jqid"+questIndex already holds "true", this only sets chapter 12 and
     * re-enters the scene. Otherwise it also sets levelUp, writes the record and advances the
     * index. Example: with questIndex 0 and no record, it writes the key ending "jqid0", and
     * questIndex becomes 1.
     */
    static void markQuestClaimed(GameScreen wd, String reward) {
        String guanghuan = GfxUtil.readRecord(new StringBuffer().append(GameCanvas.gameName).append("jqid").append(questIndex).toString());
        if (guanghuan != null && guanghuan.equals("true")) {
            GameScreen.chapters[12].level = 1;
            // Re-enters the current map at the current cursor position, so the player stays in
            // place while the scene reloads.
            wd.enterScene(wd.cursorX2, wd.cursorY, wd.currentMap, true);
            return;
        }
        GameScreen.levelUp = true;
        GameScreen.chapters[12].level = 1;
        // The record is written before the increment so it marks the index that was just checked.
        GfxUtil.writeRecord(new StringBuffer().append(GameCanvas.gameName).append("jqid").append(questIndex).toString(), "true");
        questIndex++;
        wd.enterScene(wd.cursorX2, wd.cursorY, wd.currentMap, true);
    }

    static void handleKey(int keyCode, GameScreen wd) {
        switch (keyCode) {
            // Clearing debugMode lets paintShop pop back to the pushed state once menuDepth is 1.
            case -7: {
                GameScreen.debugMode = false;
                return;
            }
            // Confirm keys; 53 is the MIDP code for key 5.
            case -6: 
            case -5: 
            case 53: {
                switch (cursorIndex) {
                    case 0: {
                        // Refused before any charge once difficulty is above 1, so this entry can
                        // be bought only from difficulty 0 or 1.
                        if (GameScreen.difficulty > 1) {
                            GameScreen.queueMessage("已开通过奖励翻倍，无需开通", null);
                            return;
                        }
                        // Each paid entry returns here when purchase reports false, so nothing
                        // changes and nothing is saved.
                        if (!GameScreen.purchase(menuLabels[cursorIndex])) {
                            return;
                        }
                        // the built description is not used
                        new StringBuffer().append("战斗胜利后获得经验翻").append(GameScreen.difficulty + 1).append("倍，银两翻").append(GameScreen.gameStage + 1).append("倍").toString();
                        // All three counters rise together. loadSaveData restores them from the
                        // single jyfb record and sets all three to that one value; for example,
                        // difficulty 1 and gameStage 1 are stored as "2" and reload as 2 and 2.
                        GameScreen.difficulty = GameScreen.difficulty + 1;
                        GameScreen.gameStage = GameScreen.gameStage + 1;
                        GameScreen.phase = GameScreen.phase + 1;
                        GameScreen.chapters[11].level = 1;
                        // The save comes after the state change so the saved game includes it.
                        SaveManager saveManager = new SaveManager(wd, GameScreen.game);
                        saveManager.saveGame(false);
                        // Stored as decimal text because loadSaveData parses it with
                        // Integer.parseInt.
                        String difficultyStr = new StringBuffer().append("").append(GameScreen.difficulty).toString();
                        GfxUtil.writeRecord(GameCanvas.gameName + "jyfb", difficultyStr);
                        GameScreen.queueMessage("已经开启战斗胜利后获得经验翻倍银两翻倍，自动保存完毕", null);
                        return;
                    }
                    case 1: {
                        if (!GameScreen.purchase(menuLabels[cursorIndex])) {
                            return;
                        }
                        exchangeSilver(wd);
                        return;
                    }
                    case 2: {
                        if (!GameScreen.purchase(menuLabels[cursorIndex])) {
                            return;
                        }
                        exchangeSpirit(wd);
                        return;
                    }
                    case 3: {
                        // Refuses before charging when no member is below BattleUnit.maxTurns, and
                        // an empty party also ends up here.
                        boolean belowCap = false;
                        for (int i = 0; i < wd.partyMembers.size(); ++i) {
                            BattleUnit battleUnit;
                            if ((battleUnit = (BattleUnit)wd.partyMembers.elementAt(i)).level >= BattleUnit.maxTurns) continue;
                            belowCap = true;
                        }
                        if (!belowCap) {
                            GameScreen.queueMessage(new StringBuffer().append("队伍中所有成员等级达到").append(BattleUnit.maxTurns).toString(), null);
                            return;
                        }
                        if (!GameScreen.purchase(menuLabels[cursorIndex])) {
                            return;
                        }
                        // Ten successive calls to levelUpAll, one per promised level.
                        for (byte b = 0; b < 10; ++b) {
                            wd.levelUpAll();
                        }
                        GameScreen.chapters[14].level = 1;
                        SaveManager saveManager = new SaveManager(wd, GameScreen.game);
                        saveManager.saveGame(false);
                        // Collects ",name" for each member at or above the cap after levelling;
                        // with two capped members it becomes ",A,B", and an empty result drops
                        // that clause from the message.
                        String currentKey = "";
                        for (int i = 0; i < wd.partyMembers.size(); ++i) {
                            BattleUnit battleUnit = (BattleUnit)wd.partyMembers.elementAt(i);
                            if (battleUnit.level < BattleUnit.maxTurns) continue;
                            currentKey = new StringBuffer().append(currentKey).append(new StringBuffer().append(",").append(BattleUnit.getName(battleUnit.type)).toString()).toString();
                        }
                        GameScreen.queueMessage(new StringBuffer().append("购买等级提升10级成功，").append(new StringBuffer().append(currentKey.equals("") ? "" : new StringBuffer().append("其中").append(currentKey).append("等级已达到满级，").toString()).append("自动保存完毕").toString()).toString(), null);
                        return;
                    }
                    case 4: {
                        // The canFly check happens here, before charging, because learnFlight does
                        // no check of its own.
                        if (GameScreen.canFly) {
                            GameScreen.queueMessage("已经学会神兽飞行功能！无需重复学习,按3键使用！", null);
                            return;
                        }
                        if (!GameScreen.purchase(menuLabels[cursorIndex])) {
                            return;
                        }
                        learnFlight(wd);
                        return;
                    }
                    case 5: {
                        if (!GameScreen.purchase(menuLabels[cursorIndex])) {
                            return;
                        }
                        // learnLockpick checks GameScreen.busy itself and only reports when the
                        // skill is already known.
                        learnLockpick(wd);
                        return;
                    }
                }
                return;
            }
            case -1: 
            case 50: {
                // Pre-decrement, then wrap: from 0 the cursor goes to 5. 50 is the MIDP code for
                // key 2.
                if (--cursorIndex < 0) {
                    cursorIndex = menuLabels.length - 1;
                }
                return;
            }
            case -2: 
            case 56: {
                // Pre-increment, then wrap: from 5 the cursor goes to 0. 56 is the MIDP code for
                // key 8.
                if (++cursorIndex >= menuLabels.length) {
                    cursorIndex = 0;
                }
                return;
            }
        }
    }

    /**
     * Sets canFly, clears wd.flying, marks the screen dirty and saves, then writes the jynt
     * record; loadSaveData treats any non-empty value there as already learned.
     */
    public static void learnFlight(GameScreen wd) {
        GameScreen.canFly = true;
        wd.flying = false;
        wd.setEntryLevel(1, 33);
        wd.dirty = true;
        SaveManager saveManager = new SaveManager(wd, GameScreen.game);
        saveManager.saveGame(false);
        GfxUtil.writeRecord(GameCanvas.gameName + "jynt", "开启");
        GameScreen.queueMessage("已经成功开启神兽飞行功能，按3键可以使用,自动保存完毕", null);
        GameScreen.levelUp = true;
    }

    /**
     * Centres a 176x208 dialog; on a 240x320 screen x is 32 and y is 56. Each row sits at
     * y+46+i*26 with its background and label strip centred horizontally.
     */
    static void paintShop(Graphics g) {
        GameScreen.paintOverlay(g);
        int width = 176;
        int height = 208;
        int x = (GameCanvas.screenWidth - width) >> 1;
        int y = (GameCanvas.screenHeight - height) >> 1;
        if (GameScreen.animatePanel(g, width, height)) {
            // Set to 5 on every frame in which animatePanel returns true.
            GameScreen.menuDepth = 5;
            GameScreen.drawDialogFrame(g, x, y, 176, 208);
            int textWidth = GameCanvas.screenWidth;
            GameScreen.drawMenuEntry(g, y + 15, "商店");
            for (int i = 0; i < menuLabels.length; i++) {
                int entryY = y + 46 + i * 26;
                // The highlighted row takes the 20-pixel band at source y 0 of icons[6], and the
                // other rows take the band at y 20.
                int bg = i != cursorIndex ? 20 : 0;
                GfxUtil.drawRegionClipped(g, GameScreen.icons[6], 0, bg, 97, 20, 0, (GameCanvas.screenWidth - 97) >> 1, entryY, 0);
                // Row i's label is the 12-pixel band at i*12 of menuIcons[10], so the image must
                // keep the same order as menuLabels.
                int iy = i * 12;
                GfxUtil.drawRegionClipped(g, GameScreen.menuIcons[10], 0, iy, 67, 12, 0, (GameCanvas.screenWidth - 67) >> 1, entryY + 4, 0);
            }
        }
        // Returns to the state pushed by exitShop once a back key has cleared debugMode and
        // menuDepth is 1.
        if (!GameScreen.debugMode && GameScreen.menuDepth == 1) {
            GameScreen.popState();
        }
        GameScreen.paintButtons(g, true, true);
    }

    /**
     * Adds 2000 to gold and startTime together, marks chapter 16 and releases the current scene,
     * without saving.
     */
    static void grantTimeBonus(GameScreen wd) {
        GameScreen.gold += 2000L;
        GameScreen.startTime += 2000L;
        GameScreen.chapters[16].level = 1;
        wd.getScene().release();
    }

    /**
     * The skill is stored twice: as GameScreen.busy for this session and as the "key" record for
     * later loads.
     */
    public static void learnLockpick(GameScreen wd) {
        if (GameScreen.busy) {
            GameScreen.queueMessage("您已经成功学习到妙手空空技能，可以直接开启宝箱了", null);
            return;
        }
        GameScreen.busy = true;
        SaveManager saveManager = new SaveManager(wd, GameScreen.game);
        saveManager.saveGame(false);
        String keyStr = new StringBuffer().append(GameCanvas.gameName).append("key").toString();
        // loadSaveData accepts exactly "1" here; any other value leaves the skill unlearned.
        GfxUtil.writeRecord(keyStr, "1");
        GameScreen.queueMessage("您成功学习到妙手空空技能", null);
        GameScreen.levelUp = true;
    }

    public static void exitShop() {
        // Pushes the current state with "@0" so popState can return to it, then switches
        // state to 84.
        String entry = new StringBuffer().append("").append(GameScreen.state).append("@0").toString();
        GameScreen.logEntries.addElement(entry);
        GameScreen.state = 84;
        // The cursor starts at the first entry each time, and debugMode true keeps paintShop from
        // popping the state until the -7 key clears it.
        cursorIndex = 0;
        GameScreen.menuDepth = 1;
        GameScreen.debugMode = true;
    }

    public static void exchangeSpirit(GameScreen wd) {
        // Grants the item by adding an Equipment built with 400 and 200, then marks chapter 13 and
        // saves.
        wd.addItem(new Equipment(wd, 400, 200));
        GameScreen.chapters[13].level = 1;
        SaveManager saveManager = new SaveManager(wd, GameScreen.game);
        saveManager.saveGame(false);
        GameScreen.queueMessage("获得灵玉200个，谢谢！自动保存完毕", null);
        GameScreen.levelUp = true;
    }

    public static void exchangeSilver(GameScreen wd) {
        // Gold and startTime rise by the same 10000. Both menu entry 1 and addSilver go through
        // here.
        GameScreen.gold += 10000L;
        GameScreen.startTime += 10000L;
        GameScreen.chapters[15].level = 1;
        SaveManager saveManager = new SaveManager(wd, GameScreen.game);
        saveManager.saveGame(false);
        GameScreen.queueMessage("银两已经增加，谢谢！自动保存完毕", null);
        GameScreen.levelUp = true;
    }

    /**
     * Paid silver top-up offered when silver runs short. Billing answers "unpaid" for now, so
     * nothing is granted and only the shortfall is reported.
     */
    static void addSilver(GameScreen wd) {
        if (GameScreen.pay("银两")) {
            exchangeSilver(wd);
        }
    }

    /**
     * Paid revive offered when the last party member falls: paid, the whole party stands again;
     * unpaid, the unit goes on to its death state.
     */
    static void offerRevive(GameScreen wd, BattleUnit unit) {
        if (GameScreen.pay("复活")) {
            reviveParty(wd, unit);
        } else {
            BattleUnit.setState(unit);
        }
    }

    /**
     * Sets revivingUnit for the duration of the call, adds 50 score, and adds 2000 to gold and
     * startTime. It then fully restores every party member: alive, full hp and mp, effects
     * cleared, lastDamage 0 and state reset, with one message each. Only indices within
     * difficultiesWin are zeroed, so with four members and a length of 3 the fourth member is
     * skipped. battleState 1 is set afterwards.
     */
    public static void reviveParty(GameScreen wd, BattleUnit unit) {
        revivingUnit = unit;
        wd.addScore(50);
        GameScreen.gold += 2000L;
        GameScreen.startTime += 2000L;
        for (int i = 0; i < wd.partyMembers.size(); ++i) {
            BattleUnit battleUnit;
            (battleUnit = (BattleUnit)wd.partyMembers.elementAt(i)).alive = true;
            battleUnit.hp = battleUnit.maxHp;
            battleUnit.mp = battleUnit.maxMp;
            battleUnit.effects.removeAllElements();
            battleUnit.lastDamage = 0;
            battleUnit.lastDamage = 0;
            BattleUnit.resetState(battleUnit);
            if (i < wd.difficultiesWin.length) {
                wd.difficultiesWin[i] = 0;
            }
            GameScreen.queueMessage(new StringBuffer().append(wd.describeCard(battleUnit, true)).append("已经复活").toString(), null);
        }
        wd.battleState = 1;
        revivingUnit = null;
    }

    /**
     * Resets questIndex to 0, then restores the three flags. Empty or missing records leave the
     * current values alone, and a non-numeric jyfb value makes Integer.parseInt throw
     * NumberFormatException.
     */
    static void loadSaveData() {
        questIndex = 0;
        String affChap = GfxUtil.readRecord(GameCanvas.gameName + "jyfb");
        if (affChap != null && !affChap.equals("")) {
            GameScreen.difficulty = Integer.parseInt(affChap);
            // gameStage and phase both take the stored difficulty value, even though they can
            // differ before saving.
            GameScreen.phase = GameScreen.gameStage = Integer.parseInt(affChap);
        }
        String flightRecord = GfxUtil.readRecord(GameCanvas.gameName + "jynt");
        // Any non-empty text counts as flight learned.
        if (flightRecord != null && !flightRecord.equals("")) {
            GameScreen.canFly = true;
        }
        String keyRecord = GfxUtil.readRecord(GameCanvas.gameName + "key");
        // Only the exact value "1" turns on the lockpick skill.
        if (keyRecord != null && !keyRecord.equals("") && keyRecord.equals("1")) {
            GameScreen.busy = true;
        }
    }
}
