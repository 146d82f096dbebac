import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

    int actionCursor;
    int actionIndex;
    String[] actionMenuLabels;
    int actorIndex;
    int animPhase;
    Image attackImage;
    Animation attendAnim;
    ItemShop battleView;
    Image bgImage;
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
    int heroCount;
    BattleUnit[] heroes;
    Object itemListView;
    Object itemTargetView;
    byte[][] lastChoices;
    int lastIndex;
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
    int allyStrikeX;
    int allyStrikeY;
    boolean criticalHit;
    Animation deathAnimation;
    Animation dustAnimation;
    Actor[] enemies;
    int enemyStrikeX;
    int enemyStrikeY;
    int fadeTimer;
    Animation ghostAnimation;
    Animation guardAnimation;
    Animation healAnimation;
    Animation hitEffect;
    Image[] markImages;
    Object revive;
    boolean reviveEnabled;
    Image shadowImage;
    Animation slashAnimation;
    Animation smokeAnimation;
    Vector reserveUnits;
    static Image barImage;
    static Vector cachedItems;
    static String[] dialogLines;
    static Vector drops;
    static String[] labels;
    static Vector logEntries = new Vector();
    static int resultFrame;
    static boolean running;
    static boolean skillMenuActive;
    static int teamSize;
    static boolean busy2;
    static Random random = new Random();
    static int frameCounter;
    static int[][] growthTable;
    static SaveEntry[][] statPoints;
    static byte mode;
    Vector actionQueue;
    Actor[] actors;
    int baseDuration;
    int blockCount;
    Vector bullets;
    int coinCount;
    static GameEvent currentEvent;
    int currentMap;
    int cursorX2;
    int cursorY;
    Vector effects;
    Actor eventQueue;
    Vector extraSprites;
    Vector historyList;
    String itemName;
    String levelName;
    Vector lines;
    TileMap map;
    int minCount;
    Animation pendingAnim;
    Actor player2;
    static int speed;
    Vector taskList;
    static byte gameMode;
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
    Object overlaySprite;
    int battleState;
    static boolean canFly;
    static int currentScene;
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
    static String[] archiveNames = { "", "", "" };
    static int archiveSlot;
    static int counter;
    static int lastSelection;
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
    boolean canFlyUnlocked;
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

    public final void release()
    {
    }

    public final void loadResources()
    {
    }

    final void restoreResources()
    {
    }

    public final void update()
    {
        if (++frameCounter > 1000)
        {
            frameCounter = 0;
        }
        switch (state)
        {
        case 7:
            advanceMessage();
            break;
        }
    }

    public final void paint(final Graphics g)
    {
        switch (state)
        {
        case 15:
            this.paintLoading(g);
            break;
        case 7:
        case 8:
            paintDialog(g);
            break;
        }
    }

    public final void onKey(final int key)
    {
        switch (state)
        {
        case 7:
            messageTimer = 0;
            advanceMessage();
            break;
        case 8:
            if (key == -7)
            {
                state = lastSelection;
            }
            else if (key == 53 || key == -6 || key == -5)
            {
                busy2 = true;
                state = lastSelection;
            }
            break;
        }
    }

    public final void onKeyRepeat(final int key)
    {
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
        g.fillRect(22, h - 38, (w - 44) * Math.min(game.scrollPos, full) / full, 5);
        g.drawString("Loading...", w >> 1, h - 60, 17);
        if (tipLines != null && tipLines.length > 0)
        {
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
        lastSelection = state;
        state = 8;
    }

    /**
     * Shows an information message in state 7 until it times out or a key is pressed.
     */
    static void queueMessage(final String text, final Object cb)
    {
        message = text;
        if (state != 7)
        {
            lastSelection = state;
        }
        state = 7;
        messageTimer = 60;
    }

    final void showText(final String text)
    {
        queueMessage(text, null);
    }

    static void advanceMessage()
    {
        if (--messageTimer <= 0)
        {
            state = lastSelection;
        }
    }

    static void isFadeDone()
    {
    }

    /**
     * Returns to the state on top of the state stack ("state@n").
     */
    static void popState()
    {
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

    final boolean checkEnd(boolean flag) {
        return false;
    }

    final void drawDamage(Graphics g, BattleUnit unit, int x, int y) {
    }

    final int getSlot(BattleUnit unit, boolean ally) {
        return 0;
    }

    static int countValidRows(BattleUnit unit) {
        return 0;
    }

    final void drawDialog(Graphics g) {
    }

    final void drawStatusPanel(Graphics g, BattleUnit unit, int x, int y) {
    }

    final void drawUnitInfo(Graphics g, BattleUnit unit, int facing) {
    }

    final void grantRewards() {
    }

    static void loseSilver() {
    }

    static BattleUnit pickCard(Vector pool, BattleUnit[] slots, Vector queue) {
        return null;
    }

    static int expForLevel(int level) {
        return 0;
    }

    static void refreshScene() {
    }

    final void advanceQueue() {
    }

    static Actor[] appendActor(Actor[] array, Actor actor, boolean isRole) {
        return null;
    }

    final boolean canAfford(int behaviorId) {
        return false;
    }

    final int checkCollision(int a, int b, int c, int d, Timeline who) {
        return 0;
    }

    static void clearDialogTarget(GameEvent event) {
    }

    final Vector findPlayableEntry(Vector rows) {
        return null;
    }

    final Animation getAnimation(Timeline t) {
        return null;
    }

    final boolean isRoleDeleted(int roleId) {
        return false;
    }

    final boolean isRoleDeletedOnMap(int roleId, int mapId) {
        return false;
    }

    final boolean isWalkable(int x, int y) {
        return false;
    }

    final void scrollDown(int n) {
    }

    final void scrollLeft(int n) {
    }

    final void scrollRight(int n) {
    }

    final void scrollUp(int n) {
    }

    final void setWeather(int weatherId, GameEvent event) {
    }

    static int tileToX(int tileX) {
        return 0;
    }

    static int tileToY(int tileY) {
        return 0;
    }

    final BattleUnit createBattleUnit(int typeId, int level, int[] magics, int attackId) {
        return null;
    }

    final Equipment createItem(int id) {
        return null;
    }

    final Equipment createItem(int id, int level) {
        return null;
    }

    final void buildTileCache() {
    }

    final void clearBuffer(boolean all) {
    }

    final void enterLevel(byte type, int x, int y, byte dir) {
    }

    final void exitMapScreen() {
    }

    static void fillTiledRect(Graphics g, int x, int y, int w, int h, int argb) {
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return false;
    }

    final void refreshMapView() {
    }

    static void refreshState() {
    }

    static void releaseAnimations() {
    }

    static void setStateWait() {
    }

    final void showLevelCapMessage() {
    }

    final void addItem(Equipment item) {
    }

    final Equipment createEffect(int group, int level) {
        return null;
    }

    final String describeCard(BattleUnit unit, boolean x) {
        return null;
    }

    static void destroyIcons() {
    }

    static void drawBackground(Graphics g) {
    }

    final void drawNameList(Graphics g, int x, int y, int selected, String[] labels) {
    }

    final void drawOutlinedText(Graphics g, String[] lines, int x, int y, int w, int h) {
    }

    static void drawScore(Graphics g, long value, int x, int y, byte style) {
    }

    static void drawScrollBar(Graphics g, int x, int y, int pos, int total, int height) {
    }

    final void drawScrollList(Graphics g, String[] items, int x, int y, int w, int h, int selected) {
    }

    static void drawSlotHighlight(Graphics g, int x, int y, boolean selected) {
    }

    final void enterShop() {
    }

    final void enterTasks() {
    }

    static Vector listItems(int group) {
        return null;
    }

    static Vector listItemsForSlot(int slotType) {
        return null;
    }

    static void resetCounters() {
    }

    final void resetMemberFlags() {
    }

    final void tickEffect(Equipment item) {
    }

    final void openItemMenu() {
    }

    final void reset2() {
    }

    final boolean anyHeroSelected(boolean partySide) {
        return false;
    }

    final void addScore(int n) {
    }

    static boolean animatePanel(Graphics g, int w, int h) {
        return false;
    }

    final void enterScene(int x, int y, int scene, boolean reload) {
    }

    final Screen getScene() {
        return null;
    }

    final void levelUpAll() {
    }

    static void paintOverlay(Graphics g) {
    }

    final void setEntryLevel(int a, int b) {
    }

    static String getDate() {
        return null;
    }

    static String getTime() {
        return null;
    }

    final void addMover(int index, int x, int y, int dir, int n) {
    }

    static void restoreHistory(int chapter, String text) {
    }

    static int toSlotX(int x) {
        return 0;
    }

    static int toSlotY(int y) {
        return 0;
    }
}
