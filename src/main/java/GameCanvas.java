/*
 * Runs a MIDP game: the constructor reads a resource config and an option file into flags and
 * static fields, loads four saved bytes from a record store, shows the logo screen first and
 * starts a thread that loops in run(). Each frame the loop repaints, waits for the paint to
 * finish, calls updateGame, then sleeps out the rest of the frame delay. Screen changes are
 * applied in updateGame whenever pendingScreenId is not -1 (with subScreenId choosing the menu's
 * entry action), and the old Screen is released before the new one is built. Key and pointer input
 * goes to currentScreen, except while the static paused flag set through hideNotify is on; then
 * paint shows a resume prompt and the first key or touch only clears the pause.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/*
 * 这是一个游戏的主类，继承Canvas类。<br>
 * 这个类负责管理加载游戏字串表， 资源图片， 声音； 管理游戏的执行；切换游戏的场景。
 */

public final class GameCanvas extends Canvas implements Runnable {
  /***
   * 游戏的名称或者版本号
   */
  static String gameName = "";

  static boolean initialized = false;

  /***
   * 动画的延时
   */
  private int frameDelay = 30;

  /***
   * 游戏主类的引用
   */
  GameMidlet midlet;

  /***
   * 游戏线程的判断量
   */
  private boolean running = true;

  /***
   * 游戏的场景类的引用
   */
  Screen currentScreen;

  /***
   * 游戏字体
   */
  public static Font font;

  /***
   * 游戏的屏幕宽度和高度
   */
  static int screenWidth, screenHeight;

  /***
   * 游戏的主屏幕是否是游戏界面
   */
  public byte screenMode;

  /***
   * 游戏的主线程
   */
  public Thread gameThread;

  /***
   * 切换新的游戏运行场景的判断量
   */
  public byte pendingScreenId = -1;

  /***
   * 需要跳转到的子场景的id
   */
  int subScreenId = -1;

  public static String separator = " ";

  // ****************游戏内部数据有关量******************************

  public static int counter = 0;

  /**
   * The four saved values are filled by the constructor from the first record of the
   * "score"+gameName store, one byte each, and stay 0 if the store is empty or reading fails.
   */
  int savedValue1 = 0;

  int savedValue2 = 0;

  int savedValue3 = 0;

  int savedValue4 = 0;

  String[] logoLines;

  private static String url = "";

  static boolean hasUrl = false;

  /**
   * Counts frames in updateGame and wraps, so it goes 999, 1000, 0.
   */
  int tickCounter = 0;

  /***
   * 加载画面的进度
   */
  int scrollPos = 0;

  /**
   * This flag and the ones below it are set in the constructor by whether the option file contains
   * a matching "key=true" text; a missing file leaves them all false.
   */
  boolean yingEnabled;

  boolean canPay;

  boolean readTxt;

  static boolean readAll;

  boolean readAttack;

  boolean premonsterMode;

  boolean releaseHead;

  boolean emulator;

  static boolean pingShen;

  boolean haveBaowu;

  static boolean debugKeys, payWithSilver, storyMode, noSilverCheck;

  boolean unlocked, flippedSprites, freeRevive, keepReserve, trialOver;

  /**
   * Drawn in red at the top-left corner after the current screen paints, but not while paused.
   */
  private String overlayText = "";

  /**
   * When false, pauseGame does nothing, so hiding the canvas does not pause the game.
   */
  private static boolean pauseAllowed = true;

  /**
   * Static so that the static pauseGame can set it; while true, updateGame skips whole frames and
   * paint shows only the resume prompt.
   */
  private static boolean paused = false;

