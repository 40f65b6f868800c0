/*
 * MIDlet entry point that creates the single MainCanvas and publishes itself, the canvas and the
 * Display through static fields. startApp shows the canvas only when nothing is current yet, so a
 * resume keeps the current screen. pauseApp pauses the game (canvas.pauseGame) while the canvas is showing.
 * tick ends the app only after exiting has been set true.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class gameMIDlet extends MIDlet
{

    public static gameMIDlet instance;
    public static MainCanvas canvas;
    public static boolean exiting;
    public static Display display;
    public String url = "http://games.example/gj/center1.jsp";
    public static TextBox textBox = new TextBox("wap", "", 100, TextField.UNEDITABLE);

    public gameMIDlet()
    {
        super();
        instance = this;
        exiting = false;
        canvas = new MainCanvas();
    }

    public void destroyApp(boolean unconditional)
    {
        MainCanvas.gameThread = null;
    }

    public void pauseApp()
    {
        display = Display.getDisplay(this);
        if (display.getCurrent() == canvas)
            canvas.pauseGame();
    }

    public void startApp()
    {
        display = Display.getDisplay(this);
        if (display.getCurrent() == null) display.setCurrent(canvas);
    }

    public static void tick()
    {
        if (exiting)
        {
            MainCanvas.gameThread = null;
            System.gc();
            instance.notifyDestroyed();
        }
    }
}
