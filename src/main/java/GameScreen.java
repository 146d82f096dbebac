import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game screen: the field, its dialogs and the battle it opens. One instance is kept in instance;
 * the static part holds the game data tables that GameDataLoader fills and the dialog and loading
 * helpers that the other screens share through the common state number.
 */
public final class GameScreen implements Screen
{
    static GameScreen instance;
    static GameCanvas game;
    static Binding[] animCache;
    static NameEntry[] animDefs;
    static short[][][] eventTable;
    static String[] tipLines;
    /** Frames a message box (state 7) stays up. */
    private static int messageTimer;
    /** The message on screen was shown by the running script, which goes on when it closes. */
    private static boolean scriptMessage;
    /** Top left of the visible part of the map, in pixels. */
    private int camX, camY;
    /** Direction of the held arrow key (-1 left, 0 up, 1 right, 2 down), or -9 for none. */
    private int walkDir = -9;
    /** The trigger area the player stood in after the last step. */
    private TextItem lastArea;
    /** The behaviour row running now, the group in it and the next event of that group. */
    private Vector runRow;
    private int runGroup, runIndex;
    /** The dialogue line shown, its wrapped lines and the first line of its page. */
    private TextEvent talk;
    private String[] talkLines;
    private int talkPage, talkTimer;
    private Image headImage;
    /** The question shown and the option chosen. */
    private MessageEvent choice;
    private int choiceIndex;
    /** Frames left of the map name banner, of what the script waits for, and of an in-game hint. */
    private int nameTimer, waitTimer, hintTimer;
    /** The transition drawn while waitTimer runs (EFFECT_EVENT 0..3), or -1. */
    private int effectKind = -1;
    /** Cut-scene bars, screen shake, black screen, night, and frames of lightning and its colour. */
    private boolean movie, quake, black, night;
    private int lightTimer, lightColor;
    /** A picture and text shown until a key (or the key GETKEY_EVENT waits for), and a hint line. */
    private Image picture;
    private String pictureText, hint;
    /**
     * -99 means no key is awaited. scriptKey tests against it, so -99 can never be a real key code
     * here.
     */
    private int waitKey = -99;
    /** NPCs walking to a tile (NPCMOVE_EVENT), and the one that blinks or shakes (kind 59, 94, 95). */
    private Vector movers = new Vector();
    private Actor blinking;
    private int blinkKind;
    /** Where the camera pans to (FocusMoveEvent), its speed, and whether it comes back. */
    private int focusX = -1, focusY, focusSpeed;
    private boolean focusBack;
    /** An animation played once over the map (DAOGUANG_EVENT, SET_ANI_PLAY) at its place. */
    private Animation sceneAnim;
    private int sceneSeq, sceneX, sceneY, sceneFrame;
    /** The right soft key opens the menu too (RIGHTOPEN); the player's step in pixels a frame. */
    private boolean rightOpen = true;
    /**
     * The step must divide 16, so that a step ends exactly on a tile edge, where movePlayer checks
     * alignment. Flight doubles it: 4 becomes 8, and 8 becomes 16.
     */
    private int walkSpeed = 4;
    /** The entries of the field's menu (state 124). */
    private static final String[] GAME_MENU = { "行囊", "商城", "存档", "音乐", "帮助" };
    private int gameMenuIndex;
    /** The SEND_SMS_EVENT whose question is on screen. */
    private Command sms;
    /** The member a bag item is used on (state 87). */
    private int memberIndex;
    /** The GOTO_FIGHT_EVENT of the scripted battle on, and the steps left to the next encounter. */
    private Command fight;
    /**
     * The first encounter of a game comes after 15 whole steps. After that, stepDone and endBattle
     * reset the count to 10 plus a random draw.
     */
    private int stepsToFight = 15;
    private Image boxImage;
    /** Weather from @weather (1 rain, 2 snow) and the particles of weather and falling effects. */
    private int weather;
    private RandomBobber[] particles;

    int actionCursor;
    int actionIndex;
    String[] actionMenuLabels;
    int actorIndex;
    int animPhase;
    Image battleBackground;
    Animation attendAnim;
    ItemShop battleView;
    Image bannerImage;
    Animation bottomIconAnim;
    BattleUnit character;
    int charges;
    int comboCount;
    boolean confirmed;
    int cursorX;
    Image[] digitImages;
    int energy;
    int[] enemyCounters;
    Vector enemyPool;
    int[] enemyRows;
    BattleUnit[] enemySlots;
    boolean enemyTarget;
    boolean freshBattle;
    int sideMarginX;
    BattleUnit[] heroes;
    Object itemListView;
    Object itemTargetView;
    byte[][] lastChoices;
    int battleOutcome;
    int leftHeroX;
    int leftHeroY;
    int menuIndex;
    Vector messages;
    Animation muAnim;
    Vector partyMembers;
    BattleUnit[] party;
    int phaseStep;
    int[] playerCounters;
    int[] playerRows;
    boolean playerTurn;
    boolean ready;
    int returnPhase;
    BattleUnit rightHero;
    int rightHeroX;
    int rightHeroY;
    int shakeTimer;
    int slideOffset;
    byte[] spawnRates;
    Animation topIconAnim;
    boolean criticalHit;
    Animation deathAnimation;
    Animation dustAnimation;
    Actor[] enemies;
    int fadeTimer;
    Animation guardAnimation;
    Animation healAnimation;
    Animation hitEffect;
    Image[] markImages;
    Object revive;
    boolean reviveEnabled;
    Image shadowImage;
    Animation slashAnimation;
    Animation smokeAnimation;
    static Image barImage;
    static Vector cachedItems;
    static String[] dialogLines;
    static Vector drops;
    static String[] labels;
    /**
     * The state stack: each entry is "state@n", and popState reads only the number before '@'.
     * Every push needs a matching pop; endBattle empties the whole stack.
     */
    static Vector logEntries = new Vector();
    static int resultFrame;
    static boolean running;
    static boolean skillMenuActive;
    static int teamSize;
    static boolean busy2;
    static Random random = new Random();
    static int frameCounter;
    static int[][] growthTable;
    static byte mode;
    Vector actionQueue;
    Actor[] actors;
    int baseDuration;
    int maxFoeLevel;
    Vector areas;
    int maxFoes;
    static GameEvent currentEvent;
    int currentMap;
    int cursorX2;
    int cursorY;
    Vector encounterTable;
    Timeline scriptOwner;
    Vector extraSprites;
    Vector historyList;
    String mapName;
    String openedBoxes;
    Vector boxes;
    TileMap map;
    int minFoeLevel;
    Animation pendingAnim;
    Actor player2;
    static int speed;
    Vector taskList;
    static byte mapEffect;
    Animation backgroundAnim;
    int listIndex;
    int turnCount;
    static boolean[] unlockFlags;
    BattleManager battle;
    int heroSeal;
    static Image[] icons;
    Image[] imageList;
    static Vector[] itemBags;
    static Image[] menuIcons;
    BattleUnit player;
    static long startTime;
    static long gold;
    Image weaponIcon;
    int battleState;
    static boolean canFly;
    static boolean debugMode;
    int[] difficultiesWin;
    boolean dirty;
    boolean flying;
    int lastX;
    int lastY;
    static int menuDepth;
    static boolean busy;
    static Profile[] chapters;
    static int difficulty;
    static int gameStage;
    static int phase;
    static boolean levelUp;
    /**
     * Three save slots; saveKey steps archiveSlot modulo 3 to match.
     */
    static String[] archiveNames = { "", "", "" };
    static int archiveSlot;
    static int counter;
    static int messageReturnState;
    static Object levelMusic;
    static int menuState;
    static String message;
    static byte musicId;
    static int returnState;
    static SoundManager sound;
    static int state;
    String areaName;
    boolean attackMode;
    static boolean bgmPlaying;
    byte[][] cellGrid;
    String chatText;
    byte colCount;
    int collected;
    int comboBonus;
    static int[] counters;
    static SaveEntry[][] equipGrid;
    boolean fadeOut;
    short flashThreshold;
    short flashTimer;
    static int frame;
    Vector historyLog;
    Vector idleList;
    int[] itemCounts;
    int kills;
    boolean loading;
    String markedFlags;
    static int overlayMode;
    boolean paused;
    byte phase2;
    static int reputation;
    String saveFile;
    int scrollOffset;
    static int[] slotCounts;
    boolean[] slotEnabled;
    static boolean[] stageDone;
    String statusText;
    int tick;
    boolean waiting;
    Animation[] skillAnims;

    public GameScreen(final GameCanvas canvas)
    {
    }

    static Screen getInstance(final GameCanvas canvas)
    {
        if (instance == null)
        {
            instance = new GameScreen(canvas);
        }
        return instance;
    }

    /**
     * Continue (pendingScreenId 10): loads slot archiveSlot from record store
     * <gameName>Game<slot>, reading the blocks in the order SaveManager.saveGame wrote them, and
     * puts the player back on the saved map, tile and facing behind the loading screen.
     */
    final void restoreResources()
    {
        // A non-5 menuState keeps paintLoading from switching to the menu (state 21) once the bar
        // is full.
        menuState = 0;
        startLoading(false);
        refreshState();
        // newGame must come first: it creates the bags and vectors that the save blocks are read
        // into.
        this.newGame();
        // loadGameInfo keeps the facing in player2.state; enterLevel makes the real player.
        this.player2 = new Actor(this, 0, 0, 0, 4, 0, 1, 1);
        // The bought features first: loadSaveData resets Shop.questIndex, which the save holds.
        Shop.loadSaveData();
        final SaveManager saver = new SaveManager(this, game);
        try
        {
            // With false, a slot that was never saved throws RecordStoreNotFoundException. The
            // catch then keeps the fresh game of newGame, and enterLevel still runs.
            final RecordStore store = RecordStore.openRecordStore(GameCanvas.gameName + "Game" + archiveSlot, false);
            // Record 1 holds the whole save. Its bytes are in memory once read, so the store can
            // close before parsing.
            saver.bais = new ByteArrayInputStream(store.getRecord(1));
            store.closeRecordStore();
            saver.inputStream = new DataInputStream(saver.bais);
            // The blocks are read in exactly the order saveGame wrote them; reordering these calls
            // misreads every later block.
            saver.loadGameInfo();
            saver.loadTasks();
            // loadGameInfo put the number of bags saved into slot.
            for (int i = 0; i < saver.slot; i++)
            {
                itemBags[i] = saver.loadItems();
            }
            this.partyMembers = saver.loadMonsters();
            this.idleList = saver.loadMonsters();
            saver.inputStream.close();
            // Bought features stay bought whatever the slot holds.
            final int quest = Shop.questIndex;
            Shop.loadSaveData();
            Shop.questIndex = quest;
        }
        catch (Exception e)
        {
            System.out.println(e.toString() + "restore");
        }
        // The saved pixel position plus slotCounts; newGame sets both entries to 0, and the save
        // may change them.
        this.enterLevel(this.currentMap, this.cursorX2 + slotCounts[0], this.cursorY + slotCounts[1], this.player2.state);
        // Only after enterLevel does the state leave loading (15) for the field; enterLevel runs
        // while the loading screen shows.
        setStateWait();
    }

    /**
     * Shows the loading screen (state 15) from an empty progress bar.
     */
    static void startLoading(final boolean b)
    {
        state = 15;
        game.scrollPos = 0;
    }

    /**
     * Draws the loading screen and moves the progress on by one step each frame. Once it is full
     * after the main menu loaded (menuState 5), the menu (state 21) follows.
     */
    final void paintLoading(final Graphics g)
    {
        final int w = GameCanvas.screenWidth;
        final int h = GameCanvas.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        // The bar is full at h - 60 units and gains 8 a frame. With h = 320, full is 260, reached
        // after 33 frames.
        final int full = h - 60;
        if (game.scrollPos < full)
        {
            game.scrollPos += 8;
        }
        else if (menuState == 5)
        {
            state = 21;
        }
        g.setColor(0xFFFFFF);
        g.drawRect(20, h - 40, w - 41, 8);
        // min keeps the fill inside the frame, because scrollPos can pass full by up to 7 (264
        // against 260). With w = 240, the fill is 196 px wide when full.
        g.fillRect(22, h - 38, (w - 44) * Math.min(game.scrollPos, full) / full, 5);
        g.drawString("Loading...", w >> 1, h - 60, 17);
        if (tipLines != null && tipLines.length > 0)
        {
            // The tip index goes up by one each frame while the bar fills, then stays put. The
            // modulo keeps it within tipLines.
            GfxUtil.drawMarkup(g, tipLines[game.scrollPos / 8 % tipLines.length], w >> 1, h - 20, 17, GameCanvas.font);
        }
    }

    /**
     * Asks a yes/no question in state 8; the caller's key handler runs again with busy2 set when
     * it is confirmed.
     */
    static void startMessage(final String question)
    {
        message = question;
        // onKey's state 8 returns here, so the asking handler gets the key again.
        messageReturnState = state;
        state = 8;
    }

    /**
     * Shows an information message in state 7 until it times out or a key is pressed.
     */
    static void queueMessage(final String text, final Object cb)
    {
        message = text;
        // A message that replaces another keeps the state under the first one. Closing then
        // returns to the real screen, not to state 7.
        if (state != 7)
        {
            messageReturnState = state;
        }
        state = 7;
        messageTimer = 60;
        // tell sets scriptMessage again after this call, so its order there matters.
        scriptMessage = false;
    }

    final void showText(final String text)
    {
        queueMessage(text, null);
    }

    /**
     * Closes the message when its time is up; a script that showed it goes on.
     */
    static void advanceMessage()
    {
        // A key sets the timer to 0; the pre-decrement makes it -1, so the message closes at once.
        if (--messageTimer <= 0)
        {
            state = messageReturnState;
            // runRow is checked so that a script ended while the message was up is not resumed.
            if (scriptMessage && instance != null && instance.runRow != null)
            {
                scriptMessage = false;
                clearDialogTarget(currentEvent);
                instance.advanceQueue();
            }
        }
    }

    /**
     * The yes/no question (state 8) does not fade: it stays until a key answers it.
     */
    static void isFadeDone()
    {
    }

    /**
     * Returns to the state on top of the state stack ("state@n").
     */
    static void popState()
    {
        // lastElement throws on an empty stack, so every popState needs an earlier push of
        // "state@n".
        final String top = (String) logEntries.lastElement();
        logEntries.removeElementAt(logEntries.size() - 1);
        state = Integer.parseInt(top.substring(0, top.indexOf('@')));
    }

    /**
     * Loads the shared interface images: icons from /ui/icon<i>.png, menu labels from
     * /ui/menu<i>.png and the selection bar /ui/bar.png.
     */
    static void loadImages()
    {
        // icons[15] holds the digit tiles that drawScore cuts up.
        icons = new Image[22];
        for (int i = 0; i < icons.length; i++)
        {
            icons[i] = GfxUtil.loadImage(icons[i], "/ui/icon" + i + ".png");
        }
        menuIcons = new Image[11];
        for (int i = 0; i < menuIcons.length; i++)
        {
            menuIcons[i] = GfxUtil.loadImage(menuIcons[i], "/ui/menu" + i + ".png");
        }
        barImage = GfxUtil.loadImage(barImage, "/ui/bar.png");
    }

    /**
     * Draws the message box of state 7 or the yes/no dialog of state 8 over the screen.
     */
    static void paintDialog(final Graphics g)
    {
        final int w = GameCanvas.screenWidth;
        final String[] lines = GfxUtil.wrapText(message, w - 40, 0);
        final int h = lines.length * GameCanvas.font.getHeight() + 20;
        // Subtraction binds tighter than the shift, so the box is centred: with a screen height of
        // 240 and h = 60, y is (240 - 60) >> 1 = 90.
        final int y = GameCanvas.screenHeight - h >> 1;
        drawDialogFrame(g, 10, y, w - 20, h);
        for (int i = 0; i < lines.length; i++)
        {
            GfxUtil.drawMarkup(g, lines[i], 20, y + 10 + i * GameCanvas.font.getHeight(), 20, GameCanvas.font);
        }
        if (state == 8)
        {
            paintButtons(g, true, true);
        }
    }