  /**
   * 判断手机是否是模拟器。返回true表明手机是模拟器， 返回false表明手机不是模拟器。
   */
  private static boolean detectEmulator() {
    // Each check runs only if the earlier ones found nothing; Class.forName throws when the class
    // is absent, and the empty catch turns that into "not found".
    boolean detected = false;

    try {
      // The class name is built at run time from a byte array of character codes.
      if (Class
          .forName(new String(new byte[] { 106, 97, 118, 97, 46, 97, 112, 112,
              108, 101, 116, 46, 65, 112, 112, 108, 101, 116 })) != null)
        detected = true;
    } catch (Exception e) {
    }

    try {
      if ((!detected)
          && (Class.forName(new String(new byte[] { 101, 109, 117, 108,
              97, 116, 111, 114, 46, 69, 109, 117, 108, 97, 116, 111,
              114 })) != null))
        detected = true;
    } catch (Exception e) {
    }

    // The last check compares the runtime's total memory against one exact value.
    if (!detected
        && Runtime.getRuntime().totalMemory() == 8000000L) {
      detected = true;
    }

    return detected ? true : false;
  }

  /*** 未设置emulator属性且手机是模拟器时， 调用notifyDestroyed退出。 */
  public final void checkEmulator() {
    // The game exits only when the application property "emulator" is absent; any exception,
    // including one from notifyDestroyed, is swallowed.
    try {
      if (midlet.getAppProperty("emulator") == null)
        if (detectEmulator())
          midlet.notifyDestroyed();
    } catch (Exception e) {
    }
  }

  /***
   * 将资源文件作为字符串返回， 此文件要求 UTF-8格式
   */
  public final String readResourceText(String text_path) {
    // Returns an empty string when the resource is missing or any read or decode error occurs, so
    // later indexOf searches on it return -1.
    String lines = "";
    byte[] tempContent = null;
    InputStream is = null;
    ByteArrayOutputStream bs = new ByteArrayOutputStream();
    DataOutputStream os = new DataOutputStream(bs);
    byte[] buffer = new byte[1024];
    try {
      // 把数据读入bs
      if ((is = getClass().getResourceAsStream(text_path)) != null) {
        int ch;
        // Copies in 1 KB chunks until read returns -1 at the end of the stream.
        while ((ch = is.read(buffer)) > 0) {
          os.write(buffer, 0, ch);
        }

        tempContent = bs.toByteArray();
        // The content is decoded in one piece, so multi-byte UTF-8 characters that fall across
        // chunk borders stay intact.
        lines = new String(tempContent, "UTF-8");
        is.close();
      }
      os.close();
      bs.close();
    } catch (Exception e) {
      System.out.println("getTextByUTF Error:" + e.toString());
    }
    System.gc();
    return lines;
  }

