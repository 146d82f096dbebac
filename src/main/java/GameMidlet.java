/*
 * Starts the game: the constructor builds the GameCanvas, startApp shows it, pauseApp pauses the
 * game and destroyApp stops the canvas loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 游戏入口MIDlet类
public class GameMidlet extends MIDlet {
    
    private static GameCanvas canvas;
    private Display display;
    
    public GameMidlet() {
        this.display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
    }

    protected void startApp() {
        this.display.setCurrent(canvas);
    }

    protected void pauseApp() {
        GameCanvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        // Any exception thrown while stopping the loop is swallowed, so shutdown carries on.
        try {
            canvas.stopLoop();
            
            return;
        }
        catch (Exception exception) {
            
        }
    }
}