    /**
     * Draws the soft-key labels 是 (left) and 否 (right) at the bottom corners.
     */
    static void paintButtons(final Graphics g, final boolean left, final boolean right)
    {
        final int y = GameCanvas.screenHeight - 2;
        if (left)
        {
            drawOutlinedText(g, "是", 4, y - GameCanvas.font.getHeight(), 0, 0xFFFFFF);
        }
        if (right)
        {
            drawOutlinedText(g, "否", GameCanvas.screenWidth - 4 - GameCanvas.font.stringWidth("否"), y - GameCanvas.font.getHeight(), 0, 0xFFFFFF);
        }
    }

    /**
     * The standard dialog: a framed, filled panel.
     */
    static void drawDialogFrame(final Graphics g, final int x, final int y, final int w, final int h)
    {
        fillPanel(g, x, y, w, h);
        drawPanelFrame(g, x, y, w, h);
    }

    static void fillPanel(final Graphics g, final int x, final int y, final int w, final int h)
    {
        g.setColor(0x102040);
        g.fillRect(x, y, w, h);
    }

    static void drawPanelFrame(final Graphics g, final int x, final int y, final int w, final int h)
    {
        g.setColor(0xC0A060);
        // drawRect covers w + 1 pixels, hence w - 1 for a frame exactly w wide.
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    /**
     * Draws a dialog title centred at y.
     */
    static void drawMenuEntry(final Graphics g, final int y, final String title)
    {
        drawOutlinedText(g, title, GameCanvas.screenWidth - GameCanvas.font.stringWidth(title) >> 1, y, 0, 0xFFFF00);
    }

    /**
     * The text box of the item screen: the wrapped lines with their colour markup. Text longer
     * than the box rolls up one line a second, so all of it can be read.
     */
    final void drawTextBox(final Graphics g, final String[] lines, final int x, final int y, final int w, final int h)
    {
        if (lines == null)
        {
            return;
        }
        final int fh = GameCanvas.font.getHeight();
        final int rows = Math.max(1, h / fh);
        // The text moves one line every 25 frames. With 7 lines in 3 rows, first cycles 0 to 4.
        // frameCounter wraps after 1000, which restarts the roll.
        final int first = lines.length > rows ? frameCounter / 25 % (lines.length - rows + 1) : 0;
        g.setClip(x, y, w, h);
        for (int i = 0; i < rows && first + i < lines.length; i++)
        {
            // The rows are centred vertically inside h: (h - rows * fh) >> 1 is the top margin.
            GfxUtil.drawMarkup(g, lines[first + i], x + 2, y + (h - rows * fh >> 1) + i * fh, 20, GameCanvas.font);
        }
        // The clip is reset to the whole screen, not to the clip set before this call.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    final boolean checkEnd(final boolean flag)
    {
        return this.anyStanding(flag);
    }

    /**
     * The damage a unit just took, over its head while it is hurt.
     */
    final void drawDamage(final Graphics g, final BattleUnit unit, final int x, final int y)
    {
        if (unit.lastDamage != 0)
        {
            // Only the size of the value is shown; the sign is dropped.
            drawOutlinedText(g, String.valueOf(Math.abs(unit.lastDamage)), x, y - 12, 0, 0xFF4040);
        }
    }

    /**
     * The slot of a unit in the party or the enemy side.
     */
    final int getSlot(final BattleUnit unit, final boolean ally)
    {
        final BattleUnit[] side = ally ? this.party : this.enemySlots;
        for (int i = 0; i < side.length; i++)
        {
            if (side[i] == unit)
            {
                return i;
            }
        }
        // -1 when the unit is on neither side; side itself must not be null.
        return -1;
    }

    /**
     * The number of skills a unit has learnt.
     */
    static int countSkills(final BattleUnit unit)
    {
        int n = 0;
        // The skill table ends at the first id of -1; a table with no -1 is counted to its length.
        while (n < unit.skills.length && unit.skills[n][0] != -1)
        {
            n++;
        }
        return n;
    }

    /**
     * A dialogue during a battle: the lines of dialogLines in the dialogue box.
     */
    final void drawDialog(final Graphics g)
    {
        final int fh = GameCanvas.font.getHeight();
        final int top = GameCanvas.screenHeight - dialogLines.length * fh - 16;
        drawDialogFrame(g, 0, top, GameCanvas.screenWidth, dialogLines.length * fh + 16);
        for (int i = 0; i < dialogLines.length; i++)
        {
            GfxUtil.drawMarkup(g, dialogLines[i], 8, top + 8 + i * fh, 20, GameCanvas.font);
        }
    }

    /**
     * The life, magic and rage bars of a unit at (x, y).
     */
    final void drawStatusPanel(final Graphics g, final BattleUnit unit, final int x, final int y)
    {
        if (unit == null)
        {
            return;
        }
        final int[] now = { unit.hp, unit.mp, unit.energy };
        final int[] most = { unit.maxHp, unit.maxMp, unit.maxEnergy };
        final int[] colour = { 0xE02020, 0x2060E0, 0xE0A020 };
        for (int i = 0; i < 3; i++)
        {
            g.setColor(0x202020);
            g.fillRect(x, y + i * 4, 32, 3);
            g.setColor(colour[i]);
            // Bars are 32 px. Life 50 of 200 gives 8 px. Negative values draw nothing, and a
            // maximum of 0 draws an empty bar instead of dividing by zero.
            g.fillRect(x, y + i * 4, most[i] > 0 ? 32 * Math.max(0, now[i]) / most[i] : 0, 3);
        }
    }

    /**
     * Name, level and life of a unit beside it; facing -1 is the party side.
     */
    final void drawUnitInfo(final Graphics g, final BattleUnit unit, final int facing)
    {
        if (unit == null)
        {
            return;
        }
        final String text = BattleUnit.getName(unit.type) + " Lv" + unit.level;
        final int x = facing == -1 ? 2 : GameCanvas.screenWidth - GameCanvas.font.stringWidth(text) - 2;
        drawOutlinedText(g, text, x, GameCanvas.screenHeight - 2 * GameCanvas.font.getHeight() - 4, 0, 0xFFFFFF);
    }

    /**
     * A won battle: every foe gives a fifth of its level's experience and ten silver a level, and
     * each item of its @item list drops with that list's percent chance. Then back to the field.
     */
    final void grantRewards()
    {
        int exp = 0;
        int silver = 0;
        final StringBuffer got = new StringBuffer("战斗胜利！");
        for (int i = 0; i < drops.size(); i++)
        {
            final BattleUnit foe = (BattleUnit) drops.elementAt(i);
            // A level 5 foe gives expForLevel(5) / 5 = 530 / 5 = 106 experience and 50 silver.
            exp += expForLevel(foe.level) / 5;
            silver += 10 * foe.level;
            final int[][] loot = BattleUnit.templates[foe.type].loot;
            // Each loot row is {item id, percent}; a null list drops nothing.
            for (int j = 0; loot != null && j < loot.length; j++)
            {
                if (GfxUtil.randomInt(random, 100) < loot[j][1])
                {
                    this.addItem(this.createItem(loot[j][0]));
                    got.append("获得").append(Equipment.getDisplayName(null, loot[j][0], this)).append(' ');
                }
            }
        }
        // 奖励翻倍 multiplies experience by difficulty and silver by gameStage.
        exp *= difficulty;
        silver *= gameStage;
        for (int i = 0; i < this.partyMembers.size(); i++)
        {
            final BattleUnit u = (BattleUnit) this.partyMembers.elementAt(i);
            if (u.alive)
            {
                // Only living members gain; the fallen get nothing.
                this.gainExp(u, exp);
            }
        }
        gold += silver;
        startTime += silver;
        // endBattle must run before the message: it clears drops and sets the field state, which
        // queueMessage then saves as the state to return to. In the other order the message would
        // return to the battle.
        this.endBattle(true);
        queueMessage(got.append("经验").append(exp).append(" 银两").append(silver).toString(), null);
    }

    /**
     * A lost battle costs a fifth of the silver; the fallen get up with one point of life.
     */
    static void loseSilver()
    {
        // Integer division: 1234 silver loses 246.
        final long lost = gold / 5;
        gold -= lost;
        for (int i = 0; i < instance.partyMembers.size(); i++)
        {
            final BattleUnit u = (BattleUnit) instance.partyMembers.elementAt(i);
            if (u.hp <= 0)
            {
                u.hp = 1;
                u.alive = true;
            }
        }
        // As in grantRewards, the field state is set before the message records its return state.
        instance.endBattle(false);
        queueMessage("战斗失败，损失银两" + lost, null);
    }

    /**
     * The next foe of the pool for an empty enemy slot, or null when none is left.
     */
    static BattleUnit takeNextFoe(final Vector pool, final BattleUnit[] slots, final Vector queue)
    {
        if (pool == null || pool.isEmpty())
        {
            return null;
        }
        // The pool is first in, first out: foes come in the order they were listed after the first
        // three.
        final BattleUnit u = (BattleUnit) pool.elementAt(0);
        pool.removeElementAt(0);
        return u;
    }

    /**
     * Experience needed from a level to the next.
     */
    static int expForLevel(final int level)
    {
        // Level 1 needs 50 and level 10 needs 2030.
        return 20 * level * level + 30;
    }

    /**
     * After the kill-all the battle screen is drawn anew each frame; nothing is kept to refresh.
     */
    static void refreshScene()
    {
    }

    /**
     * Goes on with the running behaviour row: its events one after another, each group after the
     * one before. An event that waits (a dialogue, a choice, a transition) stops here and calls
     * this again when it is over.
     */
    final void advanceQueue()
    {
        while (this.runRow != null)
        {
            // Past the last group the script is over: the row, its owner and the current event are
            // all cleared.
            if (this.runGroup >= this.runRow.size())
            {
                this.runRow = null;
                this.scriptOwner = null;
                currentEvent = null;
                return;
            }
            final Vector group = (Vector) this.runRow.elementAt(this.runGroup);
            if (this.runIndex >= group.size())
            {
                // An empty or finished group moves on to the next at index 0.
                this.runGroup++;
                this.runIndex = 0;
                continue;
            }
            // The post-increment means a later resume goes on with the event after this one.
            currentEvent = (GameEvent) group.elementAt(this.runIndex++);
            // done is cleared so that an event played again (after a jump back) waits again.
            currentEvent.done = false;
            // A waiting event stops the loop. Whatever ends the wait must call advanceQueue
            // (through resume or endTalk), or the script stays stuck.
            if (!this.runEvent(currentEvent))
            {
                return;
            }
        }
    }

    static Actor[] appendActor(final Actor[] array, final Actor actor, final boolean isRole)
    {
        // A null array gives a one-element array. The old array is copied, not changed.
        final Actor[] grown = new Actor[array == null ? 1 : array.length + 1];
        if (array != null)
        {
            System.arraycopy(array, 0, grown, 0, array.length);
        }
        grown[grown.length - 1] = actor;
        return grown;
    }

    /**
     * True when behaviour id of this map was deleted.
     */
    final boolean isBehaviourDeleted(final int behaviorId)
    {
        // The key has the form that deleteBehaviour records with remember(11, map&id).
        // Vector.contains matches the whole string.
        return this.historyLog.contains("11*" + this.currentMap + "&" + behaviorId);
    }

    /**
     * A step of who by n pixels in direction dir: non-zero when it would run into an NPC, the
     * player or a box.
     */
    final int checkCollision(final int dir, final int n, final int x, final int y, final Actor who)
    {
        return this.checkCollision(x + (dir == -1 ? -n : dir == 1 ? n : 0), y + (dir == 0 ? -n : dir == 2 ? n : 0), 16, 16, (Timeline) who);
    }

    /**
     * Marks the event that something waited on as done.
     */
    static void clearDialogTarget(final GameEvent event)
    {
        if (event != null)
        {
            event.done = true;
        }
        currentEvent = null;
    }

    /**
     * The first behaviour of an object is the one that runs when it is triggered.
     */
    final Vector findPlayableEntry(final Vector rows)
    {
        return rows == null || rows.isEmpty() ? null : (Vector) rows.elementAt(0);
    }

    /**
     * The map sprite of a character: its @id gives the /option/man.txt entry, whose map figure
     * names /man/<src>.ani in /option/mapman.txt.
     */
    final Animation getAnimation(final Timeline t)
    {
        // t.height indexes animDefs and its extra indexes animCache. The animation loads on first
        // use and stays until releaseAnimations.
        final Binding b = animCache[animDefs[t.height].extra];
        if (b.target == null)
        {
            b.target = new Animation("/man/" + b.key + ".ani");
        }
        return b.target;
    }

    final boolean isRoleDeleted(final int roleId)
    {
        return this.historyLog.contains("70*" + roleId);
    }

    final boolean isRoleDeletedOnMap(final int roleId, final int mapId)
    {
        return this.historyLog.contains("77*" + roleId + "&" + mapId);
    }

    /**
     * True when every tile under the 16 by 16 body at (x, y) is inside the map and no layer there
     * holds a tile whose /option/mapValue.txt value blocks.
     */
    final boolean isWalkable(final int x, final int y)
    {
        // (x + 15) / 16 is the last column the body touches: x = 100 covers columns 6 and 7.
        if (x < 0 || y < 0 || (x + 15) / 16 >= this.map.columns || (y + 15) / 16 >= this.map.rows)
        {
            return false;
        }
        for (int c = x / 16; c <= (x + 15) / 16; c++)
        {
            for (int r = y / 16; r <= (y + 15) / 16; r++)
            {
                for (int l = 0; l < this.map.layers.length; l++)
                {
                    // Layers are indexed [layer][column][row]. Tile 0 is empty and never blocks.
                    final short tile = this.map.layers[l][c][r];
                    if (tile != 0 && !GfxUtil.isNotBlocked(this.map.tileAt(tile)))
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    final void scrollDown(final int n)
    {
        this.refreshMapView();
    }

    final void scrollLeft(final int n)
    {
        this.refreshMapView();
    }

    final void scrollRight(final int n)
    {
        this.refreshMapView();
    }

    final void scrollUp(final int n)
    {
        this.refreshMapView();
    }

    /**
     * Weather 1 rain, 2 snow, 3 falling leaves or petals; 0 stops it.
     */
    final void setWeather(final int weatherId, final GameEvent event)
    {
        this.weather = weatherId;
        this.particles = null;
        // Any id above 0 makes 40 particles; 0 leaves none.
        if (weatherId > 0)
        {
            this.particles = new RandomBobber[40];
            for (int i = 0; i < this.particles.length; i++)
            {
                this.particles[i] = new RandomBobber();
            }
        }
    }

    static int tileToX(final int tileX)
    {
        return tileX * TileMap.tileWidth;
    }

    static int tileToY(final int tileY)
    {
        return tileY * TileMap.tileHeight;
    }

    /**
     * A unit of hero or monster template typeId at the given level, with its skills, full life
     * and magic.
     */
    final BattleUnit createBattleUnit(final int typeId, final int level, final int[] magics, final int attackId)
    {
        final BattleUnit u = new BattleUnit(this, typeId);
        BattleUnit.setLevel(u, level, false);
        for (int i = 0; magics != null && i < magics.length; i++)
        {
            BattleUnit.addSkill(u, magics[i], 1);
        }
        // Life and magic are filled after setLevel and the skills, so they take the final maxima.
        u.hp = u.maxHp;
        u.mp = u.maxMp;
        return u;
    }

    final Equipment createItem(final int id)
    {
        return this.createItem(id, Equipment.getLevelRequirement(id, this));
    }

    final Equipment createItem(final int id, final int level)
    {
        return new Equipment(this, id, level);
    }

    /**
     * The field is drawn straight from the tilesets, which load again on first use; only the view
     * needs to follow the player again.
     */
    final void buildTileCache()
    {
        this.refreshMapView();
    }

    final void clearBuffer(final boolean all)
    {
        this.map.releaseImages();
    }

    /**
     * Loads map mapId from /maps/<mapId>.map with its scripts /maps/<mapId>rs, ss and es, and puts
     * the player at pixel (x, y) facing dir.
     */
    final void enterLevel(final int mapId, final int x, final int y, final int dir)
    {
        this.currentMap = mapId;
        if (this.map != null)
        {
            // The old map's images are freed before the new map replaces it.
            this.map.unload();
        }
        this.map = new TileMap();
        this.map.load("/maps/" + mapId + ".map");
        // Per-map lists are emptied here because the rs, ss and es scripts below fill them again.
        this.actors = null;
        this.enemies = null;
        this.areas.removeAllElements();
        this.boxes.removeAllElements();
        this.encounterTable.removeAllElements();
        this.mapName = "";
        // mapEffect is cleared so that only the new map's scripts can set it; the check after the
        // scripts reads their value.
        mapEffect = 0;
        this.setWeather(0, null);
        this.player2 = new Actor(this, x, y, 0, 4, 0, 1, 1);
        this.player2.scrollsView = true;
        this.player2.state = dir;
        this.cursorX2 = x;
        this.cursorY = y;
        // Followers start on the player's tile and fan out as the player walks.
        for (int i = 0; i < this.extraSprites.size(); i++)
        {
            final Actor f = (Actor) this.extraSprites.elementAt(i);
            f.startX = x;
            f.startY = y;
        }
        // A key held across the map change must not walk the player on the new map.
        this.walkDir = -9;
        this.actionQueue.removeAllElements();
        this.lastArea = null;
        final MapScriptParser parser = new MapScriptParser(this);
        parser.loadRsScript(mapId);
        parser.loadSsScript(mapId);
        parser.loadEsScript(mapId);
        // The save name uses areaName, copied after the scripts have set mapName.
        this.areaName = this.mapName;
        if (mapEffect == 4 || mapEffect == 6)
        {
            this.setWeather(3, null);
        }
        this.boxImage = GfxUtil.loadImage(this.boxImage, "/map/box.png");
        Actor.setStandAnim(this.player2);
        this.nameTimer = 60;
        this.refreshMapView();
        // An @auto behaviour of an NPC plays as soon as the map is entered.
        for (int i = 0; this.actors != null && i < this.actors.length; i++)
        {
            // Element 1 of a behaviour row is its trigger flag, "1" for @auto. Only the first NPC
            // with such a row plays.
            if (this.actors[i].data != null && "1".equals(this.actors[i].data.elementAt(1)))
            {
                this.startRow(this.actors[i], this.actors[i].data);
                break;
            }
        }
        // musicId is the volume passed to setVolume; 0 keeps the music off.
        if (musicId > 0)
        {
            levelMusic = sound;
            sound.play(1);
            sound.setVolume(musicId);
            sound.restart();
        }
    }

    /**
     * Key 0 on the world map goes back to the field.
     */
    final void exitMapScreen()
    {
        WorldMapScreen.close();
    }

    /**
     * Fills a rectangle with a colour whose alpha lets the picture under it show, by tiling a
     * small image of that colour.
     */
    static void fillTiledRect(final Graphics g, final int x, final int y, final int w, final int h, final int argb)
    {
        // 256 = 16 x 16 pixels of one colour. The alpha byte of argb lets what is under it show:
        // 0x80 is about half.
        final int[] rgb = new int[256];
        for (int i = 0; i < rgb.length; i++)
        {
            rgb[i] = argb;
        }
        final Image tile = Image.createRGBImage(rgb, 16, 16, true);
        final int cx = g.getClipX();
        final int cy = g.getClipY();
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();
        // clipRect intersects with the current clip, so tiles running past the rectangle are cut.
        // The caller's clip comes back after.
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += 16)
        {
            for (int tx = x; tx < x + w; tx += 16)
            {
                g.drawImage(tile, tx, ty, 0);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    static boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2)
    {
        // The tests are strict, so rectangles that only touch do not overlap: a body at x 0 wide
        // 16 and a box at x 16 do not meet.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Centres the view on the player, within the map.
     */
    final void refreshMapView()
    {
        // +8 centres on the 16 px body. A player at x 200 on a 240 px screen gives 200 + 8 - 120 =
        // 88.
        this.camX = viewStart(this.player2.startX + 8 - (GameCanvas.screenWidth >> 1), this.map.mapWidth - GameCanvas.screenWidth);
        this.camY = viewStart(this.player2.startY + 8 - (GameCanvas.screenHeight >> 1), this.map.mapHeight - GameCanvas.screenHeight);
    }

    static void refreshState()
    {
        game.repaint();
        // serviceRepaints blocks until the paint is done, so the loading screen is on screen
        // before the slow load that follows.
        game.serviceRepaints();
    }

    static void releaseAnimations()
    {
        for (int i = 0; animCache != null && i < animCache.length; i++)
        {
            Animation.clear(animCache[i].target);
            animCache[i].target = null;
        }
    }

    /**
     * Back to walking on the field (state 2).
     */
    static void setStateWait()
    {
        state = 2;
    }

    /**
     * The world map has nothing to tell each frame.
     */
    final void showLevelCapMessage()
    {
    }

    /**
     * Usable goods, quest items and gems stack: one bag entry holds their count (ItemShop's
     * removeFromBag takes one from such a stack).
     */
    private boolean stacks(final int id)
    {
        final String group = Equipment.getGroupName(Equipment.getGroupIndex(id, this));
        // Equipment.level is the stack size for these items and the item's level for all others.
        return Equipment.isCombinable(id, this) || group.indexOf("任务物品") != -1 || group.indexOf("宝石") != -1;
    }

    /**
     * Puts an item into the bag of its group; items that stack join the stack already there.
     */
    final void addItem(final Equipment item)
    {
        // An item's group holds its item id here; getGroupIndex maps it to the bag.
        final int group = Equipment.getGroupIndex(item.group, this);
        final Vector bag = listItems(group);
        if (this.stacks(item.group))
        {
            for (int i = 0; i < bag.size(); i++)
            {
                final Equipment e = (Equipment) bag.elementAt(i);
                if (e.group == item.group)
                {
                    // The stack absorbs the new item's count: 3 added to a stack of 2 gives 5. The
                    // new object is not kept.
                    e.level += item.level;
                    return;
                }
            }
        }
        bag.addElement(item);
    }

    /**
     * A gem set into an item, as SaveManager rebuilds it.
     */
    final Equipment createGem(final int group, final int level)
    {
        return new Equipment(this, group, level);
    }

    /**
     * A unit's name for messages.
     */
    final String describeCard(final BattleUnit unit, final boolean x)
    {
        return BattleUnit.getName(unit.type);
    }

    /**
     * Nothing is cached for the quantity picker, so there is nothing to free when it opens or
     * closes (ItemShop.java:1039, 1363, 1422).
     */
    static void destroyIcons()
    {
    }

    /**
     * Darkens what is drawn behind the shop menu of ItemShop (mode 0).
     */
    static void drawBackground(final Graphics g)
    {
        fillTiledRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0x80000000);
    }

    /**
     * The tabs over the item grid at (x, y). They share the 141-pixel width of the grid panel
     * (ItemShop.java:1528); when they do not fit, they scroll so the selected one stays in view.
     */
    final void drawNameList(final Graphics g, final int x, final int y, final int selected, final String[] labels)
    {
        final int fh = GameCanvas.font.getHeight();
        int first = 0;
        int width = 0;
        for (int i = 0; i <= selected; i++)
        {
            width += GameCanvas.font.stringWidth(labels[i]) + 6;
        }
        while (width > 141)
        {
            width -= GameCanvas.font.stringWidth(labels[first++]) + 6;
        }
        for (int i = first, tx = x; i < labels.length; i++)
        {
            final int tw = GameCanvas.font.stringWidth(labels[i]) + 6;
            if (tx + tw > x + 141)
            {
                break;
            }
            g.setColor(i == selected ? 0xC0A060 : 0x102040);
            g.fillRect(tx, y, tw - 1, 14);
            g.setColor(i == selected ? 0x102040 : 0xC0A060);
            g.drawString(labels[i], tx + 3, y + (14 - fh >> 1), 20);
            tx += tw;
        }
    }

    /**
     * Draws text in the fill colour over a one-pixel outline.
     */
    static void drawOutlinedText(final Graphics g, final String text, final int x, final int y, final int outline, final int fill)
    {
        g.setColor(outline);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(fill);
        g.drawString(text, x, y, 20);
    }

    /**
     * A number in the 6x7 digit tiles of icons[15], the tiles the quantity picker draws
     * (ItemShop.java:1735).
     */
    static void drawScore(final Graphics g, final long value, final int x, final int y, final byte style)
    {
        final String text = String.valueOf(value);
        for (int i = 0; i < text.length(); i++)
        {
            GfxUtil.drawTileClip(g, icons[15], x + i * 6, y, 6, 7, text.charAt(i) - '0');
        }
    }

    /**
     * A vertical bar of the given height; the knob shows row pos of total rows.
     */
    static void drawScrollBar(final Graphics g, final int x, final int y, final int pos, final int total, final int height)
    {
        g.setColor(0x406080);
        g.fillRect(x, y, 4, height);
        if (total > 1)
        {
            final int knob = Math.max(6, height / total);
            g.setColor(0xC0A060);
            g.fillRect(x, y + (height - knob) * Math.min(pos, total - 1) / (total - 1), 4, knob);
        }
    }

    /**
     * A framed list of one line per item with the selected line highlighted.
     */
    final void drawScrollList(final Graphics g, final String[] items, final int x, final int y, final int w, final int h, final int selected)
    {
        final int fh = GameCanvas.font.getHeight();
        drawDialogFrame(g, x, y, w, h);
        for (int i = 0; i < items.length; i++)
        {
            if (i == selected)
            {
                g.setColor(0xC0A060);
                g.fillRect(x + 4, y + 5 + i * fh, w - 8, fh);
            }
            g.setColor(i == selected ? 0x102040 : 0xFFFFFF);
            g.drawString(items[i], x + (w >> 1), y + 5 + i * fh, 17);
        }
    }

    /**
     * The frame of a cell of the item grid; the icon inside is 16x16 at (x + 1, y + 1).
     */
    static void drawSlotHighlight(final Graphics g, final int x, final int y, final boolean selected)
    {
        g.setColor(selected ? 0xFFFF00 : 0x406080);
        g.drawRect(x, y, 17, 17);
        if (selected)
        {
            g.drawRect(x - 1, y - 1, 19, 19);
        }
    }

    /**
     * 商城 on the battle wheel opens the portable shop (at battle prices). 给予使用 in the bag,
     * which ItemShop only offers outside battle, opens the choice of the member the item is used
     * on (state 87), starting at the member ItemShop made the player.
     */
    final void enterShop()
    {
        if (this.battle != null)
        {
            this.openItemShop(0).enterShop();
            return;
        }
        this.memberIndex = Math.max(0, this.partyMembers.indexOf(this.player));
        logEntries.addElement(state + "@0");
        state = 87;
    }

    /**
     * 给予装备 of the bag; ItemShop never offers it (ItemShop.java:861-872).
     */
    final void enterTasks()
    {
    }

    static Vector listItems(final int group)
    {
        return itemBags[group];
    }

    /**
     * The items of every bag whose @type is slotType: 3, 4 and 5 are the armour pieces a gem of
     * @type 7, 8 or 9 goes into (ItemShop.java:117-123).
     */
    static Vector listItemsForSlot(final int slotType)
    {
        final Vector list = new Vector();
        for (int i = 0; i < itemBags.length; i++)
        {
            for (int j = 0; j < itemBags[i].size(); j++)
            {
                final Equipment e = (Equipment) itemBags[i].elementAt(j);
                // Bag i and Equipment.groups[i] share the same index.
                if (Equipment.groups[i].findAction(e.group).kind == slotType)
                {
                    list.addElement(e);
                }
            }
        }
        return list;
    }

    /**
     * Called before every key of the shop and sell lists (ItemShop.java:378, 661); they keep no
     * counter of their own, and GameScreen.counters is saved game data, so nothing is reset.
     */
    static void resetCounters()
    {
    }

    /**
     * The heal of the shop menu (200 silver): every member of the party stands with full life and
     * magic.
     */
    final void healParty()
    {
        for (int i = 0; i < this.partyMembers.size(); i++)
        {
            final BattleUnit u = (BattleUnit) this.partyMembers.elementAt(i);
            u.alive = true;
            u.hp = u.maxHp;
            u.mp = u.maxMp;
        }
    }

    /**
     * A used item leaves the bag: one of a stack, or the whole item.
     */
    final void useUpItem(final Equipment item)
    {
        // For a stack, the count drops by one and the entry goes only at 0. Items that do not
        // stack leave whole, and their level is untouched.
        if (!this.stacks(item.group) || --item.level <= 0)
        {
            listItems(Equipment.getGroupIndex(item.group, this)).removeElement(item);
        }
    }

    /**
     * 物品 on the battle wheel, and 道具物品 of the in-game menu: the bag.
     */
    final void openItemMenu()
    {
        this.openItemShop(0).resetItemList();
    }

    /**
     * The party got away: back to the field with nothing.
     */
    final void fleeBattle()
    {
        this.endBattle(false);
    }

    /**
     * True while a unit of the party side (or of the enemy side) still stands.
     */
    final boolean anyStanding(final boolean partySide)
    {
        final BattleUnit[] side = partySide ? this.party : this.enemySlots;
        for (int i = 0; i < side.length; i++)
        {
            if (side[i] != null && side[i].alive)
            {
                return true;
            }
        }
        // The enemy side is not beaten while foes still wait in the pool. The party side has no
        // pool.
        return !partySide && !this.enemyPool.isEmpty();
    }

    /**
     * Score points, kept in the saved collected count.
     */
    final void addScore(final int n)
    {
        this.collected += n;
    }

    /**
     * The shop panel grows (and, once closed, shrinks) a fifth a frame around the screen's middle;
     * true when it is fully open.
     */
    static boolean animatePanel(final Graphics g, final int w, final int h)
    {
        // debugMode true opens the panel and false closes it. menuDepth counts fifths from 1 to 5,
        // so opening from 1 takes 4 frames, and only then is true returned.
        if (debugMode ? menuDepth < 5 : menuDepth > 1)
        {
            menuDepth += debugMode ? 1 : -1;
            drawPanelFrame(g, GameCanvas.screenWidth - w * menuDepth / 5 >> 1, GameCanvas.screenHeight - h * menuDepth / 5 >> 1, w * menuDepth / 5, h * menuDepth / 5);
            return false;
        }
        return debugMode;
    }

    /**
     * Enters map scene again at pixel (x, y), as a bought activation does.
     */
    final void enterScene(final int x, final int y, final int scene, final boolean reload)
    {
        this.enterLevel(scene, x, y, this.player2.state);
    }

    /**
     * No scene of its own is held for the 必杀 time bonus to release; only that paid path, which
     * the default switches never reach, asks for one.
     */
    final Screen getScene()
    {
        return null;
    }

    /**
     * Every party member goes up one level.
     */
    final void levelUpAll()
    {
        for (int i = 0; i < this.partyMembers.size(); i++)
        {
            final BattleUnit u = (BattleUnit) this.partyMembers.elementAt(i);
            // exp is set to what the next level needs before advanceLevel, so every member reaches
            // it exactly.
            u.exp = u.expNeeded;
            BattleUnit.advanceLevel(u);
        }
    }

    /**
     * Draws the game scene under a dialog, or darkens the screen where there is none.
     */
    static void paintOverlay(final Graphics g)
    {
        if (instance != null && instance.battle != null)
        {
            instance.battle.render(g);
        }
        else if (instance != null && instance.map != null && instance.player2 != null)
        {
            instance.paintField(g);
        }
        else
        {
            fillTiledRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0x80000000);
        }
    }

    /**
     * Learning flight passes (1, 33); nothing in the game reads an entry level, so nothing is set.
     */
    final void setEntryLevel(final int a, final int b)
    {
    }

    /**
     * Today's date for a save name, as 2026-05-01 (a slash would end a colour mark).
     */
    static String getDate()
    {
        final Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence + 1. twoDigits turns 5 into "05".
        return c.get(Calendar.YEAR) + "-" + twoDigits(c.get(Calendar.MONTH) + 1) + "-" + twoDigits(c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The time of day for a save name, as 09:05.
     */
    static String getTime()
    {
        final Calendar c = Calendar.getInstance();
        return twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
    }

    /**
     * A follower that walks behind the player (character id index).
     */
    final void addFollower(final int index, final int x, final int y, final int dir, final int n)
    {
        final Actor a = new Actor(this, x, y, 0, 4, 0, index, 1);
        a.state = dir;
        this.extraSprites.addElement(a);
    }

    /**
     * Applies one historyLog entry to the loaded data tables (also when a game is loaded): 66 a
     * character's map figure "id|mapManID", 67 its head picture "id|path", 68 a monster's drops
     * "id|a&b,c&d,", 109 a monster's type "id|type". The other kinds are read from historyLog
     * where they matter.
     */
    static void restoreHistory(final int chapter, final String text)
    {
        final int bar = text.indexOf('|');
        if (chapter == 68)
        {
            final Vector drops = new Vector();
            // Each "a&b" pair must end with a comma, and a pair without one is not read. For
            // "12|3&50,7&10,", template 12 gets loot {{3, 50}, {7, 10}}.
            for (int i = bar + 1, end; (end = text.indexOf(',', i)) != -1; i = end + 1)
            {
                final int amp = text.indexOf('&', i);
                drops.addElement(new int[] { Integer.parseInt(text.substring(i, amp)), Integer.parseInt(text.substring(amp + 1, end)) });
            }
            final int[][] grid = new int[drops.size()][];
            drops.copyInto(grid);
            BattleUnit.templates[Integer.parseInt(text.substring(0, bar))].loot = grid;
        }
        else if (chapter == 66)
        {
            // 66 replaces the /option/mapman.txt entry of character id; getAnimation reads it the
            // next time.
            animDefs[Integer.parseInt(text.substring(0, bar))].extra = (short) Integer.parseInt(text.substring(bar + 1));
        }
        else if (chapter == 67)
        {
            animDefs[Integer.parseInt(text.substring(0, bar))].text = text.substring(bar + 1);
        }
        else if (chapter == 109)
        {
            BattleUnit.templates[Integer.parseInt(text.substring(0, bar))].flagCode = (byte) Integer.parseInt(text.substring(bar + 1));
        }
    }

    /**
     * The pixel x of the tile column that x lies in (100 gives 96).
     */
    static int toSlotX(final int x)
    {
        return x / TileMap.tileWidth * TileMap.tileWidth;
    }

    static int toSlotY(final int y)
    {
        return y / TileMap.tileHeight * TileMap.tileHeight;
    }

    public final void release()
    {
        if (this.map != null)
        {
            this.map.unload();
        }
        releaseAnimations();
        instance = null;
    }

    /**
     * A new game: the starting party (hero template 0), gold and empty bags, then the first map of
     * the world-map table behind the loading screen.
     */
    public final void loadResources()
    {
        menuState = 0;
        startLoading(false);
        refreshState();
        this.newGame();
        final LocationInfo start = WorldMapScreen.locations[0];
        // The start location gives the map id in type and its entry tile, which is turned into
        // pixels here.
        this.enterLevel(start.type, tileToX(start.entryX), tileToY(start.entryY), start.state);
        setStateWait();
    }

    /**
     * Clears the game state for a new game. The start location of the world map is open.
     */
    private void newGame()
    {
        // A new game starts with 500 silver.
        gold = 500;
        for (int i = 0; i < itemBags.length; i++)
        {
            itemBags[i].removeAllElements();
        }
        this.actionQueue = new Vector();
        this.taskList = new Vector();
        this.historyList = new Vector();
        this.areas = new Vector();
        this.boxes = new Vector();
        this.encounterTable = new Vector();
        this.openedBoxes = "";
        this.markedFlags = "";
        this.historyLog = new Vector();
        this.extraSprites = new Vector();
        this.lastChoices = new byte[3][4];
        // An enemy under 30 % of its life may flee, one time in five.
        this.spawnRates = new byte[] { 0, 30, 20 };
        this.idleList = new Vector();
        // Room for 32 stage flags; SET_STAGE (108) must stay below that.
        stageDone = new boolean[32];
        for (int i = 0; i < chapters.length; i++)
        {
            chapters[i].isLocked = chapters[i].isEnabled = false;
        }
        for (int i = 0; i < equipGrid.length; i++)
        {
            for (int j = 0; j < equipGrid[i].length; j++)
            {
                equipGrid[i][j].kind = 0;
            }
        }
        reputation = 0;
        this.heroSeal = 0;
        // Rewards count once until doubled; bought features come back from their records.
        difficulty = gameStage = phase = 1;
        canFly = busy = false;
        // Shop.loadSaveData runs after the resets, so bought features come back over them.
        Shop.loadSaveData();
        this.baseDuration = 1;
        speed = 2;
        unlockFlags = new boolean[WorldMapScreen.locations.length];
        // Location 0 is the start and is always open in a new game.
        unlockFlags[0] = true;
        counters = new int[4];
        slotCounts = new int[2];
        this.itemCounts = new int[4];
        this.cellGrid = new byte[0][0];
        this.slotEnabled = new boolean[0];
        this.statusText = "";
        this.chatText = "";
        this.saveFile = "";
        this.partyMembers = new Vector();
        // The party starts as hero template 0 at level 1, with full life and magic.
        this.partyMembers.addElement(this.createBattleUnit(0, 1, null, -1));
    }

    public final void update()
    {
        // frameCounter runs 0 to 1000 and back to 0. Every blink and roll that uses it restarts
        // there.
        if (++frameCounter > 1000)
        {
            frameCounter = 0;
        }
        switch (state)
        {
        case 2:
            this.updateField();
            break;
        case 7:
            advanceMessage();
            break;
        case 72:
            WorldMapScreen.instance.update();
            break;
        case 16:
        case 19:
        case 88:
            this.battle.update();
            // A foe of the pool takes the slot of one that has fallen.
            for (int i = 0; this.battle != null && i < teamSize && this.messages.isEmpty() && !this.enemyPool.isEmpty(); i++)
            {
                final BattleUnit foe = this.enemySlots[i];
                if (foe != null && !foe.alive && foe.state == 0)
                {
                    this.actorIndex = i;
                    this.battle.replaceFallenEnemy();
                }
            }
            break;
        }
    }

    public final void paint(final Graphics g)
    {
        if (state == 7 || state == 8)
        {
            // A message or question is drawn over the screen that shows it.
            this.paintScreen(g, messageReturnState);
            paintDialog(g);
            return;
        }
        this.paintScreen(g, state);
    }

    public final void onKey(final int key)
    {
        switch (state)
        {
        case 2:
            this.fieldKey(key);
            break;
        case 7:
            // A key closes the message at once: the pre-decrement in advanceMessage takes 0 to -1.
            messageTimer = 0;
            advanceMessage();
            break;
        case 8:
            // The question goes back to the state that asked it; a yes sends the key there again
            // with busy2 set.
            if (key == -7)
            {
                state = messageReturnState;
                if (this.sms != null)
                {
                    this.smsAnswer(false);
                }
            }
            else if (key == 53 || key == -6 || key == -5)
            {
                // busy2 is set before the key is sent back, so the asker (purchase, for one) knows
                // this call is the confirmed one.
                busy2 = true;
                state = messageReturnState;
                if (this.sms != null)
                {
                    this.smsAnswer(true);
                }
                else
                {
                    // messageReturnState is now the state, so the handler that asked runs again
                    // with the same key.
                    this.onKey(key);
                }
            }
            break;
        case 72:
            WorldMapScreen.instance.handleKey(key);
            break;
        case 16:
            this.battle.onKey(key);
            break;
        case 123:
            this.saveKey(key);
            break;
        case 124:
            this.gameMenuKey(key);
            break;
        case 85:
            this.battleView.handleKey(key);
            break;
        case 87:
            this.memberKey(key);
            break;
        case 78:
            MenuScreen.scrollHelp(key);
            break;
        case 80:
            MenuScreen.handleVolumeKey(key);
            break;
        case 84:
            Shop.handleKey(key, this);
            break;
        case 19:
            this.battle.onSkillMenuKey(key);
            break;
        case 88:
            this.battle.onTargetKey(key);
            break;
        }
    }

    /**
     * A released arrow key stops the walk at the next tile.
     */
    public final void onKeyRepeat(final int key)
    {
        this.walkDir = -9;
    }

    /**
     * Field keys: arrows (2/4/6/8) walk, fire (5) talks to or opens what the player faces, 3
     * toggles flying once it is learnt. While a script runs, keys page its dialogue or choose.
     */
    private void fieldKey(final int key)
    {
        if (this.runRow != null)
        {
            this.scriptKey(key);
            return;
        }
        switch (key)
        {
        case -1:
        case 50:
            this.walk(0);
            break;
        case -2:
        case 56:
            this.walk(2);
            break;
        case -3:
        case 52:
            this.walk(-1);
            break;
        case -4:
        case 54:
            this.walk(1);
            break;
        case -5:
        case 53:
            this.interact();
            break;
        case 51:
            if (canFly)
            {
                this.flying = !this.flying;
            }
            break;
        // With rightOpen, -7 falls through to -6 and opens the menu too; without it, -7 does
        // nothing.
        case -7:
            if (!this.rightOpen)
            {
                break;
            }
        case -6:
            logEntries.addElement(state + "@0");
            state = 124;
            this.gameMenuIndex = 0;
            break;
        }
    }

    private void walk(final int dir)
    {
        this.walkDir = dir;
        // The key is queued as well, so a press that is over before the next aligned frame still
        // makes its step.
        this.actionQueue.addElement(new Integer(dir));
    }

    private void scriptKey(final int key)
    {
        if (this.waitKey != -99)
        {
            // GETKEY_EVENT: only its key goes on.
            if (key == this.waitKey)
            {
                this.waitKey = -99;
                this.pictureText = null;
                this.resume();
            }
            return;
        }
        if (this.choice != null)
        {
            if (key == -1 || key == 50)
            {
                // Adding length - 1 steps back and wraps: with 3 options, 0 goes to 2.
                this.choiceIndex = (this.choiceIndex + this.choice.options.length - 1) % this.choice.options.length;
            }
            else if (key == -2 || key == 56)
            {
                this.choiceIndex = (this.choiceIndex + 1) % this.choice.options.length;
            }
            else if (key == -5 || key == 53 || key == -6)
            {
                final MessageEvent m = this.choice;
                this.choice = null;
                clearDialogTarget(m);
                // An option whose behaviour id is not found leaves the row as it is, so the script
                // goes on after the choice.
                this.jump(m.owner, m.values[this.choiceIndex]);
                this.advanceQueue();
            }
            return;
        }
        if (key != -5 && key != 53 && key != -6 && key != -7)
        {
            return;
        }
        if (this.picture != null || this.pictureText != null)
        {
            this.picture = null;
            this.pictureText = null;
            // A chapter title (122) ends its black screen with the key; other pictures keep it as
            // it was.
            this.black &= currentEvent.code != 122;
            this.resume();
        }
        else if (this.talk != null)
        {
            // A skippable line (@isskip) skips the rest of the dialogue on the right soft key.
            if (key == -7 && this.talk.skippable)
            {
                // runIndex already points past this line. The loop moves to the first event of
                // another kind; -1 on a group change becomes 0 through the loop's increment.
                for (Vector g; this.runGroup < this.runRow.size(); this.runIndex++)
                {
                    g = (Vector) this.runRow.elementAt(this.runGroup);
                    if (this.runIndex >= g.size())
                    {
                        this.runGroup++;
                        this.runIndex = -1;
                    }
                    else if (((GameEvent) g.elementAt(this.runIndex)).code != 0)
                    {
                        break;
                    }
                }
                // endTalk then goes on at the event the loop stopped on.
                this.endTalk();
                return;
            }
            // A page is three lines, the number paintTalk draws.
            this.talkPage += 3;
            if (this.talkPage >= this.talkLines.length)
            {
                this.endTalk();
            }
        }
    }

    /**
     * Fire on the field: opens the box in front of the player, or runs the behaviour of the NPC or
     * area there.
     */
    private void interact()
    {
        // The tile in front of the player: -1 left, 1 right, 0 up, 2 down.
        final int fx = this.player2.startX + (this.player2.state == -1 ? -16 : this.player2.state == 1 ? 16 : 0);
        final int fy = this.player2.startY + (this.player2.state == 0 ? -16 : this.player2.state == 2 ? 16 : 0);
        // A box comes before an NPC and an NPC before an area; the first match is all that runs.
        for (int i = 0; i < this.boxes.size(); i++)
        {
            final Box b = (Box) this.boxes.elementAt(i);
            if (rectsOverlap(fx, fy, 16, 16, b.x, b.y, 16, 16))
            {
                this.openBox(b);
                return;
            }
        }
        for (int i = 0; this.actors != null && i < this.actors.length; i++)
        {
            final Actor a = this.actors[i];
            if (shown(a) && a.data != null && rectsOverlap(fx, fy, 16, 16, a.startX, a.startY, 16, 16))
            {
                this.startRow(a, a.data);
                return;
            }
        }
        for (int i = 0; i < this.areas.size(); i++)
        {
            final TextItem t = (TextItem) this.areas.elementAt(i);
            // Flag "0" areas run on fire; flag "1" areas run on stepping in (stepDone).
            if (t.data != null && "0".equals(t.data.elementAt(1)) && rectsOverlap(fx, fy, 16, 16, t.startX, t.startY, t.areaWidth, t.areaHeight))
            {
                this.startRow(t, t.data);
                return;
            }
        }
    }

    private static boolean shown(final Actor a)
    {
        return a.active && !a.deleted && !a.deletedOnMap;
    }

    /**
     * Opens a treasure box once: its items, money, life, magic and experience go to the party, a
     * message tells what was found, and openedBoxes keeps it opened.
     */
    private void openBox(final Box b)
    {
        // The ids are framed by '*' and '&', so "*1&" is never found inside "*11&".
        this.openedBoxes = this.openedBoxes + "*" + b.id + "&";
        this.boxes.removeElement(b);
        final StringBuffer got = new StringBuffer("打开宝箱，获得：");
        for (int i = 0; i < b.items.length; i++)
        {
            if (b.items[i] == null)
            {
                continue;
            }
            if (this.stacks(b.items[i].group))
            {
                // The box's own item object becomes the stack, with its count as level.
                b.items[i].level = b.counts[i];
                this.addItem(b.items[i]);
            }
            else
            {
                // Items that do not stack come as new objects, one per count.
                for (int n = 0; n < b.counts[i]; n++)
                {
                    this.addItem(this.createItem(b.items[i].group));
                }
            }
            got.append(Equipment.getDisplayName(null, b.items[i].group, this)).append('x').append(b.counts[i]).append(' ');
        }
        if (b.money > 0)
        {
            gold += b.money;
            got.append("银两").append(b.money).append(' ');
        }
        for (int i = 0; i < this.partyMembers.size(); i++)
        {
            final BattleUnit u = (BattleUnit) this.partyMembers.elementAt(i);
            u.hp = Math.min(u.maxHp, u.hp + b.addLife);
            u.mp = Math.min(u.maxMp, u.mp + b.addMag);
            u.exp += b.addExp;
        }
        if (b.addLife > 0)
        {
            got.append("体力").append(b.addLife).append(' ');
        }
        if (b.addMag > 0)
        {
            got.append("内力").append(b.addMag).append(' ');
        }
        if (b.addExp > 0)
        {
            got.append("经验").append(b.addExp);
        }
        queueMessage(got.toString(), null);
    }

    /**
     * One field frame: the player walks, NPCs wander, everything animates.
     */
    private void updateField()
    {
        this.movePlayer();
        // cursorX2/cursorY hold where the player stands, which a save keeps.
        this.cursorX2 = this.player2.startX;
        this.cursorY = this.player2.startY;
        for (int i = 0; this.actors != null && i < this.actors.length; i++)
        {
            final Actor a = this.actors[i];
            // tileX 1 marks a wanderer. speak and walkTo move it to tileY and set tileX to 0, so a
            // speaking or walking NPC does not wander.
            if (a.tileX == 1 && this.scriptOwner == null)
            {
                this.wander(a);
            }
            Actor.advanceFrame(a);
        }
        for (int i = 0; this.enemies != null && i < this.enemies.length; i++)
        {
            Actor.advanceFrame(this.enemies[i]);
        }
        Actor.advanceFrame(this.player2);
        for (int i = 0; i < this.extraSprites.size(); i++)
        {
            Actor.advanceFrame((Actor) this.extraSprites.elementAt(i));
        }
        for (int i = 0; this.particles != null && i < this.particles.length; i++)
        {
            this.particles[i].tick();
        }
        if (this.nameTimer > 0)
        {
            this.nameTimer--;
        }
        this.updateScene();
    }

    /**
     * The player walks tile by tile: a step that has begun is finished after the key is
     * released, and a step that runs into someone goes back to the tile it left.
     */
    private void movePlayer()
    {
        final Actor p = this.player2;
        // New input is read only on tile edges; between them the step already begun goes on.
        final boolean aligned = p.startX % 16 == 0 && p.startY % 16 == 0;
        if (aligned)
        {
            // A tapped key is queued, so a press shorter than a frame still makes its step.
            if (this.runRow != null || this.walkDir == -9 && this.actionQueue.isEmpty())
            {
                Actor.setStandAnim(p);
                return;
            }
            // The held direction is used unless a queued tap comes first.
            p.state = this.walkDir;
            this.lastX = p.startX;
            this.lastY = p.startY;
            if (!this.actionQueue.isEmpty())
            {
                p.state = ((Integer) this.actionQueue.elementAt(0)).intValue();
                this.actionQueue.removeElementAt(0);
            }
        }
        if (!Actor.tryMove(p, this.flying ? 2 * this.walkSpeed : this.walkSpeed))
        {
            if (!aligned)
            {
                // A blocked step turns back: 0 and 2 swap, and negating swaps -1 and 1. At a tile
                // edge the player just stays.
                p.state = p.state == 0 ? 2 : p.state == 2 ? 0 : -p.state;
            }
            return;
        }
        // stepDone runs only when a step ends exactly on a tile, which walkSpeed dividing 16 makes
        // sure of.
        if (p.startX % 16 == 0 && p.startY % 16 == 0)
        {
            this.stepDone();
        }
    }

    /**
     * After each whole step: an @auto area that the player has just entered runs.
     */
    private void stepDone()
    {
        this.turnCount++;
        // Followers take the tile of the one ahead of them.
        for (int i = 0, x = this.lastX, y = this.lastY; i < this.extraSprites.size(); i++)
        {
            final Actor f = (Actor) this.extraSprites.elementAt(i);
            final int fx = f.startX;
            final int fy = f.startY;
            // It faces the tile it moves to.
            f.state = fx < x ? 1 : fx > x ? -1 : fy < y ? 2 : 0;
            f.startX = x;
            f.startY = y;
            Actor.updateAnimation(f);
            x = fx;
            y = fy;
        }
        TextItem in = null;
        for (int i = 0; i < this.areas.size(); i++)
        {
            final TextItem t = (TextItem) this.areas.elementAt(i);
            // Of overlapping areas, the last in the list counts.
            if (rectsOverlap(this.player2.startX, this.player2.startY, 16, 16, t.startX, t.startY, t.areaWidth, t.areaHeight))
            {
                in = t;
            }
        }
        // Encounters come after some steps on a map with an @appearEnemy table, not in flight.
        if (!this.flying && !this.encounterTable.isEmpty() && --this.stepsToFight <= 0)
        {
            this.stepsToFight = 10 + GfxUtil.randomInt(random, 10);
            this.lastArea = in;
            this.walkDir = -9;
            this.actionQueue.removeAllElements();
            this.encounter();
            return;
        }
        // lastArea keeps an area from running again while the player stays in it; leaving and
        // coming back runs it again.
        if (in != null && in != this.lastArea && in.data != null && "1".equals(in.data.elementAt(1)))
        {
            this.lastArea = in;
            this.walkDir = -9;
            this.actionQueue.removeAllElements();
            this.startRow(in, in.data);
        }
        this.lastArea = in;
    }

    /**
     * An NPC with @walk now and then walks one tile in a random direction, staying within its
     * step count of where it first stood.
     */
    private void wander(final Actor a)
    {
        if (!a.moving2)
        {
            // A step starts on about one frame in 40.
            if (GfxUtil.randomInt(random, 40) != 0)
            {
                Actor.setStandAnim(a);
                return;
            }
            // (0, 0) means no home yet, so the home is taken from where the NPC first stands.
            if (a.homeX == 0 && a.homeY == 0)
            {
                Actor.setHome(a, a.startX, a.startY);
            }
            Actor.setDirection(a, GfxUtil.randomInt(random, 4) - 1);
            final int nx = a.startX + (a.pendingDir == -1 ? -16 : a.pendingDir == 1 ? 16 : 0);
            final int ny = a.startY + (a.pendingDir == 0 ? -16 : a.pendingDir == 2 ? 16 : 0);
            // It never goes more than wanderSteps tiles from home: 2 steps is 32 px either way.
            if (Math.abs(nx - a.homeX) > a.wanderSteps * 16 || Math.abs(ny - a.homeY) > a.wanderSteps * 16)
            {
                return;
            }
            a.state = a.pendingDir;
            a.moving2 = true;
        }
        if (Actor.tryMove(a, a.speed))
        {
            a.moveStep += a.speed;
        }
        else if (a.moveStep > 0)
        {
            // Blocked after part of a step, it turns back. moveStep becomes 16 minus what was
            // walked, so walking that much back again reaches 16: moved 6, set to 10, 6 more.
            a.state = a.state == 0 ? 2 : a.state == 2 ? 0 : -a.state;
            a.moveStep = 16 - a.moveStep;
        }
        else
        {
            // Blocked before moving, it gives up the step.
            a.moving2 = false;
        }
        if (a.moveStep >= 16)
        {
            a.moving2 = false;
            a.moveStep = 0;
        }
    }

    /**
     * Runs a behaviour row of owner from its first event group.
     */
    private void startRow(final Timeline owner, final Vector row)
    {
        this.scriptOwner = owner;
        this.runRow = row;
        // A row's events start at entry 4; entry 1 holds the trigger flag that is read as "0" or
        // "1".
        this.runGroup = 4;
        this.runIndex = 0;
        this.advanceQueue();
    }

    /**
     * Continues the running script at the behaviour row id of owner.
     */
    private void jump(final Timeline owner, final int id)
    {
        final Vector row = owner.findRow(id);
        // An unknown id leaves the running row where it is.
        if (row != null)
        {
            this.scriptOwner = owner;
            this.runRow = row;
            this.runGroup = 4;
            this.runIndex = 0;
        }
    }

    /**
     * Carries out one script event. Returns true when the next event may follow at once, false
     * when this one waits for the player or for time to pass.
     */
    private boolean runEvent(final GameEvent e)
    {
        // c is null for events that are not Commands; only cases of Command events may read it.
        final Command c = e instanceof Command ? (Command) e : null;
        switch (e.code)
        {
        case 0:
            this.speak((TextEvent) e);
            return false;
        case 4:
        {
            final SceneArgs s = (SceneArgs) e;
            // The script ends before the map change, so an @auto behaviour of the new map can
            // start its own row.
            this.endScript();
            this.changeMap(s.stage, s.x, s.y, s.dir);
            return false;
        }
        case 11:
            this.deleteBehaviour(c.index);
            return true;
        case 12:
            this.choice = (MessageEvent) e;
            this.choiceIndex = 0;
            return false;
        case 19:
            this.endScript();
            WorldMapScreen.show(this, c.index, 0, 0, -1, 2);
            return false;
        case 20:
            return this.gain(c.posX, c.posY);
        case 21:
            if (this.findTask(c.index) == null)
            {
                this.taskList.addElement(new ItemRegistry(this, c.index));
                if (c.active)
                {
                    return this.tell("接受任务：" + ItemRegistry.getNameById(c.index, this));
                }
            }
            return true;
        case 24:
            this.endScript();
            WorldMapScreen.show(this, this.listIndex, 0, 1, -1, 2);
            return false;
        case 25:
        case 55:
            // 25 and 55 both take one of the item away.
            return this.lose(c.index, 1);
        case 26:
        case 44:
        {
            final ItemRegistry t = this.findTask(c.index);
            if (t != null)
            {
                t.isClaimed = true;
                // 26 keeps the task active and 44 does not; both claim it.
                t.isActive = e.code == 26;
                return this.tell("完成任务：" + ItemRegistry.getNameById(c.index, this));
            }
            return true;
        }
        case 27:
        case 28:
        case 29:
        {
            // The equipment shop opens on its menu (buy, exchange, sell, heal), the item shop on
            // the usable goods, the scroll shop on everything shops show.
            this.endScript();
            final ItemShop shop = this.openItemShop(e.code);
            if (e.code == 28)
            {
                shop.enterShop();
            }
            else if (e.code == 29)
            {
                shop.enterTradeList();
            }
            return false;
        }
        case 30:
            // All of the item goes.
            return this.lose(c.index, this.countItem(c.index));
        case 31:
            gold += c.index;
            return this.tell("获得银两" + c.index);
        case 32:
        case 40:
            for (int i = 0; i < this.partyMembers.size(); i++)
            {
                final BattleUnit u = (BattleUnit) this.partyMembers.elementAt(i);
                // 32 heals and revives everyone. 40 raises only the fallen, with full life and
                // their magic as it was.
                if (e.code == 32 || u.hp <= 0)
                {
                    u.alive = true;
                    u.hp = u.maxHp;
                    u.mp = e.code == 32 ? u.maxMp : u.mp;
                }
            }
            return true;
        case 33:
        case 34:
        case 106:
            // The win (39) and game-over (40) pages and the ending scroll (82) are the menu's.
            this.endScript();
            state = e.code == 33 ? 39 : e.code == 34 ? 40 : 82;
            game.pendingScreenId = 1;
            game.subScreenId = state;
            return false;
        case 35:
            // SEND_SMS_EVENT asks with its @hints and @price; smsAnswer goes on.
            this.sms = c;
            startMessage(c.text + "（" + c.level + "元）");
            return false;
        case 36:
            this.join(c.target);
            return this.tell(BattleUnit.getName(c.target.type) + "加入队伍");
        case 37:
            this.jump(this.scriptOwner, c.index);
            return true;
        case 38:
        {
            // A scripted fight: with its hint on, the foes are named first.
            final StringBuffer foes = new StringBuffer("遭遇：");
            for (int i = 0; i < c.items.size(); i++)
            {
                foes.append(BattleUnit.getName(((BattleUnit) c.items.elementAt(i)).type)).append(' ');
            }
            this.startBattle(c.items, c);
            // The script's place is kept in runRow; the bag or shop of the battle must not take
            // the fight event for one that waits on them.
            currentEvent = null;
            if (c.active)
            {
                queueMessage(foes.toString(), null);
            }
            return false;
        }
        case 39:
            state = c.index;
            return true;
        case 105:
            if (!this.encounterTable.isEmpty())
            {
                this.encounter();
            }
            // The script goes on at once only when no battle started; otherwise endBattle resumes
            // it.
            return this.battle == null;
        case 41:
            this.endScript();
            this.changeMap(c.index, this.player2.startX, this.player2.startY, this.player2.state);
            return false;
        case 42:
        case 46:
        case 57:
        case 75:
            return this.branch(this.partyHas(e.code, c.index), c.posX, c.posY);
        case 43:
        case 85:
            this.leave(c.index);
            return true;
        case 45:
            this.taskList.removeElement(this.findTask(c.index));
            return true;
        case 47:
            return this.branch(gold >= c.index, c.posX, c.posY);
        case 48:
            gold = Math.max(0, gold - c.index);
            return this.tell("失去银两" + c.index);
        case 49:
            // i stops at 1, so the leader stays. Members of template 3 or above leave.
            for (int i = this.partyMembers.size() - 1; i > 0; i--)
            {
                if (((BattleUnit) this.partyMembers.elementAt(i)).type >= 3)
                {
                    this.partyMembers.removeElementAt(i);
                }
            }
            return true;
        case 51:
            this.endScript();
            this.loadResources();
            return false;
        case 53:
            return this.branch(reputation >= c.index, c.posX, c.posY);
        case 54:
            return this.branch(this.countItem(c.index) > 0, c.posX, c.posY);
        case 58:
            this.newGame();
            return true;
        case 68:
        {
            final TextEvent m = (TextEvent) e;
            this.remember(68, m.position + "|" + m.name);
            return true;
        }
        case 70:
        case 71:
        case 73:
        case 74:
            // A role deleted for the whole game (70/71) or a monster taken out of the encounters
            // (73/74) is kept in historyLog, so that it stays so and is saved.
            this.forget(e.code - (e.code % 2 == 0 ? 0 : 1), String.valueOf(c.index));
            if (e.code % 2 == 0)
            {
                this.remember(e.code, String.valueOf(c.index));
            }
            this.markRoles();
            return true;
        case 72:
            canFly = c.index == 1;
            // Flight ends when it is unlearnt.
            this.flying &= canFly;
            return true;
        case 76:
            // This asks whether there are at least posY of item posX, and branches to offsetX or
            // offsetY.
            return this.branch(this.countItem(c.posX) >= c.posY, c.offsetX, c.offsetY);
        case 77:
        case 78:
            this.forget(77, c.posX + "&" + c.posY);
            if (e.code == 77)
            {
                this.remember(77, c.posX + "&" + c.posY);
            }
            this.markRoles();
            return true;
        case 79:
        {
            boolean all = true;
            for (int i = 0; i < c.values.length; i++)
            {
                // Every listed item must be held in its count.
                all &= this.countItem(c.values[i]) >= c.counts[i];
            }
            return this.branch(all, c.posX, c.posY);
        }
        case 80:
            for (int i = 0; i < c.values.length; i++)
            {
                this.lose(c.values[i], c.counts[i]);
            }
            return true;
        case 82:
            reputation += c.index;
            return this.tell("声望增加" + c.index);
        case 84:
        case 100:
        {
            // 100 joins at level posY; 84 joins at the leader's level.
            final BattleUnit u = this.createBattleUnit(c.index, e.code == 100 ? c.posY : ((BattleUnit) this.partyMembers.elementAt(0)).level, null, -1);
            this.join(u);
            return this.tell(BattleUnit.getName(u.type) + "加入队伍");
        }
        case 86:
            for (int i = 0; i < this.partyMembers.size(); i++)
            {
                this.gainExp((BattleUnit) this.partyMembers.elementAt(i), c.index);
            }
            return this.tell("获得经验" + c.index);
        case 87:
            this.addFollower(c.index, this.player2.startX, this.player2.startY, this.player2.state, 0);
            return true;
        case 88:
            for (int i = this.extraSprites.size() - 1; i >= 0; i--)
            {
                if (((Actor) this.extraSprites.elementAt(i)).height == c.index)
                {
                    this.extraSprites.removeElementAt(i);
                }
            }
            return true;
        case 91:
            this.openSave();
            return false;
        case 92:
            unlockFlags[c.index] = true;
            return this.tell("开启新地点：" + WorldMapScreen.locations[c.index].name);
        case 93:
            return this.tell(BattleUnit.getName(c.index));
        case 98:
            this.endScript();
            return false;
        case 101:
        case 115:
            this.learnTalent(c.index);
            return true;
        case 108:
            stageDone[c.index] = true;
            return true;
        case 109:
            this.remember(109, c.posX + "|" + c.posY);
            return true;
        case 114:
            this.listIndex = c.index;
            return true;
        case 116:
            return this.tell(c.name);
        case 117:
            for (int i = 0; i < this.partyMembers.size(); i++)
            {
                final BattleUnit u = (BattleUnit) this.partyMembers.elementAt(i);
                if (u.type == c.posX)
                {
                    BattleUnit.addSkill(u, c.posY, c.offsetX);
                }
            }
            return true;
        case 118:
            for (int i = 0; i < this.partyMembers.size(); i++)
            {
                final BattleUnit u = (BattleUnit) this.partyMembers.elementAt(i);
                // This never kills: life 30 less 50 leaves 1.
                u.hp = Math.max(1, u.hp - c.index);
            }
            return true;
        case 119:
            this.levelUpAll();
            return true;
        case 121:
        case 127:
            return this.achieve(c.index, e.code == 121);
        case 124:
            return this.branch(this.playGame(c.index), c.posX, c.posY);
        case 125:
        {
            ItemRegistry t = this.findTask(c.values[0]);
            if (t == null)
            {
                this.taskList.addElement(t = new ItemRegistry(this, c.values[0]));
            }
            // This sets the task's claimed and active flags from values 1 and 2. If the owner has
            // row values[3], that row becomes its behaviour.
            t.isClaimed = c.values[1] != 0;
            t.isActive = c.values[2] != 0;
            if (c.owner != null && c.owner.findRow(c.values[3]) != null)
            {
                c.owner.data = c.owner.findRow(c.values[3]);
            }
            return true;
        }
        case 1:
        case 2:
            this.movie = e.code == 1;
            return true;
        case 3:
            this.walkTo((WalkEvent) e);
            // A blocking walk waits for the NPC to arrive; others go on at once.
            return !((WalkEvent) e).blocking;
        case 5:
        case 69:
        case 111:
        case 113:
        case 122:
        case 126:
        case 128:
        {
            // Pictures and texts shown until a key: a hint (5) or poem (69) over its picture, a
            // CG (111), words (113, 126, 128), a chapter title (122).
            final String path = e.code == 111 ? c.name : e.code == 126 ? c.label : e instanceof TextEvent ? ((TextEvent) e).title : null;
            // An empty or missing path shows text only.
            this.picture = path == null || path.length() == 0 ? null : GfxUtil.loadImage(null, path);
            this.pictureText = e.code == 111 ? null : e instanceof TextEvent ? ((TextEvent) e).name : c.name;
            this.black = e.code == 122 || this.black;
            return false;
        }
        case 6:
        {
            final Effect f = (Effect) e;
            // The target is centred and kept within the map as refreshMapView does.
            this.focusX = viewStart(f.targetX + 8 - (GameCanvas.screenWidth >> 1), this.map.mapWidth - GameCanvas.screenWidth);
            this.focusY = viewStart(f.targetY + 8 - (GameCanvas.screenHeight >> 1), this.map.mapHeight - GameCanvas.screenHeight);
            // At least 1 px a frame, so the pan always reaches its target.
            this.focusSpeed = Math.max(1, f.speed);
            this.focusBack = f.panBack;
            return false;
        }
        case 8:
        case 9:
        case 99:
        case 103:
            this.quake = e.code == 8 || e.code == 99;
            if (e.code == 99)
            {
                this.flashTimer = 6;
            }
            return true;
        case 10:
            this.flashTimer = 6;
            this.waitTimer = 6;
            return false;
        case 13:
        case 132:
            c.owner.setPhase(c.index, this.getAnimation(c.owner));
            return true;
        case 14:
        case 22:
        {
            final Actor a = (Actor) c.owner;
            a.state = c.index;
            if (e.code == 22)
            {
                a.startX = c.posX;
                a.startY = c.posY;
            }
            Actor.setStandAnim(a);
            if (a == this.player2)
            {
                this.refreshMapView();
            }
            return true;
        }
        case 15:
        case 62:
        case 102:
        case 133:
            // A wait (15), a transition (62, and MOBIAN as a fade), a flock of birds (102).
            this.waitTimer = e.code == 15 ? c.index : e.code == 102 ? 60 : 12;
            this.effectKind = e.code == 62 ? c.index : e.code == 133 ? 0 : -1;
            return false;
        case 16:
            this.hint = ((TextEvent) e).name;
            this.hintTimer = 90;
            return true;
        case 59:
        case 94:
        case 95:
            this.blinking = (Actor) c.owner;
            this.blinkKind = e.code;
            // Blinking or shaking lasts 30 frames, then the script goes on.
            this.waitTimer = 30;
            return false;
        case 60:
            c.owner.active = c.index == 1;
            return true;
        case 61:
        case 89:
            this.sceneAnim = new Animation(c.name);
            this.sceneSeq = e.code == 89 ? c.index : 0;
            // 89 turns its tile into screen coordinates once, so a later camera move does not move
            // it.
            this.sceneX = e.code == 89 ? tileToX(c.posX) - this.camX : GameCanvas.screenWidth >> 1;
            this.sceneY = e.code == 89 ? tileToY(c.posY) - this.camY : GameCanvas.screenHeight >> 1;
            this.sceneFrame = 0;
            return false;
        case 63:
        case 64:
            this.setWeather(e.code == 63 ? c.index : 0, e);
            return true;
        case 66:
        case 67:
        {
            final Timeline t = e.code == 66 ? c.owner : ((TextEvent) e).handler;
            // This is the "id|value" form that restoreHistory parses for 66 and 67.
            this.remember(e.code, t.height + "|" + (e.code == 66 ? String.valueOf(c.index) : ((TextEvent) e).name));
            return true;
        }
        case 96:
            // Both speeds divide 16, as movePlayer's tile alignment needs.
            this.walkSpeed = c.index == 0 ? 4 : 8;
            return true;
        case 97:
            this.night = c.index != 0;
            return true;
        case 104:
        case 129:
            // TOUCHOPEN (110) and the other controls of DO_OPEN_CLOSE have nothing to switch here:
            // touches come through the canvas as soft keys.
            if (e.code == 104 || c.posX == 0)
            {
                // 129 changes the right soft key only when posX is 0.
                this.rightOpen = (e.code == 104 ? c.index : c.posY) == 1;
            }
            return true;
        case 107:
            this.waitKey = ((TextEvent) e).index;
            this.pictureText = ((TextEvent) e).name;
            return false;
        case 112:
            this.black = c.index == 1;
            return true;
        case 120:
            levelMusic = sound;
            if (musicId > 0)
            {
                sound.play(c.index);
                sound.setVolume(musicId);
                sound.restart();
            }
            return true;
        case 123:
        {
            // A tip is added to the loading screen's tips; tipLines must already exist.
            final String[] tips = new String[tipLines.length + 1];
            System.arraycopy(tipLines, 0, tips, 0, tipLines.length);
            tips[tipLines.length] = ((TextEvent) e).name;
            tipLines = tips;
            return true;
        }
        case 131:
            this.lightTimer = c.index == 1 ? c.posX : 0;
            this.lightColor = c.posY;
            return true;
        case 130:
        {
            final BattleUnit lead = (BattleUnit) this.partyMembers.elementAt(0);
            // Out-of-range template or talent indexes count as not learnt.
            return this.branch(lead.profileType < equipGrid.length && c.index < equipGrid[lead.profileType].length && equipGrid[lead.profileType][c.index].kind > 0, c.posX, c.posY);
        }
        }
        // Codes with no case go on at once.
        return true;
    }

    /**
     * Opens the dialogue box for a SPEAK_EVENT line. An NPC that speaks stops walking and turns to
     * the player until the line is over.
     */
    private void speak(final TextEvent c)
    {
        this.talk = c;
        this.talkPage = 0;
        // index is the frames the line stays; 0 means it waits for a key, since updateScene counts
        // down only from above 0.
        this.talkTimer = c.index;
        this.black = c.blackScreen;
        this.talkLines = GfxUtil.wrapText(c.name, GameCanvas.screenWidth - 60, 0);
        if (this.talkLines == null)
        {
            // wrapText may give null; one empty line keeps paintTalk and the paging safe.
            this.talkLines = new String[] { "" };
        }
        final int id = c.handler == null ? 0 : c.handler.height;
        // Id 0 has no head picture.
        this.headImage = id > 0 && id < animDefs.length ? GfxUtil.loadImage(null, animDefs[id].text) : null;
        if (c.handler instanceof Actor && c.handler != this.player2)
        {
            final Actor a = (Actor) c.handler;
            if (c.turnToPlayer)
            {
                // The NPC faces opposite to the player's facing, which means toward the player.
                a.state = this.player2.state == 0 ? 2 : this.player2.state == 2 ? 0 : -this.player2.state;
                Actor.setStandAnim(a);
            }
            a.tileY = a.tileX;
            a.tileX = 0;
            // endTalk compares the listener with this line to tell an NPC's line apart.
            a.listener = c;
        }
    }

    /**
     * Takes the player to another map behind the loading screen.
     */
    private void changeMap(final int mapId, final int x, final int y, final int dir)
    {
        // The loading state is set before refreshState paints, so the loading screen shows while
        // enterLevel loads.
        startLoading(false);
        menuState = 0;
        refreshState();
        this.enterLevel(mapId, x, y, dir);
        setStateWait();
    }

    /**
     * A map smaller than the screen is centred.
     */
    private static int viewStart(final int v, final int max)
    {
        // A map narrower than the screen gets a negative start: 160 px wide on 240 gives max -80
        // and a start of -40, centring it.
        return max < 0 ? max / 2 : v < 0 ? 0 : v > max ? max : v;
    }

    /**
     * Non-zero when the rectangle overlaps an NPC, the player or a box other than who, or, for an
     * NPC finding its way, a tile it cannot walk on.
     */
    final int checkCollision(final int x, final int y, final int w, final int h, final Timeline who)
    {
        // Only others are checked against tiles here. The return codes say what blocks: 4 a tile,
        // 1 an NPC, 2 the player, 3 a box.
        if (who != this.player2 && !this.isWalkable(x, y))
        {
            return 4;
        }
        for (int i = 0; this.actors != null && i < this.actors.length; i++)
        {
            final Actor a = this.actors[i];
            if (a != who && shown(a) && rectsOverlap(x, y, w, h, a.startX, a.startY, 16, 16))
            {
                return 1;
            }
        }
        if (who != this.player2 && rectsOverlap(x, y, w, h, this.player2.startX, this.player2.startY, 16, 16))
        {
            return 2;
        }
        for (int i = 0; i < this.boxes.size(); i++)
        {
            final Box b = (Box) this.boxes.elementAt(i);
            if (rectsOverlap(x, y, w, h, b.x, b.y, 16, 16))
            {
                return 3;
            }
        }
        return 0;
    }

    /**
     * The field: the visible map cells, boxes, sprites, NPCs and the player, the map's effects, the
     * map name, and the dialogue or question of a running script.
     */
    final void paintField(final Graphics g)
    {
        final int w = GameCanvas.screenWidth;
        final int h = GameCanvas.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        // A quake shakes the map and everyone on it.
        final int shake = this.quake ? GfxUtil.randomInt(random, 7) - 3 : 0;
        g.translate(shake, shake / 2);
        // Only the cells on screen are drawn. max(0, ...) starts at column 0 when a small map's
        // view starts below 0.
        for (int c = Math.max(0, this.camX / 16); c < this.map.columns && c * 16 - this.camX < w; c++)
        {
            for (int r = Math.max(0, this.camY / 16); r < this.map.rows && r * 16 - this.camY < h; r++)
            {
                this.map.paint(g, c * 16 - this.camX, r * 16 - this.camY, c, r);
            }
        }
        for (int i = 0; i < this.boxes.size(); i++)
        {
            final Box b = (Box) this.boxes.elementAt(i);
            g.drawImage(this.boxImage, b.x - this.camX, b.y - this.camY, 0);
        }
        this.paintActors(g, this.enemies);
        this.paintActors(g, this.actors);
        // The player is last, so it is drawn over its followers.
        final Actor[] followers = new Actor[this.extraSprites.size() + 1];
        this.extraSprites.copyInto(followers);
        followers[followers.length - 1] = this.player2;
        this.paintActors(g, followers);
        // The shake is undone before the effects, so overlays and text stay still.
        g.translate(-shake, -(shake / 2));
        this.paintEffects(g);
        if (this.nameTimer > 0)
        {
            fillTiledRect(g, 0, 20, w, GameCanvas.font.getHeight() + 4, 0x88000000);
            g.setColor(0xFFFFFF);
            g.drawString(this.mapName, w >> 1, 22, 17);
        }
        if (this.talk != null)
        {
            this.paintTalk(g);
        }
        if (this.choice != null)
        {
            this.paintChoice(g);
        }
    }

    private void paintActors(final Graphics g, final Actor[] list)
    {
        for (int i = 0; list != null && i < list.length; i++)
        {
            final Actor a = list[i];
            // SHINE blinks, TELEPORT fades out by blinking faster, THRILL shakes.
            if (shown(a) && (a != this.blinking || this.blinkKind == 95 || frameCounter % (this.blinkKind == 59 ? 4 : 2) == 0))
            {
                Animation.paint(this.getAnimation(a), g, a.startX - this.camX + (a == this.blinking && this.blinkKind == 95 ? frameCounter % 3 - 1 : 0), a.startY - this.camY, a.frameIndex, a.frameTick, GfxUtil.isNone(a.state));
            }
        }
    }

    /**
     * @xiaoguo: 1 moonlight, 2 clouds, 3 poison fog and 5 spot lights shade the map; weather and
     * the falling leaves (4) and petals (6) are particles. A transition darkens the screen.
     */
    private void paintEffects(final Graphics g)
    {
        final int w = GameCanvas.screenWidth;
        final int h = GameCanvas.screenHeight;
        switch (mapEffect)
        {
        case 1:
            fillTiledRect(g, 0, 0, w, h, 0x40102060);
            break;
        case 2:
            // The cloud band drops 1 px every 4 frames and wraps at the screen height.
            fillTiledRect(g, 0, (frameCounter / 4) % h, w, 40, 0x30FFFFFF);
            break;
        case 3:
            fillTiledRect(g, 0, 0, w, h, 0x3000A000);
            break;
        case 5:
            fillTiledRect(g, 0, 0, w, h, 0x60000000);
            break;
        }
        g.setColor(this.weather == 1 ? 0x8080FF : mapEffect == 4 ? 0xE08020 : mapEffect == 6 ? 0xFF80C0 : 0xFFFFFF);
        for (int i = 0; this.particles != null && i < this.particles.length; i++)
        {
            final int px = this.particles[i].amplitude;
            final int py = h - this.particles[i].speed / 2;
            if (this.weather == 1)
            {
                g.drawLine(px, py, px - 2, py + 6);
            }
            else
            {
                g.fillRect(px, py, 2, 2);
            }
        }
        this.paintScene(g);
    }

    /**
     * The dialogue box: the speaker's head picture and name from /option/man.txt (or @SpeName),
     * then three lines of the text with its colour markup.
     */
    private void paintTalk(final Graphics g)
    {
        final int w = GameCanvas.screenWidth;
        final int fh = GameCanvas.font.getHeight();
        final int top = GameCanvas.screenHeight - 3 * fh - 16;
        drawDialogFrame(g, 0, top, w, 3 * fh + 16);
        int left = 8;
        if (this.headImage != null)
        {
            // The head stands on the box, lifted by its height less 12.
            g.drawImage(this.headImage, 4, top - this.headImage.getHeight() + 12, 0);
            left = this.headImage.getWidth() + 8;
        }
        final int id = this.talk.handler == null ? 0 : this.talk.handler.height;
        // @SpeName overrides the name from /option/man.txt.
        final String name = this.talk.key != null ? this.talk.key : id > 0 && id < animDefs.length ? animDefs[id].title : "";
        if (name.length() > 0)
        {
            drawOutlinedText(g, name, left, top - fh, 0, 0xFFFF00);
        }
        for (int i = 0; i < 3 && this.talkPage + i < this.talkLines.length; i++)
        {
            GfxUtil.drawMarkup(g, this.talkLines[this.talkPage + i], 8, top + 8 + i * fh, 20, GameCanvas.font);
        }
    }

    /**
     * The question of a SEL_EVENT and its options, the chosen one marked.
     */
    private void paintChoice(final Graphics g)
    {
        final int w = GameCanvas.screenWidth;
        final int fh = GameCanvas.font.getHeight();
        final int n = this.choice.options.length;
        // n + 1 rows: the question and then its options.
        final int top = GameCanvas.screenHeight - (n + 1) * fh - 16;
        drawDialogFrame(g, 0, top, w, (n + 1) * fh + 16);
        GfxUtil.drawMarkup(g, this.choice.text, 8, top + 8, 20, GameCanvas.font);
        for (int i = 0; i < n; i++)
        {
            g.setColor(i == this.choiceIndex ? 0xFFFF00 : 0xFFFFFF);
            g.drawString((i == this.choiceIndex ? "> " : "  ") + this.choice.options[i], 16, top + 8 + (i + 1) * fh, 20);
        }
    }

    /**
     * Ends the running script: the player moves again and NPCs go back to what they did.
     */
    private void endScript()
    {
        this.runRow = null;
        this.scriptOwner = null;
        currentEvent = null;
    }

    /**
     * An information message; the script goes on once it is closed.
     */
    private boolean tell(final String text)
    {
        queueMessage(text, null);
        // Set after queueMessage, which clears it. The false return stops the queue until the
        // message closes.
        scriptMessage = true;
        return false;
    }

    /**
     * Continues at behaviour yes when the condition holds, else at behaviour no.
     */
    private boolean branch(final boolean condition, final int yes, final int no)
    {
        this.jump(this.scriptOwner, condition ? yes : no);
        // jump has already set the next row; true lets advanceQueue's loop go on there.
        return true;
    }

    /**
     * The party conditions: 42 a member of template n, 46 a member at level n or more, 57 at least
     * n members, 75 every member at level n or more.
     */
    private boolean partyHas(final int code, final int n)
    {
        boolean any = false;
        boolean all = true;
        for (int i = 0; i < this.partyMembers.size(); i++)
        {
            final BattleUnit u = (BattleUnit) this.partyMembers.elementAt(i);
            // 42 tests the template; 46 tests any member's level.
            any |= code == 42 ? u.type == n : u.level >= n;
            all &= u.level >= n;
        }
        return code == 57 ? this.partyMembers.size() >= n : code == 75 ? all : any;
    }

    /**
     * A new member joins the party, or the reserve when the party is full.
     */
    private void join(final BattleUnit u)
    {
        // The party holds at most 3, the battle's team size.
        if (this.partyMembers.size() < 3)
        {
            this.partyMembers.addElement(u);
        }
        else
        {
            this.idleList.addElement(u);
        }
    }

    /**
     * The members of template type leave the party and the reserve.
     */
    private void leave(final int type)
    {
        for (int i = this.partyMembers.size() - 1; i >= 0; i--)
        {
            if (((BattleUnit) this.partyMembers.elementAt(i)).type == type)
            {
                this.partyMembers.removeElementAt(i);
            }
        }
        for (int i = this.idleList.size() - 1; i >= 0; i--)
        {
            if (((BattleUnit) this.idleList.elementAt(i)).type == type)
            {
                this.idleList.removeElementAt(i);
            }
        }
    }

    private ItemRegistry findTask(final int id)
    {
        for (int i = 0; i < this.taskList.size(); i++)
        {
            if (((ItemRegistry) this.taskList.elementAt(i)).itemNum == id)
            {
                return (ItemRegistry) this.taskList.elementAt(i);
            }
        }
        return null;
    }

    /**
     * How many of item id the bags hold: a stack counts its size.
     */
    private int countItem(final int id)
    {
        final Vector bag = listItems(Equipment.getGroupIndex(id, this));
        int n = 0;
        for (int i = 0; i < bag.size(); i++)
        {
            final Equipment e = (Equipment) bag.elementAt(i);
            if (e.group == id)
            {
                n += this.stacks(id) ? e.level : 1;
            }
        }
        return n;
    }

    /**
     * Gives n of item id and tells so.
     */
    private boolean gain(final int id, final int n)
    {
        if (this.stacks(id))
        {
            this.addItem(this.createItem(id, n));
        }
        else
        {
            for (int i = 0; i < n; i++)
            {
                this.addItem(this.createItem(id));
            }
        }
        return this.tell("获得" + Equipment.getDisplayName(null, id, this) + "x" + n);
    }

    /**
     * Takes up to n of item id out of the bags and tells so.
     */
    private boolean lose(final int id, int n)
    {
        final Vector bag = listItems(Equipment.getGroupIndex(id, this));
        // What is actually lost is worked out before removing, so the message says the real
        // amount.
        final int lost = Math.min(n, this.countItem(id));
        // Walking back lets removeElementAt leave unvisited indexes in place.
        for (int i = bag.size() - 1; i >= 0 && n > 0; i--)
        {
            final Equipment e = (Equipment) bag.elementAt(i);
            if (e.group != id)
            {
                continue;
            }
            if (this.stacks(id) && e.level > n)
            {
                e.level -= n;
                n = 0;
            }
            else
            {
                bag.removeElementAt(i);
                // A stack no larger than what is left goes whole, and its size is taken from n.
                n -= this.stacks(id) ? e.level : 1;
            }
        }
        // Nothing lost means no message, and the script goes on at once.
        return lost == 0 || this.tell("失去" + Equipment.getDisplayName(null, id, this) + "x" + lost);
    }

    /**
     * Experience for a unit, with the level-ups it reaches.
     */
    final void gainExp(final BattleUnit u, final int n)
    {
        u.exp += n;
        // expNeeded above 0 stops an endless loop on a level with no threshold; maxTurns caps the
        // level.
        while (u.exp >= u.expNeeded && u.expNeeded > 0 && u.level < BattleUnit.maxTurns)
        {
            BattleUnit.advanceLevel(u);
        }
    }

    /**
     * One more point in talent n of the party leader's talent tree, up to its most, and the
     * leader's stats follow.
     */
    private void learnTalent(final int n)
    {
        final BattleUnit lead = (BattleUnit) this.partyMembers.elementAt(0);
        final SaveEntry t = equipGrid[lead.profileType][n];
        // kind is the talent's level now and id its most.
        if (t.kind < t.id)
        {
            t.kind++;
            // The stats are worked out again at the same level so the new point counts.
            BattleUnit.setLevel(lead, lead.level, true);
            queueMessage("天赋" + t.label + "提升到" + t.kind + "级", null);
        }
    }

    /**
     * A title (121) or an achievement (127) of /option/chengjiu.txt is reached once: its money,
     * hero seals and items are given.
     */
    private boolean achieve(final int n, final boolean title)
    {
        final Profile p = chapters[n];
        // Each title or achievement pays only once.
        if (title ? p.isLocked : p.isEnabled)
        {
            return true;
        }
        if (title)
        {
            p.isLocked = true;
        }
        else
        {
            p.isEnabled = true;
        }
        gold += p.stars;
        this.heroSeal += p.element;
        for (int i = 0; p.grid != null && i < p.grid.length; i++)
        {
            this.gain(p.grid[i][0], p.grid[i][1]);
        }
        return this.tell((title ? "获得称号：" : "达成成就：") + p.nickname);
    }

    /**
     * Game n of /option/game.txt: it costs its money; played, it gives its life, items, money and
     * experience. False when the money is short.
     */
    private boolean playGame(final int n)
    {
        // Row 0 holds {cost, life}; rows 1, 2 and 3 list items, money and experience.
        final short[][] g = eventTable[n];
        if (gold < g[0][0])
        {
            return false;
        }
        gold -= g[0][0];
        for (int i = 0; i < this.partyMembers.size(); i++)
        {
            final BattleUnit u = (BattleUnit) this.partyMembers.elementAt(i);
            u.hp = Math.min(u.maxHp, u.hp + g[0][1]);
            for (int j = 0; j < g[3].length; j++)
            {
                this.gainExp(u, g[3][j]);
            }
        }
        for (int j = 0; j < g[1].length; j++)
        {
            this.gain(g[1][j], 1);
        }
        for (int j = 0; j < g[2].length; j++)
        {
            gold += g[2][j];
        }
        return true;
    }

    /**
     * Deletes behaviour id for good: it is kept in historyLog with the map, so the scripts skip it
     * when the map loads again, and it leaves the object that holds it now.
     */
    private void deleteBehaviour(final int id)
    {
        // This is recorded first, so that the map's scripts skip the behaviour when the map loads
        // again.
        this.remember(11, this.currentMap + "&" + id);
        final Vector holders = new Vector();
        for (int i = 0; this.actors != null && i < this.actors.length; i++)
        {
            holders.addElement(this.actors[i]);
        }
        for (int i = 0; i < this.areas.size(); i++)
        {
            holders.addElement(this.areas.elementAt(i));
        }
        holders.addElement(this.player2);
        for (int i = 0; i < holders.size(); i++)
        {
            final Timeline t = (Timeline) holders.elementAt(i);
            final Vector row = t.findRow(id);
            if (row != null)
            {
                t.rows.removeElement(row);
                // The object falls back to its first remaining row, or null when none is left.
                t.data = this.findPlayableEntry(t.rows);
            }
        }
    }

    /**
     * The NPCs of this map show or hide as the role lists now say.
     */
    private void markRoles()
    {
        for (int i = 0; this.actors != null && i < this.actors.length; i++)
        {
            this.actors[i].deleted = this.isRoleDeleted(this.actors[i].height);
            this.actors[i].deletedOnMap = this.isRoleDeletedOnMap(this.actors[i].height, this.currentMap);
        }
    }

    /**
     * Adds a change of the game world to historyLog ("kind*what") and applies it.
     */
    private void remember(final int kind, final String what)
    {
        this.historyLog.addElement(kind + "*" + what);
        restoreHistory(kind, what);
    }

    private void forget(final int kind, final String what)
    {
        this.historyLog.removeElement(kind + "*" + what);
    }

    /**
     * NPCMOVE_EVENT: the NPC walks to the tile along PathFinder's path, or straight over walls
     * with @Isfly; with @isT the script waits until it is there.
     */
    private void walkTo(final WalkEvent m)
    {
        final Actor a = (Actor) (m.target == null ? this.player2 : m.target);
        // The path is in tiles. In flight, or when no path is found, the NPC goes straight to the
        // target tile.
        final int[][] path = m.flying ? null : new PathFinder(this, a).findPath(a.startX / 16, a.startY / 16, m.x / 16, m.y / 16);
        Actor.fillRoute(a, path == null ? new int[][] { { m.x / 16, m.y / 16 } } : path, false);
        // The speed defaults to 2 px a frame.
        a.speed = m.speed > 0 ? m.speed : 2;
        a.tileY = a.tileX;
        a.tileX = 0;
        // Only a blocking walk has a listener to report its arrival to.
        a.listener = m.blocking ? m : null;
        this.movers.addElement(a);
    }

    /**
     * What the script waits for moves on each frame: walking NPCs, the camera, timers, a played
     * animation, lightning.
     */
    private void updateScene()
    {
        for (int i = this.movers.size() - 1; i >= 0; i--)
        {
            final Actor a = (Actor) this.movers.elementAt(i);
            if (a.pathNodes.isEmpty())
            {
                this.movers.removeElementAt(i);
                Actor.setStandAnim(a);
                Actor.release(a);
                continue;
            }
            final String node = (String) a.pathNodes.elementAt(0);
            // Each path node is a "x&y" tile pair.
            final int tx = tileToX(Integer.parseInt(node.substring(0, node.indexOf('&'))));
            final int ty = tileToY(Integer.parseInt(node.substring(node.indexOf('&') + 1)));
            a.state = a.startX < tx ? 1 : a.startX > tx ? -1 : a.startY < ty ? 2 : 0;
            Actor.updateAnimation(a);
            // x moves first and y only once x is reached, so the walk is L-shaped. Clamping to
            // speed lands exactly on the node.
            a.startX += Math.max(-a.speed, Math.min(a.speed, tx - a.startX));
            a.startY += a.startX == tx ? Math.max(-a.speed, Math.min(a.speed, ty - a.startY)) : 0;
            if (a.startX == tx && a.startY == ty)
            {
                a.pathNodes.removeElementAt(0);
            }
        }
        if (this.focusX != -1)
        {
            this.camX += Math.max(-this.focusSpeed, Math.min(this.focusSpeed, this.focusX - this.camX));
            this.camY += Math.max(-this.focusSpeed, Math.min(this.focusSpeed, this.focusY - this.camY));
            if (this.camX == this.focusX && this.camY == this.focusY)
            {
                // The pan back swaps start and target: the camera now runs from where it is to the
                // player's view.
                if (this.focusBack)
                {
                    // The camera pans back from where it is to the player.
                    this.focusBack = false;
                    this.refreshMapView();
                    final int x = this.camX;
                    final int y = this.camY;
                    this.camX = this.focusX;
                    this.camY = this.focusY;
                    this.focusX = x;
                    this.focusY = y;
                }
                else
                {
                    this.focusX = -1;
                    this.resume();
                }
            }
        }
        // Each animation frame shows for two game frames; once the last one is done, the script
        // goes on.
        if (this.sceneAnim != null && ++this.sceneFrame / 2 >= Animation.getFrameCount(this.sceneAnim, this.sceneSeq))
        {
            this.sceneAnim = null;
            this.resume();
        }
        if (this.lightTimer > 0)
        {
            this.lightTimer--;
        }
        if (this.hintTimer > 0)
        {
            this.hintTimer--;
        }
        if (this.flashTimer > 0)
        {
            this.flashTimer--;
        }
        // Only the frame that takes the timer from 1 to 0 resumes the script.
        if (this.waitTimer > 0 && --this.waitTimer == 0)
        {
            this.effectKind = -1;
            this.blinking = null;
            this.resume();
        }
        if (this.talk != null && this.talkTimer > 0 && --this.talkTimer == 0)
        {
            this.endTalk();
        }
    }

    /**
     * The event the script waited for is over: it goes on.
     */
    private void resume()
    {
        clearDialogTarget(currentEvent);
        this.advanceQueue();
    }

    /**
     * The line is over: the speaker goes back to what it did, and the script moves on.
     */
    private void endTalk()
    {
        final TextEvent c = this.talk;
        this.talk = null;
        this.black = false;
        if (c.handler instanceof Actor && c.handler.listener == c)
        {
            Actor.release((Actor) c.handler);
        }
        else
        {
            clearDialogTarget(c);
            this.advanceQueue();
        }
    }

    /**
     * Over the field: night, lightning, a flash, the cut-scene bars, a black screen, the played
     * animation, pictures and texts, a transition, birds and the in-game hint.
     */
    private void paintScene(final Graphics g)
    {
        final int w = GameCanvas.screenWidth;
        final int h = GameCanvas.screenHeight;
        if (this.night)
        {
            fillTiledRect(g, 0, 0, w, h, 0x90000020);
        }
        // Lightning flashes on 2 frames of every 8; a flash is white and overrides it.
        if (this.lightTimer > 0 && frameCounter % 8 < 2 || this.flashTimer > 0)
        {
            // The high byte 0x80 gives the lightning colour half alpha.
            fillTiledRect(g, 0, 0, w, h, this.flashTimer > 0 ? 0xC0FFFFFF : 0x80000000 | this.lightColor);
        }
        if (this.black)
        {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
        }
        if (this.movie)
        {
            g.setColor(0);
            g.fillRect(0, 0, w, 30);
            g.fillRect(0, h - 30, w, 30);
        }
        if (this.sceneAnim != null)
        {
            Animation.paint(this.sceneAnim, g, this.sceneX, this.sceneY, this.sceneSeq, this.sceneFrame / 2, false);
        }
        if (this.picture != null)
        {
            g.drawImage(this.picture, w >> 1, h >> 1, 3);
        }
        if (this.pictureText != null)
        {
            final String[] lines = GfxUtil.wrapText(this.pictureText, w - 20, 0);
            for (int i = 0; lines != null && i < lines.length; i++)
            {
                GfxUtil.drawMarkup(g, lines[i], 10, h / 3 + i * GameCanvas.font.getHeight(), 20, GameCanvas.font);
            }
        }
        if (this.waitTimer > 0 && this.effectKind >= 0)
        {
            // Transitions: 0 closes from the top, 1 from the left, 2 from top and bottom, 3 to the
            // middle.
            final int f = 12 - this.waitTimer;
            // f runs 0 to 11. With h = 320 and f = 6, kind 0 covers 160 px from the top, and kind
            // 2 covers 80 from each edge.
            final int cover = this.effectKind == 1 ? w * f / 12 : h * f / (this.effectKind == 0 ? 12 : 24);
            if (this.effectKind == 1)
            {
                fillTiledRect(g, 0, 0, cover, h, 0xFF000000);
            }
            else
            {
                // Kind 3 starts at w * f / 24 and is w - w * f / 12 wide, so it narrows from both
                // sides toward the middle.
                fillTiledRect(g, this.effectKind == 3 ? w * f / 24 : 0, 0, this.effectKind == 3 ? w - w * f / 12 : w, cover, 0xFF000000);
                if (this.effectKind >= 2)
                {
                    fillTiledRect(g, this.effectKind == 3 ? w * f / 24 : 0, h - cover, this.effectKind == 3 ? w - w * f / 12 : w, cover, 0xFF000000);
                }
            }
        }
        else if (this.waitTimer > 0 && currentEvent != null && currentEvent.code == 102)
        {
            g.setColor(0x202020);
            for (int i = 0; i < 5; i++)
            {
                // The birds cross from about 5 to 300 px over the 60 frames, each 14 px behind the
                // one before.
                final int bx = (60 - this.waitTimer) * 5 - i * 14;
                final int by = 40 + i * 9 + (frameCounter / 3 + i) % 2 * 3;
                g.drawLine(bx - 4, by - 3, bx, by);
                g.drawLine(bx, by, bx + 4, by - 3);
            }
        }
        if (this.hintTimer > 0)
        {
            fillTiledRect(g, 0, h - GameCanvas.font.getHeight() - 4, w, GameCanvas.font.getHeight() + 4, 0x88000000);
            GfxUtil.drawMarkup(g, this.hint, 4, h - GameCanvas.font.getHeight() - 2, 20, GameCanvas.font);
        }
    }

    /**
     * A battle against foes: up to three of them at once, the rest come in as slots empty. fight
     * is the GOTO_FIGHT_EVENT of a scripted battle (its @win and @lose behaviours follow), or null
     * for an encounter.
     */
    final void startBattle(final Vector foes, final Command fight)
    {
        this.fight = fight;
        teamSize = 3;
        this.party = new BattleUnit[teamSize];
        // Only the first three members fight.
        for (int i = 0; i < teamSize && i < this.partyMembers.size(); i++)
        {
            this.party[i] = (BattleUnit) this.partyMembers.elementAt(i);
            this.party[i].actionDone = false;
        }
        this.enemySlots = new BattleUnit[teamSize];
        this.enemyPool = new Vector();
        for (int i = 0; i < foes.size(); i++)
        {
            final BattleUnit u = (BattleUnit) foes.elementAt(i);
            u.hp = u.maxHp;
            u.mp = u.maxMp;
            u.alive = true;
            u.actionDone = false;
            u.state = 0;
            u.buffs.removeAllElements();
            // Foes past the third wait in the pool.
            if (i < teamSize)
            {
                this.enemySlots[i] = u;
            }
            else
            {
                this.enemyPool.addElement(u);
            }
        }
        // drops keeps the whole list, pool included, for grantRewards.
        drops = foes;
        this.messages = new Vector();
        this.heroes = null;
        this.character = null;
        this.rightHero = null;
        this.playerRows = new int[teamSize];
        this.enemyRows = new int[teamSize];
        this.playerCounters = new int[teamSize];
        this.enemyCounters = new int[teamSize];
        this.phaseStep = 0;
        this.battleOutcome = 0;
        this.playerTurn = true;
        this.ready = false;
        this.menuIndex = 4;
        this.slideOffset = 0;
        this.cursorX = 60;
        this.sideMarginX = 50;
        this.confirmed = fight != null;
        // @noMie forbids the 必杀 of this fight.
        running = fight == null || fight.visible;
        this.loadBattleImages();
        this.battle = new BattleManager(this, game);
        // The stack is pushed here; endBattle empties it whole, including any bag or shop opened
        // during the battle.
        logEntries.addElement(state + "@0");
        state = 16;
        if (musicId > 0)
        {
            sound.play(4);
            sound.setVolume(musicId);
            sound.restart();
        }
    }

    /**
     * The pictures and animations of the battle screen, in /battle and /magic.
     */
    private void loadBattleImages()
    {
        this.battleBackground = GfxUtil.loadImage(this.battleBackground, "/battle/bg.png");
        this.bannerImage = GfxUtil.loadImage(this.bannerImage, "/battle/banner.png");
        this.shadowImage = GfxUtil.loadImage(this.shadowImage, "/battle/shadow.png");
        this.digitImages = new Image[] { GfxUtil.loadImage(null, "/battle/num0.png"), GfxUtil.loadImage(null, "/battle/num1.png") };
        this.markImages = new Image[] { null, GfxUtil.loadImage(null, "/battle/mark.png") };
        this.imageList = new Image[] { GfxUtil.loadImage(null, "/battle/bufficon.png") };
        this.attendAnim = new Animation("/battle/attend.ani");
        this.topIconAnim = new Animation("/battle/topicon.ani");
        this.bottomIconAnim = new Animation("/battle/bottomicon.ani");
        this.hitEffect = new Animation("/battle/hit.ani");
        this.slashAnimation = new Animation("/battle/slash.ani");
        this.dustAnimation = new Animation("/battle/dust.ani");
        this.smokeAnimation = new Animation("/battle/smoke.ani");
        this.deathAnimation = new Animation("/battle/death.ani");
        this.healAnimation = new Animation("/battle/heal.ani");
        this.guardAnimation = new Animation("/battle/guard.ani");
        this.muAnim = new Animation("/battle/mu.ani");
        this.skillAnims = new Animation[] { new Animation("/battle/buff0.ani"), new Animation("/battle/buff1.ani"), new Animation("/battle/buff2.ani") };
    }

    /**
     * A random battle from the map's @appearEnemy table: one to @maxCount monsters, each picked by
     * its rate, at a level between the table's two levels. Monsters taken out by
     * REMOVE_MONSTER_EVENT do not come.
     */
    private void encounter()
    {
        final Vector foes = new Vector();
        int total = 0;
        for (int i = 0; i < this.encounterTable.size(); i++)
        {
            final Span s = (Span) this.encounterTable.elementAt(i);
            // The weights leave out monsters removed with "73*id". start is the rate and length is
            // the template.
            total += this.historyLog.contains("73*" + s.length) ? 0 : s.start;
        }
        final int n = 1 + GfxUtil.randomInt(random, Math.max(1, this.maxFoes));
        for (int k = 0; k < n && total > 0; k++)
        {
            // This is a weighted pick: with rates 30 and 10, a roll below 30 takes the first and
            // 30 to 39 the second.
            int roll = GfxUtil.randomInt(random, total);
            for (int i = 0; i < this.encounterTable.size(); i++)
            {
                final Span s = (Span) this.encounterTable.elementAt(i);
                if (this.historyLog.contains("73*" + s.length))
                {
                    continue;
                }
                if ((roll -= s.start) < 0)
                {
                    // The level is the table's lower level plus an offset, and it is never below
                    // 1.
                    final int level = this.minFoeLevel + GfxUtil.randomInt(random, Math.max(1, this.maxFoeLevel - this.minFoeLevel + 1));
                    foes.addElement(this.createBattleUnit(s.length, Math.max(1, level), s.values, s.count));
                    break;
                }
            }
        }
        if (!foes.isEmpty())
        {
            this.startBattle(foes, null);
        }
    }

    /**
     * Leaves the battle for the field; a scripted fight goes on at its @win or @lose behaviour.
     */
    private void endBattle(final boolean won)
    {
        // battle is cleared before any script goes on, so the script sees the field.
        this.battle = null;
        this.character = null;
        this.rightHero = null;
        this.heroes = null;
        drops = null;
        for (int i = 0; i < this.partyMembers.size(); i++)
        {
            final BattleUnit u = (BattleUnit) this.partyMembers.elementAt(i);
            u.state = 0;
            u.buffs.removeAllElements();
        }
        logEntries.removeAllElements();
        setStateWait();
        // The encounter count starts again after every battle.
        this.stepsToFight = 10 + GfxUtil.randomInt(random, 10);
        if (musicId > 0)
        {
            sound.play(1);
            sound.setVolume(musicId);
            sound.restart();
        }
        if (this.fight != null)
        {
            // A scripted fight goes on at its @win or @lose row.
            this.jump(this.scriptOwner, won ? this.fight.posX : this.fight.posY);
            this.fight = null;
        }
        // The script that started the battle goes on; an encounter outside a script has no row.
        if (this.runRow != null)
        {
            clearDialogTarget(currentEvent);
            this.advanceQueue();
        }
    }

    /**
     * The skill list of the acting unit (state 19): names, costs and the description of the
     * chosen one, which scrolls with left and right.
     */
    private void paintSkills(final Graphics g)
    {
        final int fh = GameCanvas.font.getHeight();
        final int w = GameCanvas.screenWidth;
        final int n = countSkills(this.character);
        final int top = 40;
        drawDialogFrame(g, 10, top, w - 20, (n + 4) * fh + 16);
        drawMenuEntry(g, top + 4, "技能");
        for (int i = 0; i < n; i++)
        {
            final int id = this.character.skills[i][0];
            g.setColor(i == this.charges ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(ItemPanel.getSkillName(id, this) + " Lv" + this.character.skills[i][1], 20, top + 8 + (i + 1) * fh, 20);
            // Skills 23 and 24 cost rage (怒); the others cost inner force (内).
            g.drawString((id == 23 || id == 24 ? "怒" : "内") + ItemPanel.getMagicCost(id, this), w - 20, top + 8 + (i + 1) * fh, 24);
        }
        // The description is wrapped once; it is built again only after helpLines is set to null.
        if (MenuScreen.helpLines == null)
        {
            MenuScreen.helpLines = GfxUtil.wrapText(ItemPanel.findItem(this.character.skills[this.charges][0]).intro, w - 40, 0);
            MenuScreen.helpScroll = 0;
        }
        for (int i = 0; MenuScreen.helpLines != null && i < 2 && MenuScreen.helpScroll + i < MenuScreen.helpLines.length; i++)
        {
            GfxUtil.drawMarkup(g, MenuScreen.helpLines[MenuScreen.helpScroll + i], 20, top + 8 + (n + 1 + i) * fh, 20, GameCanvas.font);
        }
    }

    private static String twoDigits(final int n)
    {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /**
     * The save screen of the game (state 123, over the field): up and down choose one of the three
     * slots, fire saves there under the map's name and the time, and the right soft key goes back.
     * Saving is refused while battle drops are pending.
     */
    private void saveKey(final int key)
    {
        switch (key)
        {
        case -1:
        case 50:
            // Adding 2 modulo 3 steps back: slot 0 goes to 2.
            archiveSlot = (archiveSlot + 2) % 3;
            break;
        case -2:
        case 56:
            archiveSlot = (archiveSlot + 1) % 3;
            break;
        case -7:
            popState();
            if (this.runRow != null)
            {
                this.resume();
            }
            break;
        case -5:
        case 53:
        case -6:
            popState();
            String done = "现在不能存档";
            // No save while battle drops are held or rightHero is set.
            if ((drops == null || drops.size() == 0) && this.rightHero == null)
            {
                archiveNames[archiveSlot] = "#" + this.areaName + "/&  " + getDate() + "  " + getTime();
                new SaveManager(this, game).saveGame(true);
                done = "存档完毕";
            }
            // A save screen that a script opened goes on with the script when the message closes.
            queueMessage(done, null);
            scriptMessage = this.runRow != null;
            break;
        }
    }

    /**
     * Opens the save screen over the current state.
     */
    final void openSave()
    {
        logEntries.addElement(state + "@0");
        state = 123;
    }

    /**
     * The menu of the field (state 124), opened with the left soft key: bag, shop, save, music and
     * help; the right soft key goes back to the field.
     */
    private void gameMenuKey(final int key)
    {
        switch (key)
        {
        case -1:
        case 50:
            this.gameMenuIndex = (this.gameMenuIndex + GAME_MENU.length - 1) % GAME_MENU.length;
            break;
        case -2:
        case 56:
            this.gameMenuIndex = (this.gameMenuIndex + 1) % GAME_MENU.length;
            break;
        case -7:
            popState();
            break;
        case -5:
        case 53:
        case -6:
            switch (this.gameMenuIndex)
            {
            case 0:
                this.openItemMenu();
                break;
            case 1:
                Shop.exitShop();
                break;
            case 2:
                this.openSave();
                break;
            case 3:
                MenuScreen.openVolume(124);
                break;
            case 4:
                MenuScreen.openHelp(game);
                break;
            }
            break;
        }
    }

    private void paintGameMenu(final Graphics g)
    {
        final int fh = GameCanvas.font.getHeight() + 6;
        final int w = 100;
        final int h = GAME_MENU.length * fh + 40;
        final int x = GameCanvas.screenWidth - w >> 1;
        final int y = GameCanvas.screenHeight - h >> 1;
        drawDialogFrame(g, x, y, w, h);
        drawMenuEntry(g, y + 8, "菜单");
        for (int i = 0; i < GAME_MENU.length; i++)
        {
            if (i == this.gameMenuIndex)
            {
                fillTiledRect(g, x + 10, y + 30 + i * fh, w - 20, fh, 0x80FFFF00);
            }
            g.setColor(0xFFFFFF);
            g.drawString(GAME_MENU[i], GameCanvas.screenWidth >> 1, y + 33 + i * fh, 17);
        }
        paintButtons(g, true, true);
    }

    /**
     * The item screen (state 85) over the present one, which popState returns to. ItemShop opens
     * on its shop menu; value is not used by it. The caller then picks the list.
     */
    private ItemShop openItemShop(final int value)
    {
        this.battleView = new ItemShop(this, game, value);
        // Pushed so that popState returns to the screen that opened the bag.
        logEntries.addElement(state + "@0");
        state = 85;
        return this.battleView;
    }

    /**
     * Draws the screen of state s: loading, field, world map, battle, the item screen and the menus
     * over the game.
     */
    private void paintScreen(final Graphics g, final int s)
    {
        // These states fill the screen; the rest are drawn over paintOverlay.
        switch (s)
        {
        case 15:
            this.paintLoading(g);
            return;
        case 72:
            WorldMapScreen.instance.paint(g);
            return;
        case 84:
            Shop.paintShop(g);
            return;
        case 123:
            MenuScreen.drawSaveSlots(g);
            return;
        case 16:
        case 19:
        case 88:
            this.battle.render(g);
            if (s == 19)
            {
                this.paintSkills(g);
            }
            return;
        }
        paintOverlay(g);
        switch (s)
        {
        case 85:
        case 87:
            this.battleView.paint(g);
            if (s == 87)
            {
                this.paintMembers(g);
            }
            break;
        case 124:
            this.paintGameMenu(g);
            break;
        case 78:
            MenuScreen.drawHelp(g);
            break;
        case 80:
            MenuScreen.drawVolume(g);
            break;
        }
    }

    /**
     * The members to use a bag item on (state 87): name, life and magic.
     */
    private void paintMembers(final Graphics g)
    {
        final String[] rows = new String[this.partyMembers.size()];
        int w = 0;
        for (int i = 0; i < rows.length; i++)
        {
            final BattleUnit u = (BattleUnit) this.partyMembers.elementAt(i);
            rows[i] = BattleUnit.getName(u.type) + " " + u.hp + "/" + u.maxHp + " " + u.mp + "/" + u.maxMp;
            w = Math.max(w, GameCanvas.font.stringWidth(rows[i]) + 20);
        }
        final int h = rows.length * GameCanvas.font.getHeight() + 10;
        this.drawScrollList(g, rows, GameCanvas.screenWidth - w >> 1, GameCanvas.screenHeight - h >> 1, w, h, this.memberIndex);
    }

    /**
     * Fire uses the item chosen in the bag on the member: it heals (StatCalculator tells how much)
     * and one of it is used up; the bag shows its list again.
     */
    private void memberKey(final int key)
    {
        final int n = this.partyMembers.size();
        switch (key)
        {
        case -1:
        case 50:
            // This steps back with wrap around the party.
            this.memberIndex = (this.memberIndex + n - 1) % n;
            break;
        case -2:
        case 56:
            this.memberIndex = (this.memberIndex + 1) % n;
            break;
        case -7:
            popState();
            break;
        case -5:
        case -6:
        case 53:
        {
            final BattleUnit u = (BattleUnit) this.partyMembers.elementAt(this.memberIndex);
            // An item cannot be used on a fallen member; the list stays open.
            if (!u.alive)
            {
                this.showText("不能对死亡角色使用");
                break;
            }
            final ItemShop shop = this.battleView;
            // The pop comes first, so the bag (state 85) is on screen again after use.
            popState();
            Equipment.applyItems(shop.importantItem, this, new BattleUnit[] { u });
            this.useUpItem(shop.importantItem);
            // An emptied stack moves the cursor up one; at the top it stays at 0.
            if (shop.importantItem.level <= 0 && --shop.itemIndex < 0)
            {
                shop.itemIndex = 0;
                shop.focus = 0;
            }
            shop.descriptionLines = null;
            shop.goBack();
            break;
        }
        }
    }

    /**
     * A purchase through the billing service at the price of tt's @onePrice: the first call asks
     * (a yes calls again with busy2 set), the confirmed one pays. True when it was paid.
     */
    static boolean purchase(final String what)
    {
        // The first call asks; the yes of state 8 sets busy2 and sends the key again, which
        // reaches the payment.
        if (!busy2)
        {
            startMessage("购买" + what + "需要" + GameConfig.savedLevel + "元，是否确定？");
            return false;
        }
        // Cleared so that the next purchase asks again.
        busy2 = false;
        return pay(what);
    }

    /**
     * Asks the billing service to charge for what; tells when the purchase failed.
     */
    static boolean pay(final String what)
    {
        if (Billing.pay(GameConfig.lastKey, GameConfig.lastValue))
        {
            return true;
        }
        queueMessage("购买" + what + "失败", null);
        return false;
    }

    /**
     * The answer to SEND_SMS_EVENT's question: a paid purchase goes on at its @yes behaviour,
     * anything else at its @no behaviour.
     */
    private void smsAnswer(final boolean yes)
    {
        final Command c = this.sms;
        this.sms = null;
        // The yes of state 8 set busy2; it is cleared so that a later purchase asks again.
        busy2 = false;
        final boolean paid = yes && pay(c.text);
        if (paid)
        {
            // A purchase in a story script is the game's activation.
            Shop.markQuestClaimed(this, c.text);
        }
        this.jump(this.scriptOwner, paid ? c.posX : c.posY);
        // A failed payment has already queued its message. The script goes on at its @no row when
        // that message closes.
        if (yes && !paid)
        {
            scriptMessage = true;
            return;
        }
        this.resume();
    }
}