  private void parseConfig() {
    // Each entry is found by its key, and its value runs from after "=" up to the next CRLF; every
    // entry read here must be present and end with \r\n, or substring throws and the constructor
    // fails.
    String lines = readResourceText("tt");
    int i = lines.indexOf("@gamename=", 0);
    i = lines.indexOf("=", i);
    int j = lines.indexOf("\r\n", i);
    gameName = lines.substring(i + 1, j);
    i = lines.indexOf("@s=", j);
    i = lines.indexOf("=", i);
    j = lines.indexOf("\r\n", i);
    String tempStr = lines.substring(i + 1, j);
    Vector tempVector = new Vector();
    i = 0;
    j = 0;
    // Splits on the two-character "&&" separator: "a&&b" finds "&&" at 1, adds "a", moves on to
    // index 3 and then adds "b"; a value with no "&&" gives one element.
    while ((i = tempStr.indexOf("&&", i)) != -1) {
      tempVector.addElement(tempStr.substring(j, i));
      i += 2;
      j = i;
    }
    tempVector.addElement(tempStr.substring(j, tempStr.length()));
    String as[] = new String[tempVector.size()];
    for (int k = 0; k < as.length; k++)
      as[k] = (String) tempVector.elementAt(k);

    tempVector.removeAllElements();
    // @c= and the keys after it are searched from the start of the file, so their order in the
    // file does not matter.
    i = lines.indexOf("@c=", 0);
    i = lines.indexOf("=", i);
    j = lines.indexOf("\r\n", i);
    tempStr = lines.substring(i + 1, j);
    tempVector = new Vector();
    i = 0;
    j = 0;
    while ((i = tempStr.indexOf("&&", i)) != -1) {
      tempVector.addElement(tempStr.substring(j, i));
      i += 2;
      j = i;
    }
    tempVector.addElement(tempStr.substring(j, tempStr.length()));
    String as1[] = new String[tempVector.size()];
    for (int l = 0; l < as1.length; l++)
      as1[l] = (String) tempVector.elementAt(l);

    tempVector.removeAllElements();
    i = lines.indexOf("@pp=", 0);
    i = lines.indexOf("=", i);
    j = lines.indexOf("\r\n", i);
    tempStr = lines.substring(i + 1, j);
    tempVector = new Vector();
    i = 0;
    j = 0;
    while ((i = tempStr.indexOf("&&", i)) != -1) {
      tempVector.addElement(tempStr.substring(j, i));
      i += 2;
      j = i;
    }
    tempVector.addElement(tempStr.substring(j, tempStr.length()));
    int i1 = tempVector.size();
    // The array is sized by the @c= count, so @pp= must not have more items than @c= or the copy
    // runs past the array.
    String as2[] = new String[as1.length];
    int j1 = 0;
    for (; j1 < i1; j1++) {
      String s3 = (String) tempVector.elementAt(j1);
      as2[j1] = s3;
    }

    tempVector.removeAllElements();
    i = lines.indexOf("@onePrice=", 0);
    i = lines.indexOf("=", i);
    j = lines.indexOf("\r\n", i);
    tempStr = lines.substring(i + 1, j);
    tempVector = new Vector();
    i = 0;
    j = 0;
    while ((i = tempStr.indexOf("&&", i)) != -1) {
      tempVector.addElement(tempStr.substring(j, i));
      i += 2;
      j = i;
    }
    tempVector.addElement(tempStr.substring(j, tempStr.length()));
    int k1 = tempVector.size();
    // The same size rule holds here, and every @onePrice= item must parse as an int or parseInt
    // throws.
    int tempIntArray[] = new int[as1.length];
    int l1 = 0;
    for (; l1 < k1; l1++) {
      String s4 = (String) tempVector.elementAt(l1);
      tempIntArray[l1] = Integer.parseInt(s4);
    }

    tempVector.removeAllElements();
    i = lines.indexOf("@noID=", 0);
    i = lines.indexOf("=", i);
    j = lines.indexOf("\r\n", i);
    Object obj = null;
    tempStr = lines.substring(i + 1, j);
    if (tempStr != null && !tempStr.equals("")) {
      tempVector = new Vector();
      i = 0;
      j = 0;
      while ((i = tempStr.indexOf("&&", i)) != -1) {
        tempVector.addElement(tempStr.substring(j, i));
        i += 2;
        j = i;
      }

      tempVector.addElement(tempStr.substring(j, tempStr.length()));
      int size = tempVector.size();
      // Entries equal to "none" leave their row null; other entries are comma lists of integers,
      // so "3,7" becomes {3, 7}.
      int noids[][] = new int[as1.length][];
      for (int k = 0; k < size; k++) {
        String tempStr1 = (String) tempVector.elementAt(k);
        if (!tempStr1.equals("none")) {
          Vector tempVector1 = new Vector();
          int st = 0;
          int ed = 0;
          while ((st = tempStr1.indexOf(",", st)) != -1) {
            tempVector1.addElement(tempStr1.substring(ed, st));
            st++;
            ed = st;
          }
          tempVector1.addElement(tempStr1.substring(ed, tempStr1
              .length()));
          int len = tempVector1.size();
          noids[k] = new int[len];
          for (int m = 0; m < len; m++) {
            String tempStr2 = (String) tempVector1.elementAt(m);
            noids[k][m] = Integer.parseInt(tempStr2);
          }

          tempVector1.removeAllElements();
        }
      }

      tempVector.removeAllElements();
    }
    // Only the first item of each list is kept, in GameConfig's static fields.
    GameConfig.lastKey = as[0];
    GameConfig.lastValue = as1[0];
    GameConfig.message = as2[0];
    GameConfig.savedLevel = tempIntArray[0];
    i = lines.indexOf("@logo=", 0);
    i = lines.indexOf("=", i);
    j = lines.indexOf("\r\n", i);
    String tempStr1 = lines.substring(i + 1, j);
    // hasUrl starts true and is cleared only when @url= turns out empty.
    hasUrl = true;
    i = lines.indexOf("@url=", 0);
    i = lines.indexOf("=", i);
    j = lines.indexOf("\r\n", i);
    url = lines.substring(i + 1, j);
    if ((url == null) || (url.equals("")))
      hasUrl = false;

    Vector vt = new Vector();
    if (tempStr1 != null && !tempStr1.equals("")) {
      int s = 0;
      int e = 0;
      while ((s = tempStr1.indexOf("&&", s)) != -1) {
        String text_temp = tempStr1.substring(e, s);
        s += 2;
        e = s;
        vt.addElement(text_temp);
      }
      vt.addElement(tempStr1.substring(e, tempStr1.length()));
    }
    logoLines = new String[vt.size()];
    vt.copyInto(logoLines);
    vt.removeAllElements();
    // Unlike the other keys, control= may be missing, because its index is checked for -1 first.
    int controlIdx = lines.indexOf("control=", 0);
    if (controlIdx != -1) {
      controlIdx = lines.indexOf("=", controlIdx);
      String tempStr3 = lines
          .substring(controlIdx + 1, lines.indexOf("\r\n", controlIdx));
      if (tempStr3.equals("t"))
        ;
    }
  }

