import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/*
 * Test helper: starts gameMIDlet in MicroEmulator's headless host inside the test JVM (one game per
 * JVM; surefire forks one JVM per test class), then stops the game's own thread and steps its loop
 * here, so that every tick runs the same per-frame, pressed-key and released-key passes as
 * MainCanvas.run and paints into an off-screen 240x320 image.
 */
public class GameDriver
{
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT1 = -6, SOFT2 = -7;

    private static Method updateScreens, tickScreens, tickKeys;
    private static Graphics screen;

    public static synchronized void start() throws Exception
    {
        if (screen != null)
        {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "gameMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (MainCanvas.instance == null || !MainCanvas.instance.isShown())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        Thread loop = MainCanvas.gameThread;
        MainCanvas.gameThread = null;
        loop.join(5000);
        updateScreens = MainCanvas.class.getDeclaredMethod("updateScreens");
        tickScreens = MainCanvas.class.getDeclaredMethod("tickScreens");
        tickKeys = MainCanvas.class.getDeclaredMethod("tickKeys");
        updateScreens.setAccessible(true);
        tickScreens.setAccessible(true);
        tickKeys.setAccessible(true);
        screen = Image.createImage(240, 320).getGraphics();
    }

    /** One pass of MainCanvas.run's loop, with the paint it asks for. */
    public static void tick() throws Exception
    {
        updateScreens.invoke(null);
        tickScreens.invoke(MainCanvas.instance);
        tickKeys.invoke(MainCanvas.instance);
        screen.setClip(0, 0, 240, 320);
        MainCanvas.instance.paint(screen);
        gameMIDlet.tick();
    }

    public static void ticks(int n) throws Exception
    {
        for (int i = 0; i < n; i++)
        {
            tick();
        }
    }

    /** Presses and releases a key, a tick each. */
    public static void press(int key) throws Exception
    {
        MainCanvas.instance.keyPressed(key);
        tick();
        MainCanvas.instance.keyReleased(key);
        tick();
    }

    /** Holds a key down for n ticks, then releases it. */
    public static void hold(int key, int n) throws Exception
    {
        MainCanvas.instance.keyPressed(key);
        ticks(n);
        MainCanvas.instance.keyReleased(key);
        tick();
    }

    /** Ticks until the screen state is s (the scene transitions take real time and several ticks). */
    public static void waitFor(int s) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (MainCanvas.screenState != s)
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("screen state " + MainCanvas.screenState + ", expected " + s);
            }
            tick();
            Thread.sleep(10);
        }
    }

    /** From the start: the logos, the sound prompt answered with music off, the main menu. */
    public static void toMenu() throws Exception
    {
        start();
        waitFor(2);
        ticks(10);
        press(SOFT2);
        ticks(15);
    }

    /** Reads a screen's private static number field. */
    public static int number(Class c, String name) throws Exception
    {
        return ((Number) field(c, name)).intValue();
    }

    /** Reads a screen's private static field. */
    public static Object field(Class c, String name) throws Exception
    {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Menu entry 1 on an empty slot: the intro roll, arrival in the town and the opening talk. */
    public static void newGame() throws Exception
    {
        toMenu();
        while (MenuScreen.menuSelection > 1)
        {
            press(UP);
        }
        press(FIRE);
        press(FIRE);
        waitFor(4);
        while (MainCanvas.screenState == 4)
        {
            press(FIRE);
        }
        waitFor(7);
    }

    /** Fire through the talk and the dialogs on the map until the party can walk. */
    public static void closeDialogs() throws Exception
    {
        for (int i = 0; i < 30 && GameMap.menuState != 0; i++)
        {
            press(FIRE);
        }
    }

    /** Holds a direction key until the leader heads for the tile n steps away (or stops), then lets go. */
    public static void walk(int key, int n) throws Exception
    {
        PlayerUnit p = MainCanvas.players[0];
        int dx = (key == LEFT) ? -n : (key == RIGHT) ? n : 0, dy = (key == UP) ? -n : (key == DOWN) ? n : 0;
        int x = p.tileX + dx, y = p.tileY + dy, map = Camera.mapId;
        MainCanvas.instance.keyPressed(key);
        for (int i = 0; i < n * 4 + 8 && Camera.mapId == map && MainCanvas.screenState == 7
            && (p.targetX / 16 != x || p.targetY / 16 != y); i++)
        {
            tick();
        }
        MainCanvas.instance.keyReleased(key);
        ticks(6);
    }

    /** The left soft key on the map opens the status panel; left and right move to tab t. */
    public static void openStatus(int tab) throws Exception
    {
        press(SOFT1);
        waitFor(6);
        while (number(StatusPanel.class, "menuTab") != tab)
        {
            press(RIGHT);
        }
    }

    /** Asserts that the leader stands on map m at tile (x, y). */
    public static void at(int m, int x, int y)
    {
        org.junit.Assert.assertEquals(m, Camera.mapId);
        org.junit.Assert.assertEquals(x, MainCanvas.players[0].tileX);
        org.junit.Assert.assertEquals(y, MainCanvas.players[0].tileY);
    }

    /** The held quest of this id, or null. */
    public static Quest questOf(int id)
    {
        for (int i = 0; i < PlayerUnit.units.length; i++)
        {
            if (PlayerUnit.units[i] != null && PlayerUnit.units[i].questId == id)
            {
                return PlayerUnit.units[i];
            }
        }
        return null;
    }

    /** Fills each free bag slot with a potion; returns the bag as it was, to be put back. */
    public static Item[] fillBag()
    {
        Item[] bag = MainCanvas.slots;
        MainCanvas.slots = new Item[bag.length];
        for (int i = 0; i < bag.length; i++)
        {
            MainCanvas.slots[i] = (bag[i].quality > 0) ? bag[i] : new Item((byte) 5, 1, false);
        }
        return bag;
    }

    /** Menu entry e of the main menu, then fire. */
    public static void select(int entry) throws Exception
    {
        toMenu();
        while (MenuScreen.menuSelection > entry)
        {
            press(UP);
        }
        while (MenuScreen.menuSelection < entry)
        {
            press(DOWN);
        }
        press(FIRE);
    }
}