  public GameCanvas(GameMidlet midlet0) {
    // Config parsing must come first, since gameName names the record store opened below.
    parseConfig();
    // Each flag is true only if its exact lower-case text appears anywhere in the option file.
    String lines = readResourceText("/option/set.txt");
    int i = lines.indexOf("@isying=true");
    if (i == -1)
      yingEnabled = false;
    else
      yingEnabled = true;
    i = lines.indexOf("@iscanpay=true");
    if (i == -1)
      canPay = false;
    else
      canPay = true;
    i = lines.indexOf("readtxt=true");
    if (i == -1)
      readTxt = false;
    else
      readTxt = true;
    i = lines.indexOf("readall=true");
    if (i == -1)
      readAll = false;
    else
      readAll = true;
    i = lines.indexOf("readattack=true");
    if (i == -1)
      readAttack = false;
    else
      readAttack = true;
    i = lines.indexOf("premonser=true");
    if (i == -1)
      premonsterMode = false;
    else
      premonsterMode = true;
    i = lines.indexOf("releasehead=true");
    if (i == -1)
      releaseHead = false;
    else
      releaseHead = true;
    i = lines.indexOf("emulator=true");
    if (i == -1)
      emulator = false;
    else
      emulator = true;
    i = lines.indexOf("pingshen=true");
    if (i == -1)
      pingShen = false;
    else
      pingShen = true;
    i = lines.indexOf("havebaowu=true");
    if (i == -1)
      haveBaowu = false;
    else
      haveBaowu = true;
    SaveManager s = new SaveManager(null, this);
    try {
      // Opened with create set to true, so a first run makes an empty store and the read is
      // skipped; any failure leaves the saved values at 0.
      RecordStore rs = RecordStore.openRecordStore("score" + gameName, true);
      int num = rs.getNumRecords();
      if (num > 0) {
        byte[] abyte0 = rs.getRecord(1);
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
            abyte0);
        DataInputStream datainputstream = new DataInputStream(
            bytearrayinputstream);
        // read() returns each byte as 0 to 255, or -1 if the record is shorter than four bytes.
        s.canvas.savedValue1 = datainputstream.read();
        s.canvas.savedValue2 = datainputstream.read();
        s.canvas.savedValue3 = datainputstream.read();
        s.canvas.savedValue4 = datainputstream.read();
        bytearrayinputstream.close();
        datainputstream.close();
      }
      rs.closeRecordStore();
    } catch (Exception exception) {
    }

    GameScreen.game = this;
    setFullScreenMode(true);
    midlet = midlet0;
    // Screen size is read after setFullScreenMode(true) and cached in statics that paint and the
    // pointer hit tests use.
    screenHeight = getHeight();
    screenWidth = getWidth();
    currentScreen = LogoScreen.getInstance(this);
    currentScreen.loadResources();
    Font.getFont(0, 1, 8);
    // Small plain system font; paint sets it at the start of every frame.
    font = Font.getFont(0, 0, 8);
    Font.getFont(0, 0, 0);
    // The thread is started last, after the logo screen and the sound manager exist, because run
    // at once repaints and updates currentScreen.
    gameThread = new Thread(this);
    GameScreen.sound = new SoundManager(this);
    gameThread.start();
  }

  protected final void paint(Graphics g) {
    try {
      g.setFont(font);
      // While paused only the centred prompt is drawn, and the early return also skips the
      // overlay; e.g. width 240 and text width 112 put the text at x = 64.
      if (paused) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        String s = "任意键继续游戏";
        int fw = font.stringWidth(s);
        int fh = font.getHeight();
        g.setColor(255, 255, 255);
        g.drawString(s, (screenWidth - fw) / 2, (screenHeight - fh) / 2,
            0);
        return;
      } else
        currentScreen.paint(g);
    } catch (Exception e) {
      // An exception from the screen's paint is printed, and the overlay is still drawn after it.
      e.printStackTrace();
    }
    if (overlayText != "") {
      g.setColor(0xFF0000);
      g.drawString(overlayText, 0, 0, 0);
    }
  }

  public final void run() {
    try {
      long beginTime = 0;
      long endTime = 0;
      long time = 0;
      // The delay is copied once before the loop, so changes to frameDelay made later, such as the
      // 40 set by updateGame, do not change this loop's pacing.
      int frameDe = frameDelay;
      while (running) {
        beginTime = System.currentTimeMillis();
        repaint();
        // serviceRepaints blocks until paint has finished, so drawing and updating never run at
        // the same time.
        serviceRepaints();
        try {
          // An exception in one update is printed and the loop goes on to the next frame.
          updateGame();
        } catch (Exception e) {
          e.printStackTrace();
        }
        endTime = System.currentTimeMillis();
        time = endTime - beginTime;
        // With a 30 ms delay and a frame taking 12 ms, the thread sleeps 18 ms; a frame longer
        // than the delay is followed at once by the next one.
        if (time < frameDe) {
          try {
            Thread.sleep(frameDe - time);
          } catch (InterruptedException e) {
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Reached when stopLoop clears running or an exception escapes the loop; in either case the
    // MIDlet is destroyed.
    exitMidlet();
  }

  final void updateGame() {
    // While paused there are no ticks, no screen changes and no sound checks.
    if (paused)
      return;
    if (tickCounter < 1000)
      tickCounter++;
    else
      tickCounter = 0;
    frameDelay = 40;
    // A requested switch is applied here on the game thread and the request is cleared afterwards;
    // any id other than 0, 10, 1 or 5 is simply dropped.
    if (pendingScreenId != -1) {
      switch (pendingScreenId) {
      case 0:
      case 10:
        GameCanvas game = this;
        if (game.currentScreen != null)
          game.currentScreen.release();
        game.screenMode = 0;
        game.currentScreen = GameScreen.getInstance(game);
        // Id 0 loads the game screen's resources anew, while id 10 calls restoreResources instead.
        switch (game.pendingScreenId) {
        case 0:
          game.currentScreen.loadResources();
          break;

        case 10:
          ((GameScreen) game.currentScreen).restoreResources();
          break;
        }
        break;

      // Ids 1 and 5 both lead to the menu; subScreenId chooses what the menu does on entry.
      case 1:
        enterMenuScreen();
        break;

      case 5:
        enterMenuScreen();
        break;
      }
      pendingScreenId = -1;
    }
    // The screen is updated on every unpaused frame after any switch, so a new screen gets its
    // first update in the same frame.
    currentScreen.update();
    if (GameScreen.musicId > 0)
      SoundManager.init();
  }

  private void enterMenuScreen() {
    // The old screen is released before the menu instance is taken; for sub-ids 0, 21, 81 and 82
    // their setup call runs before loadResources, and any other id only loads resources.
    if (currentScreen != null)
      currentScreen.release();
    screenMode = 1;
    currentScreen = MenuScreen.getInstance(this);
    switch (subScreenId) {
    case 0:
      MenuScreen.goToTitle();
      break;

    case 21:
      ((MenuScreen) currentScreen).reload();
      break;

    case 81:
      ((MenuScreen) currentScreen).startWipeIn();
      break;

    case 82:
      ((MenuScreen) currentScreen).startWipeOut();
      break;
    }
    currentScreen.loadResources();
  }

  protected final void keyPressed(int key) {
    // A key pressed while paused only resumes: music restarts if one is set, the game screen's
    // queued actions are cleared, and the screen gets onKeyRepeat(-2) instead of the key.
    if (paused) {
      paused = false;
      if (GameScreen.musicId > 0) {
        GameScreen.sound.play(-1);
        GameScreen.sound.restart();
      }
      if ((GameScreen.instance != null)
          && (GameScreen.instance.actionQueue != null))
        GameScreen.instance.actionQueue.removeAllElements();
      currentScreen.onKeyRepeat(-2);
      return;
    }
    currentScreen.onKey(key);
  }

  protected final void keyReleased(int key) {
    // Key releases reach the screen through onKeyRepeat with the released key code.
    currentScreen.onKeyRepeat(key);
  }

  public final void stopLoop() {
    // The loop finishes its current frame, and then run calls exitMidlet.
    running = false;
  }

  /**
   * 强制退出游戏。方法调用midlet的notifyDestroyed方法 通知手机退出游戏。
   */
  public final void exitMidlet() {
    try {
      midlet.notifyDestroyed();
    } catch (Exception e) {
    }
  }

  public final void hideNotify() {
    // The platform calls this when the canvas leaves the display, so the game pauses itself
    // whenever it is hidden.
    pauseGame();
  }

  static void pauseGame() {
    if (!pauseAllowed)
      return;
    paused = true;
    if (GameScreen.musicId > 0)
      GameScreen.sound.stop();
  }

  protected final void pointerPressed(int xx, int yy) {
    // A touch while paused resumes the game in the same way as a key press in keyPressed.
    if (paused) {
      paused = false;
      if (GameScreen.musicId > 0) {
        GameScreen.sound.play(-1);
        GameScreen.sound.restart();
      }
      if ((GameScreen.instance != null)
          && (GameScreen.instance.actionQueue != null))
        GameScreen.instance.actionQueue.removeAllElements();
      currentScreen.onKeyRepeat(-2);
      return;
    }
    // Touches in the bottom 30 pixels act as keys; with width 240, x from 1 to 39 sends -6, x from
    // 201 to 239 sends -7, and x from 101 to 139 sends 51, since the shift binds after the
    // subtraction.
    if ((xx > 0) && (xx < 40) && (yy < screenHeight)
        && (yy > screenHeight - 30))
      currentScreen.onKey(-6);
    if ((xx > screenWidth - 40) && (xx < screenWidth)
        && (yy < screenHeight) && (yy > screenHeight - 30))
      currentScreen.onKey(-7);
    if (((xx > screenWidth - 40 >> 1) && (xx < screenWidth + 40 >> 1))
        && (yy < screenHeight) && (yy > screenHeight - 30))
      currentScreen.onKey(51);
  }

  protected final void pointerReleased(int xx, int yy) {
    // Every release sends onKeyRepeat(0), wherever the touch was.
    currentScreen.onKeyRepeat(0);
  }

}
