/*
 * Runs the game: the constructor loads data files, images and stored settings, fixes the screen
 * geometry, and then starts a thread whose loop runs about every 100 ms. Each pass calls
 * updateScreens, tickScreens and tickKeys, then repaints. screenState picks which scene's static
 * update, input and paint methods get called. Key events only set bits in pressedKeys and
 * releasedKeys; the scene handlers read those bits, and the bits are cleared after each pass. The
 * class also holds shared drawing helpers (panels, buttons, digit strips, text) and record-store
 * persistence. In that persistence, saveGame, loadGame and loadSlotSummary must agree on one field
 * order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Runnable so that the canvas itself is the body of gameThread. run keeps looping only while
 * gameThread still refers to the thread running it.
 */
public class MainCanvas
    extends FullCanvas
    implements
    Runnable
{
    /**
     * Values for screenState, used by the switches in paint, updateScreens, tickScreens, pauseGame
     * and resume. None of those switches has a case for 3, so a screenState of 3 paints and
     * updates nothing here.
     */
    public static final int
        SCREEN_TITLESCENE = 0,
        SCREEN_GAMEFLOW = 1,
        SCREEN_SIMPLESCENE = 2,
        SCREEN_ROLLSCENE = 4,
        SCREEN_BATTLESCENE = 5,
        SCREEN_OBJECTSTATUS = 6,
        SCREEN_DUNGEONSCENE = 7,
        SCREEN_SHOPSCENE = 8,
        SCREEN_SOCKETINGSCENE = 9;

    /**
     * Bit indexes in pressedKeys. keyPressed sets them from game actions and from the numeric keys
     * 2, 4, 5, 6 and 8, which share the UP, LEFT, FIRE, RIGHT and DOWN bits, so either key form
     * sets the same bit.
     */
    private static final int
        BIT_KEY_PRESSED_LK = 0,
        BIT_KEY_PRESSED_RK = 1,
        BIT_KEY_PRESSED_FIRE = 2,
        BIT_KEY_PRESSED_UP = 3,
        BIT_KEY_PRESSED_DOWN = 4,
        BIT_KEY_PRESSED_LEFT = 5,
        BIT_KEY_PRESSED_RIGHT = 6;

    /**
     * Bit indexes in releasedKeys, with the same numbering and the same key-to-bit mapping as the
     * pressed bits, set by keyReleased.
     */
    private static final int
        BIT_KEY_RELEASED_LK = 0,
        BIT_KEY_RELEASED_RK = 1,
        BIT_KEY_RELEASED_FIRE = 2,
        BIT_KEY_RELEASED_UP = 3,
        BIT_KEY_RELEASED_DOWN = 4,
        BIT_KEY_RELEASED_LEFT = 5,
        BIT_KEY_RELEASED_RIGHT = 6;

    /**
     * Target length of one loop pass in milliseconds; run waits out whatever part of it the pass
     * did not use.
     */
    private static final long TICK_TIME = 100L;

    /**
     * Milliseconds the last loop pass took, measured in run before it waits.
     */
    private static long frameTime;
    /**
     * Shared generator behind randomInt, created in the constructor.
     */
    private static Random random;
    /**
     * Set in the constructor and handed to gameThread as its Runnable.
     */
    public static MainCanvas instance;

    /**
     * run compares this field with the current thread on every pass, so replacing it stops the
     * running loop after its current pass.
     */
    public static Thread gameThread;
    /**
     * While paused is true, paint shows the pause screen, updateScreens does nothing, and
     * keyPressed only checks for the resume keys. updatesEnabled gates the music pausing and
     * resuming in pauseGame and resume.
     */
    public static boolean paused, updatesEnabled = true;
    public static long gameTime;

    /**
     * The Graphics of the paint call in progress, stored at the start of paint.
     */
    public static Graphics graphics;
    public static Font font;

    /**
     * The constructor loads systemInfo, tacticInfo, playerInfo, buffInfo and itemInfo from
     * resource files.
     */
    public static ConfigFile systemInfo, storyRollInfo, tacticInfo, infoTableD, infoTableE, buffInfo, itemInfo, playerInfo;

    /**
     * Loaded on first use by the soft-key and digit drawing methods, then kept.
     */
    private static ImageCache
        softKeyImage, numberImage;

    /**
     * One animation shared by drawSelectTri and drawBrownTri. updateScreens advances it once per
     * unpaused pass, and each draw call first sets its action to the requested direction.
     */
    public static Animation selectTriAnim;
    /**
     * arrowsImage and shadowImages are loaded on first use by drawArrows and drawShadow; the other
     * images are loaded in the constructor.
     */
    public static ImageCache
        dirTriImage, brownTriImage, arrowsImage, shadowImages[], frameTraceryImage;

    /**
     * keyCodeTemp and lastGameAction hold the raw key code and the game action of the most recent
     * press or release.
     */
    public static int screenState, keyCodeTemp, lastGameAction;
    /**
     * Per-pass key bits: tickScreens clears pressedKeys after the scene input handlers run, and
     * tickKeys clears releasedKeys after the release handlers run.
     */
    public static BitFlags pressedKeys, releasedKeys;
    public static PlayerUnit[] players;
    public static byte playerSum;
    public static Item[] slots;
    /**
     * Default of 4 applies until loadSettings reads a stored value; saveSettings writes it back as
     * a byte.
     */
    public static byte bagPageCount = 4;
    public static int funds;
    public static byte saveSlot;
    /**
     * Filled by loadGame with the tile coordinates that saveGame took from players[0].
     */
    public static int posX, posY;
    public static ImageCache coinSilverImage, coinExpImage;
    /**
     * Persisted together with bagPageCount in the settings record.
     */
    public static boolean hintsEnabled;
    public static boolean bossDefeated = false, endingSeen = false;
    /**
     * Stored in save slots as a single long via getBits.
     */
    public static BitFlags achievements = new BitFlags();
    private static ImageCache wheel;
    public static byte maxPlayers;
    /**
     * Overlay text lines: paint draws each non-null entry on top of the current scene, entry i on
     * row 2 + i * lineHeight.
     */
    public static StringBuffer[] messages = new StringBuffer[15];
    /**
     * Index into messages whose line paint draws in the red tint instead of white.
     */
    public static byte highlightedMessage;
    public static BattleScene mainScene;
    public static int frameCount;

    /**
     * Order matters here: data and images load first, then the screen geometry and the title scene
     * are set, stored settings override the defaults, and the thread starts last, so run only sees
     * fields that are already set.
     */
    public MainCanvas()
    {
        instance = this;
        // Quest bit 0 starts out marked finished.
        PlayerUnit.finishedQuests = new BitFlags();
        PlayerUnit.finishedQuests.setBit(0, 1);
        // Eight quest slots; saveGame and loadGame each write and read exactly eight quest ids.
        PlayerUnit.units = new Quest[8];
        maxPlayers = 3;
        pressedKeys = new BitFlags();
        releasedKeys = new BitFlags();
        random = new Random();
        font = Font.getFont(0, 0, 8);

        systemInfo = new ConfigFile("/system.info");
        tacticInfo = new ConfigFile("/tactic.info");
        playerInfo = new ConfigFile("/player.info");

        buffInfo = new ConfigFile("/buff.info");
        itemInfo = new ConfigFile("/item.info");

        // Number of players in the data file; loadGame uses it to skip the per-player summary
        // block of a save.
        playerSum = (byte)playerInfo.getInt("playerSum");

        frameTraceryImage = ImageCache.load("/frameTracery.png");

        dirTriImage = ImageCache.load("/dirTri.png");
        brownTriImage = ImageCache.load("/brownTri.png");
        selectTriAnim = new Animation("/selectTri.ani");

        coinSilverImage = ImageCache.load("/coinSilver.png");
        coinExpImage = ImageCache.load("/coinExp.png");

        // Fixed 240 by 320 screen. The map panel is 48 px smaller each way, with floors of 128
        // wide and 160 tall. With these sizes, 192 and 272 both clear the floors, so neither floor
        // branch runs.
        Screen.width = 240;
        Screen.height = 320;
        GameMap.panelWidth = (short)(Screen.width - 48);
        GameMap.panelHeight = (short)(Screen.height - 48);
        if(GameMap.panelWidth < 128)
        {
            GameMap.panelWidth = 128;
        }
        if(GameMap.panelHeight < 160)
        {
            GameMap.panelHeight = (short)(160 - Screen.lineHeight * 3);
        }
        // The general panel is inset 8 px on each side, giving 224 by 304.
        Screen.left = 8;
        Screen.top = 8;
        Screen.panelWidth = (Screen.width - 16);
        Screen.panelHeight = (Screen.height - 16);

        // The state is set before TitleScene.init runs, so the title scene is what the first loop
        // pass updates and paints.
        screenState = SCREEN_TITLESCENE;
        TitleScene.init();
        wheel = ImageCache.load("wheel.png");

        // Item info box height is three text lines plus 2 px.
        Item.infoHeight = (short)(Screen.lineHeight * 3 + 2);

        // Runs after the defaults are set, so a stored settings record replaces them and a missing
        // record leaves them.
        loadSettings();

        mainScene = new BattleScene();

        // Started last so that the loop's first pass finds mainScene and every other field already
        // set.
        gameThread = new Thread(instance);
        gameThread.start();
    }

    /**
     * Called when the canvas leaves the screen; showNotify does nothing, so play resumes only
     * through a key press in keyPressed.
     */
    public void hideNotify()
    {
        pauseGame();
    }

    public void checkpoint(String txt)
    {
    }

    public static int counter = 0;

    /**
     * Sets paused first, so the next paint shows the pause screen. Then, if updatesEnabled, it
     * pauses whichever music player belongs to the current scene and is playing. The repaint makes
     * the pause screen appear right away.
     */
    public void pauseGame()
    {
        paused = true;
        if(updatesEnabled)
        {
            switch(screenState)
            {
                case SCREEN_TITLESCENE:
                    break;
                case SCREEN_SIMPLESCENE:
                    if((MenuScreen.bgmPlayer != null) &&
                        MenuScreen.bgmPlayer.playing)
                    {
                        MenuScreen.bgmPlayer.pause();
                    }
                    break;
                case SCREEN_GAMEFLOW:
                    break;
                case SCREEN_ROLLSCENE:
                    if((RollScreen.bgm != null) &&
                        RollScreen.bgm.playing)
                    {
                        RollScreen.bgm.pause();
                    }
                    break;
                case SCREEN_BATTLESCENE:
                    if((BattleScene.bgmBattle != null) &&
                        BattleScene.bgmBattle.playing)
                    {
                        BattleScene.bgmBattle.pause();
                    }
                    if((BattleScene.bgmWin != null) &&
                        BattleScene.bgmWin.playing)
                    {
                        BattleScene.bgmWin.pause();
                    }
                    break;
                case SCREEN_OBJECTSTATUS:
                    break;
                case SCREEN_DUNGEONSCENE:
                    if((GameMap.bgmPlayer != null) &&
                        GameMap.bgmPlayer.playing)
                    {
                        GameMap.bgmPlayer.pause();
                    }
                    break;
                case SCREEN_SHOPSCENE:
                    break;
                case SCREEN_SOCKETINGSCENE:
                    break;
            }
        }
        repaint();
    }

    public void showNotify()
    {
    }

    /**
     * Keeps g for the helpers, draws either the pause screen or the current scene, and then draws
     * the message overlay. The overlay is drawn last so it shows on top of every scene and on the
     * pause screen.
     */
    public void paint(Graphics g)
    {
        graphics = g;
        graphics.setFont(font);
        if(paused)
        {
            drawPauseScreen(graphics);
        }
        else
        {
            switch(screenState)
            {
                case SCREEN_TITLESCENE:
                    TitleScene.paint(graphics);
                    break;
                case SCREEN_GAMEFLOW:
                    GameFlow.render(graphics);
                    break;
                case SCREEN_SIMPLESCENE:
                    MenuScreen.paint(graphics);
                    break;
                case SCREEN_ROLLSCENE:
                    RollScreen.paint(graphics);
                    break;
                case SCREEN_BATTLESCENE:
                    mainScene.paint(graphics);
                    break;
                case SCREEN_OBJECTSTATUS:
                    StatusPanel.paint(graphics);
                    break;
                case SCREEN_DUNGEONSCENE:
                    GameMap.paintMap(graphics);
                    break;
                case SCREEN_SHOPSCENE:
                    ShopPanel.render(graphics);
                    break;
                case SCREEN_SOCKETINGSCENE:
                    SocketingScreen.paint(graphics);
                    break;
            }
        }
        // Null entries are skipped, so each message keeps its fixed row whatever is in the slots
        // before it.
        for(byte i = 0; i < messages.length; i++)
        {
            int color = 0xffffff;
            if(messages[i] != null)
            {
                if(highlightedMessage == i)
                {
                    color = 0xff8888;
                }
                drawText(graphics, messages[i].toString(), 99, 0,
                    2, 2 + i * Screen.lineHeight,
                    0, color,
                    true, 0);
            }
        }
    }

    /**
     * Clears to the background colour and draws two centred lines, the first one line above
     * mid-screen and the second lineHeight + 2 px below it.
     */
    private static void drawPauseScreen(Graphics graphics)
    {
        clearScreen(graphics, Screen.width, Screen.height);
        int textY = Screen.height / 2 - Screen.lineHeight;
        drawText(graphics, "\u6e38\u620f\u6682\u505c", 99, Graphics.TOP | Graphics.HCENTER,
            Screen.width / 2, textY,
            0, 0x364b27,
            false, 0);
        textY += Screen.lineHeight + 2;
        drawText(graphics, "\u786e\u8ba4\u952e\u6062\u590d", 99, Graphics.TOP | Graphics.HCENTER,
            Screen.width / 2, textY,
            0, 0x364b27,
            false, 0);
    }

    /**
     * Runs only when unpaused. It advances the shared triangle animation and restarts action 0
     * once animIndex reports -1, then updates the current scene.
     */
    private static void updateScreens()
    {
        if(!paused)
        {
            selectTriAnim.advance();
            if(selectTriAnim.animIndex == -1)
            {
                selectTriAnim.setAction(0);
            }
            switch(screenState)
            {
                case SCREEN_TITLESCENE:
                    TitleScene.update();
                    // The title screen also drives the game flow.
                    GameFlow.update();
                    break;
                case SCREEN_GAMEFLOW:
                    GameFlow.update();
                    break;
                case SCREEN_SIMPLESCENE:
                    MenuScreen.update();
                    break;
                case SCREEN_ROLLSCENE:
                    RollScreen.update();
                    break;
                case SCREEN_BATTLESCENE:
                    mainScene.update();
                    break;
                case SCREEN_OBJECTSTATUS:
                    StatusPanel.update();
                    break;
                case SCREEN_DUNGEONSCENE:
                    GameMap.update();
                    break;
                case SCREEN_SHOPSCENE:
                    ShopPanel.update();
                    break;
                case SCREEN_SOCKETINGSCENE:
                    SocketingScreen.update();
                    break;
            }
        }
    }

    /**
     * Stores the raw code and the game action for the scenes to read. While paused, a press
     * resumes if it maps to FIRE or is the 5 key, because both switches are checked. Otherwise it
     * sets pressed bits and never calls the scenes directly.
     */
    public void keyPressed(int keyCode)
    {
        keyCodeTemp = keyCode;
        lastGameAction = getGameAction(keyCode);

        if(paused)
        {
            switch(lastGameAction)
            {
                case FIRE:
                    resume();
                    break;
            }
            switch(keyCode)
            {
                case KEY_NUM5:
                    resume();
                    break;
            }
        }
        else
        {
            // The game-action switch and the raw-key switch both run. A key that maps in both just
            // sets the same bit twice, which leaves one bit set.
            switch(lastGameAction)
            {
                case UP:
                    pressedKeys.setBit(BIT_KEY_PRESSED_UP, 1);
                    break;
                case DOWN:
                    pressedKeys.setBit(BIT_KEY_PRESSED_DOWN, 1);
                    break;

                case LEFT:
                    pressedKeys.setBit(BIT_KEY_PRESSED_LEFT, 1);
                    break;

                case RIGHT:
                    pressedKeys.setBit(BIT_KEY_PRESSED_RIGHT, 1);
                    break;

                case FIRE:
                    pressedKeys.setBit(BIT_KEY_PRESSED_FIRE, 1);
                    break;
            }

            switch(keyCode)
            {
                case KEY_SOFTKEY2:
                    pressedKeys.setBit(BIT_KEY_PRESSED_RK, 1);
                    break;
                case KEY_SOFTKEY1:
                    pressedKeys.setBit(BIT_KEY_PRESSED_LK, 1);
                    break;

                case KEY_NUM2:
                    pressedKeys.setBit(BIT_KEY_PRESSED_UP, 1);
                    break;
                case KEY_NUM4:
                    pressedKeys.setBit(BIT_KEY_PRESSED_LEFT, 1);
                    break;
                case KEY_NUM5:
                    pressedKeys.setBit(BIT_KEY_PRESSED_FIRE, 1);
                    break;
                case KEY_NUM6:
                    pressedKeys.setBit(BIT_KEY_PRESSED_RIGHT, 1);
                    break;
                case KEY_NUM8:
                    pressedKeys.setBit(BIT_KEY_PRESSED_DOWN, 1);
                    break;
            }
        }
    }

    /**
     * Restarts the current scene's music before it clears paused. The menu music restarts only
     * when MenuScreen.screenState is not 0. In battle, the win music is preferred, and the battle
     * music plays only when BattleScene.state is not 21.
     */
    private void resume()
    {
        if(updatesEnabled)
        {
            switch(screenState)
            {
                case SCREEN_TITLESCENE:
                    break;
                case SCREEN_GAMEFLOW:
                    break;
                case SCREEN_SIMPLESCENE:
                    if((MenuScreen.screenState != 0) &&
                        !MenuScreen.bgmPlayer.playing)
                    {
                        MenuScreen.bgmPlayer.play();
                    }
                    break;
                case SCREEN_ROLLSCENE:
                    if(!RollScreen.bgm.playing)
                    {
                        RollScreen.bgm.play();
                    }
                    break;
                case SCREEN_BATTLESCENE:
                    if(BattleScene.bgmWin != null)
                    {
                        BattleScene.bgmWin.play();
                    }
                    else if(BattleScene.state != 21 && BattleScene.bgmBattle != null)
                    {
                        BattleScene.bgmBattle.play();
                    }
                    break;
                case SCREEN_OBJECTSTATUS:
                    break;
                case SCREEN_DUNGEONSCENE:
                    if(!GameMap.bgmPlayer.playing)
                    {
                        GameMap.bgmPlayer.play();
                    }
                    break;
                case SCREEN_SHOPSCENE:
                    break;
                case SCREEN_SOCKETINGSCENE:
                    break;
            }
        }
        paused = false;
    }

    /**
     * Has no paused check, unlike keyPressed, so release bits are recorded even while the pause
     * screen shows.
     */
    public void keyReleased(int keyCode)
    {
        keyCodeTemp = keyCode;
        lastGameAction = getGameAction(keyCode);
        switch(lastGameAction)
        {
            case UP:
                releasedKeys.setBit(BIT_KEY_RELEASED_UP, 1);
                break;
            case DOWN:
                releasedKeys.setBit(BIT_KEY_RELEASED_DOWN, 1);
                break;

            case LEFT:
                releasedKeys.setBit(BIT_KEY_RELEASED_LEFT, 1);
                break;

            case RIGHT:
                releasedKeys.setBit(BIT_KEY_RELEASED_RIGHT, 1);
                break;

            case FIRE:
                releasedKeys.setBit(BIT_KEY_RELEASED_FIRE, 1);
                break;
        }

        switch(keyCode)
        {
            case KEY_SOFTKEY2:
                releasedKeys.setBit(BIT_KEY_RELEASED_RK, 1);
                break;
            case KEY_SOFTKEY1:
                releasedKeys.setBit(BIT_KEY_RELEASED_LK, 1);
                break;

            case KEY_NUM2:
                releasedKeys.setBit(BIT_KEY_RELEASED_UP, 1);
                break;
            case KEY_NUM4:
                releasedKeys.setBit(BIT_KEY_RELEASED_LEFT, 1);
                break;
            case KEY_NUM5:
                releasedKeys.setBit(BIT_KEY_RELEASED_FIRE, 1);
                break;
            case KEY_NUM6:
                releasedKeys.setBit(BIT_KEY_RELEASED_RIGHT, 1);
                break;
            case KEY_NUM8:
                releasedKeys.setBit(BIT_KEY_RELEASED_DOWN, 1);
                break;
        }
    }

    /**
     * Lets the current scene read pressedKeys and then clears them, so a press is seen during
     * exactly one pass. The title state has no handler here, so presses made there are dropped at
     * the end of the pass.
     */
    private void tickScreens()
    {
        switch(screenState)
        {
            case SCREEN_GAMEFLOW:
                break;
            case SCREEN_SIMPLESCENE:
                MenuScreen.handleInput();
                break;
            case SCREEN_ROLLSCENE:
                RollScreen.handleInput();
                break;
            case SCREEN_BATTLESCENE:
                mainScene.handleInput();
                break;
            case SCREEN_OBJECTSTATUS:
                StatusPanel.handleInput();
                break;
            case SCREEN_DUNGEONSCENE:
                GameMap.handleInput();
                break;
            case SCREEN_SHOPSCENE:
                ShopPanel.handleInput();
                break;
            case SCREEN_SOCKETINGSCENE:
                SocketingScreen.handleInput();
                break;
        }
        pressedKeys.clear();
    }

    /**
     * Only the roll and dungeon scenes read release bits. Clearing them every pass means a release
     * counts once and cannot carry over to a later screen.
     */
    private void tickKeys()
    {
        switch(screenState)
        {
            case SCREEN_ROLLSCENE:
                RollScreen.handleSkip();
                break;
            case SCREEN_DUNGEONSCENE:
                GameMap.handleHeldKeys();
                break;
        }
        releasedKeys.clear();
    }

    /**
     * Returns at once if gameMIDlet.exiting is already set. Each pass updates, handles input and
     * paints only while the canvas is shown. It then waits out the rest of TICK_TIME and calls
     * gameMIDlet.tick, which runs even when the canvas is hidden. An interrupt during the wait
     * ends the loop silently.
     */
    public void run()
    {
        Thread thread = Thread.currentThread();
        if(gameMIDlet.exiting)
        {
            return;
        }
        try
        {
            while(thread == gameThread)
            {
                long startTime = System.currentTimeMillis();

                if(isShown())
                {
                    updateScreens();
                    tickScreens();
                    tickKeys();
                    repaint();
                    // Makes the queued paint finish inside this pass, so the measured frameTime
                    // includes drawing.
                    serviceRepaints();
                }

                long endTime = System.currentTimeMillis();
                frameTime = endTime - startTime;
                // For example, a 30 ms pass waits 70 ms; a pass of 100 ms or more moves straight
                // on to the next one.
                if(frameTime < TICK_TIME)
                {
                    synchronized(this)
                    {
                        wait(TICK_TIME - frameTime);
                    }
                }
                gameMIDlet.tick();
            }
        }
        catch(InterruptedException ie)
        {
        }
    }

    /**
     * Returns a value in min..max inclusive. For min 2 and max 5, abs(nextInt()) % 4 + 2 gives 2
     * to 5. When min equals max, it returns min without drawing a random number.
     */
    public static int randomInt(int min,
                                int max)
    {
        if(min != max)
        {
            return Math.abs(random.nextInt()) % (max - min + 1) + min;
        }
        return min;
    }

    /**
     * Sorts the absolute differences into the smaller and the larger one, then blends them with
     * the shift formula below, avoiding a square root.
     */
    public static int approxDistance(int x1, int y1, int x2, int y2)
    {
        int dx = x1 - x2, dy = y1 - y2;
        if(dx < 0)
        {
            dx = -dx;
        }
        if(dy < 0)
        {
            dy = -dy;
        }

        int min, max;
        if(dx < dy)
        {
            min = dx;
            max = dy;
        }
        else
        {
            min = dy;
            max = dx;
        }

        // Shift-only approximation of the Euclidean distance, in 1/256 units.
        int approx = (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1);

        // The shifts add up to 246*max + 102*min, about 0.96*max + 0.40*min. For dx=3 and dy=4,
        // that is 984 + 306 = 1290, and 1290 >> 8 = 5, truncated.
        return approx >> 8;
    }

    /**
     * The direction is the animation action. The callers here pass 2 for a marker on the left, 3
     * on the right, 0 above and 1 below. The action only changes when it differs from the current
     * one.
     */
    public static void drawSelectTri(Graphics g, int x, int y, int direction)
    {
        if(selectTriAnim.action != direction)
        {
            selectTriAnim.action = (byte)direction;
        }
        selectTriAnim.drawAt(g, dirTriImage.image, x, y);
    }

    /**
     * Same animation and directions as drawSelectTri, drawn from the brown sheet. Because the
     * action is shared, the two calls overwrite each other's direction.
     */
    public static void drawBrownTri(Graphics g, int x, int y, int direction)
    {
        if(selectTriAnim.action != direction)
        {
            selectTriAnim.action = (byte)direction;
        }
        selectTriAnim.drawAt(g, brownTriImage.image, x, y);
    }

    /**
     * Cuts text into page-sized chunks. A page is characters per line times lines per page. For
     * width 120, charWidth 12, textY 60 and lineHeight 15, a page is 10 * 4 = 40 characters, and
     * 90 characters give chunks 0-40, 40-80 and 80-90. A length that is an exact multiple, such as
     * 80, still yields three chunks, the last one empty.
     */
    public static String[] splitText(String text, int limitedWidth, int textY)
    {
        int charLength = limitedWidth / Screen.charWidth;
        int pageLength = charLength * (textY / Screen.lineHeight);
        int sepCount = text.length() / pageLength + 1;
        if(sepCount < 1)
        {
            sepCount = 1;
        }
        String[] string = new String[sepCount];
        for(int i = 0; i < string.length; i++)
        {
            int st = (i * pageLength), of = ((i * pageLength) + pageLength);
            if(of > text.length())
            {
                of = text.length();
            }
            string[i] = text.substring(st, of);
        }
        return string;
    }

    /**
     * Draws a vertical scroll marker of height cW centred on cX. The top 7 px of the arrow image
     * sits at cY, a line runs down, and the image is anchored by its bottom at cY + cW so its
     * lower 7 px show. The clip is left on that lower arrow region.
     */
    public static void drawArrows(Graphics g, int cX, int cY, int cW)
    {
        g.setClip(cX - 2, cY, 5, 7);
        if(arrowsImage == null)
        {
            arrowsImage = ImageCache.load("/arrows.png");
        }
        g.drawImage(arrowsImage.image,
            cX, cY, (Graphics.TOP | Graphics.HCENTER));
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0x364b27);
        g.drawLine(cX, cY, cX, cY + cW - 1);
        g.setClip(cX - 2, cY + cW - 7, 5, 7);
        g.drawImage(arrowsImage.image,
            cX, cY + cW, (Graphics.BOTTOM | Graphics.HCENTER));
    }

    /**
     * Button background with the scroll marker centred horizontally and inset 2 px at the top and
     * bottom.
     */
    public static void drawArrowFrame(Graphics g, int cX, int cY, int cW, int cH)
    {
        drawButton(g, cX, cY, cW, cH, false);
        drawArrows(g, cX + cW / 2, cY + 2, cH - 4);
    }

    /**
     * cX, cY and cW, cH are the two end points of the line, not a size. A dark line is drawn, then
     * a light copy offset one pixel down for a horizontal line or one pixel right for a vertical
     * line.
     */
    public static void drawHighlightLine(Graphics g, int cX, int cY, int cW, int cH)
    {
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0x909d6d);
        g.drawLine(cX, cY, cW, cH);
        g.setColor(0xf2f6e8);
        if(cY == cH)
        {
            g.drawLine(cX, cY + 1, cW, cH + 1);
        }
        if(cX == cW)
        {
            g.drawLine(cX + 1, cY, cW + 1, cH);
        }
    }

    /**
     * Etched border: each edge gets a darker and a lighter line, one running just outside the
     * rectangle and one just inside it. The colours swap between the top/left and bottom/right
     * edges.
     */
    public static void drawBoxOutline(Graphics g, int cX, int cY, int cW, int cH, String text)
    {
        if(!text.equals(""))
        {
        }
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0xbdaf88);
        g.drawLine(cX - 1, cY - 1, cX + cW, cY - 1);
        g.drawLine(cX - 1, cY - 1, cX - 1, cY + cH);

        g.drawLine(cX, cY + cH - 1, cX + cW - 1, cY + cH - 1);
        g.drawLine(cX + cW - 1, cY, cX + cW - 1, cY + cH - 1);

        g.setColor(0xfff7e7);
        g.drawLine(cX, cY, cX + cW - 2, cY);
        g.drawLine(cX, cY, cX, cY + cH - 2);

        g.drawLine(cX - 1, cY + cH, cX + cW, cY + cH);
        g.drawLine(cX + cW, cY - 1, cX + cW, cY + cH);
    }

    /**
     * Palette rows for drawCell, indexed 0 to 6. Within a row, 0 is the outer fill, 1 the top edge
     * line, 2 the side lines, and 3 to 5 the three body bands from top to bottom.
     */
    private static final int[][] palettes =
    {
        {
            0x658047, 0xf8fbf0, 0xe4f0c5, 0x9fb174, 0xbec886, 0xc8d58f
        },
        {
            0x777777, 0xffffff, 0xeeeeee, 0xa6a6a6, 0xbbbbbb, 0xc6c6c6
        },
        {
            0x429e42, 0xffffff, 0xddffdd, 0x7bd47b, 0x97eb97, 0xa5f6a5
        },
        {
            0x3636ac, 0xffffff, 0xd5d5ff, 0x6b6bdd, 0x8888f1, 0x9797fa
        },
        {
            0x8c2883, 0xffffff, 0xffd2ff, 0xc05ec7, 0xd67ce7, 0xe08ef9
        },
        {
            0xcb8914, 0xffffff, 0xffffa2, 0xfec819, 0xffe432, 0xfff045
        },
        {
            0xc51d1d, 0xffffff, 0xffc6c6, 0xfe4b4b, 0xff6a6a, 0xff7c7c
        },
    };

    /**
     * drawCell with palette 0.
     */
    public static void drawPanel(Graphics g, int cX, int cY, int cW, int cH)
    {
        drawCell(g, cX, cY, cW, cH, 0);
    }

    /**
     * Fills a 2 px border in colour 0 and then three horizontal bands. For cH = 20, third is 6, so
     * the bands are 6, 6 and 20 - 12 + 1 = 9 px tall; the last band absorbs the remainder plus the
     * bottom edge. It finishes with edge lines and corner ornaments.
     */
    public static void drawCell(Graphics g, int cX, int cY, int cW, int cH, int palette)
    {
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(palettes[palette][0]);
        g.fillRect(cX - 2, cY - 2, cW + 4, cH + 4);

        int third = (cH / 3);
        g.setColor(palettes[palette][3]);
        g.fillRect(cX, cY, cW, third);
        g.setColor(palettes[palette][4]);
        g.fillRect(cX, cY + third, cW, third);
        g.setColor(palettes[palette][5]);
        g.fillRect(cX, cY + third * 2, cW, cH - third * 2 + 1);

        g.setColor(palettes[palette][1]);
        g.drawLine(cX - 1, cY - 1, cX + cW, cY - 1);
        g.setColor(palettes[palette][2]);
        g.drawLine(cX - 1, cY, cX - 1, cY + cH);
        g.drawLine(cX + cW, cY, cX + cW, cY + cH);

        g.setColor(palettes[palette][2]);
        g.drawLine(cX + 1, cY + 2, cX + 1, cY + cH - 3);
        g.drawLine(cX + cW - 2, cY + 2, cX + cW - 2, cY + cH - 3);

        // Each corner clips a 5 by 4 window and anchors the tracery image at that corner, so every
        // corner shows the matching corner of the image. The clip is left on the last corner.
        g.setClip(cX + 1, cY + 1, 5, 4);
        g.drawImage(frameTraceryImage.image,
            cX + 1, cY + 1, 0);
        g.setClip(cX + 1, cY + cH - 5, 5, 4);
        g.drawImage(frameTraceryImage.image,
            cX + 1, cY + cH - 1, (Graphics.LEFT | Graphics.BOTTOM));

        g.setClip(cX + cW - 6, cY + 1, 5, 4);
        g.drawImage(frameTraceryImage.image,
            cX + cW - 1, cY + 1, (Graphics.RIGHT | Graphics.TOP));
        g.setClip(cX + cW - 6, cY + cH - 5, 5, 4);
        g.drawImage(frameTraceryImage.image,
            cX + cW - 1, cY + cH - 1, (Graphics.RIGHT | Graphics.BOTTOM));

    }

    /**
     * Three nested fills 3, 2 and 1 px outside the area, a shadow line below, and the wheel image
     * anchored at the bottom right. The clip is left on the inner area, so the wheel cannot spill
     * outside it.
     */
    public static void drawFramedPanel(Graphics g, int cX, int cY, int cW, int cH)
    {
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0x9fb174);
        g.fillRect(cX - 3, cY - 3, cW + 6, cH + 6);
        g.setColor(0xffffff);
        g.fillRect(cX - 2, cY - 2, cW + 4, cH + 4);
        g.setColor(0xd1dbb5);
        g.fillRect(cX - 1, cY - 1, cW + 2, cH + 2);

        g.setColor(0xb1bb9f);
        g.drawLine(cX - 2, cY + cH + 2, cX + cW + 1, cY + cH + 2);

        g.setClip(cX - 1, cY - 1, cW + 2, cH + 2);
        g.drawImage(wheel.image, cX + cW + 1, cY + cH + 1, (Graphics.RIGHT | Graphics.BOTTOM));
    }

    public static void drawButton(Graphics g, int cX, int cY, int cW, int cH, boolean activated)
    {
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0x5d7f46);
        g.fillRect(cX - 2, cY - 2, cW + 4, cH + 4);

        if(activated)
        {
            int half = cH / 2;
            g.setColor(0xd7e3a9);
            g.fillRect(cX, cY, cW, half);
            g.setColor(0xa1c449);
            g.fillRect(cX, cY + half, cW, cH - half);
        }
        else
        {
            g.setColor(0xa1c449);
            g.fillRect(cX, cY, cW, cH);
        }

        g.setColor(0xf5f9f2);
        g.drawLine(cX - 1, cY - 1, cX + cW, cY - 1);
        g.setColor(0xb7ca89);
        g.drawLine(cX - 1, cY, cX - 1, cY + cH);
        g.drawLine(cX + cW, cY, cX + cW, cY + cH);
        g.setColor(0xd4de84);
        g.drawLine(cX, cY + cH, cX + cW - 1, cY + cH);
        g.setColor(0xb1bb9f);
        g.drawLine(cX - 2, cY + cH + 2, cX + cW + 1, cY + cH + 2);
    }

    /**
     * A title bar one text line tall is drawn as a button. The remaining height, less one pixel,
     * becomes a framed panel inset by 1 px. For cY = 10, cH = 100 and lineHeight 16, the body
     * starts at 27 with height 83 and the panel at 28 with height 81. A dark rectangle then
     * outlines the body.
     */
    public static void drawWindow(Graphics g, int cX, int cY, int cW, int cH)
    {
        int titleH = Screen.lineHeight;
        drawButton(g, cX, cY, cW, titleH, false);
        cY += titleH + 1;
        cH -= titleH + 1;
        drawFramedPanel(g, cX + 1, cY + 1, cW - 2, cH - 2);
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0x5d7f46);
        g.drawRect(cX - 2, cY - 2, cW + 3, cH + 3);
    }

    /**
     * The soft-key sheet holds several 16 px icons side by side. Drawing it at x 0 behind a clip
     * from x 1 shows sheet columns 1 to 16 in the bottom-left corner.
     */
    public static void drawLeftSoftKey(Graphics g)
    {
        if(softKeyImage == null)
        {
            softKeyImage = ImageCache.load("/softKey.png");
        }
        g.setClip(1, Screen.height - 16, 16, 16);
        g.drawImage(softKeyImage.image,
            0, Screen.height - 16, 0);
    }

    /**
     * Sizes a palette 0 panel to the text width plus 4. It is placed 2 px from the left or right
     * screen edge, with its top lineHeight + 2 px above the bottom.
     */
    public static void drawLabel(Graphics g, String text, boolean left)
    {
        int cW = font.stringWidth(text) + 4;
        int cX, cY;
        if(left)
        {
            cX = 2;
            cY = Screen.height - Screen.lineHeight - 2;
        }
        else
        {
            cX = Screen.width - cW - 2;
            cY = Screen.height - Screen.lineHeight - 2;
        }
        drawPanel(g, cX, cY, cW, Screen.lineHeight);
        drawText(g, text, 99, 0,
            cX + 2, cY + 1,
            0, 0x364b27,
            false, 0);
    }

    /**
     * Drawing the sheet 64 px to the left shows the icon at sheet columns 65 to 80, raised above
     * the battle menu by its height plus 6 px.
     */
    public static void drawRaisedSoftKey(Graphics g)
    {
        if(softKeyImage == null)
        {
            softKeyImage = ImageCache.load("/softKey.png");
        }
        g.setClip(1, Screen.height - 16 - BattleScene.menuHeight - 6, 16, 16);
        g.drawImage(softKeyImage.image,
            -64, Screen.height - 16 - BattleScene.menuHeight - 6, 0);
    }

    /**
     * The sheet drawn at width - 32 behind a clip starting at width - 16 shows sheet columns 16 to
     * 31 in the bottom-right corner.
     */
    public static void drawRightSoftKey(Graphics g)
    {
        if(softKeyImage == null)
        {
            softKeyImage = ImageCache.load("/softKey.png");
        }
        g.setClip(Screen.width - 16, Screen.height - 16, 16, 16);
        g.drawImage(softKeyImage.image,
            Screen.width - 16 - 16, Screen.height - 16, 0);
    }

    /**
     * The sheet offset by -47 shows columns 48 to 63, one pixel higher than the left soft key.
     */
    public static void drawLowSoftKey(Graphics g)
    {
        if(softKeyImage == null)
        {
            softKeyImage = ImageCache.load("/softKey.png");
        }
        g.setClip(1, Screen.height - 17, 16, 16);
        g.drawImage(softKeyImage.image,
            -47, Screen.height - 17, 0);
    }

    /**
     * Only types 1 and 2 draw anything. Each loads its own image once into slot type - 1 and is
     * drawn centred on cX, cY.
     */
    public static void drawShadow(Graphics g, int cX, int cY, byte type)
    {
        if(type > 0 && type < 3)
        {
            if(shadowImages == null)
            {
                shadowImages = new ImageCache[2];
            }
            if(shadowImages[type - 1] == null)
            {
                shadowImages[type - 1] = ImageCache.load("/shadow" + type + ".png");
            }
            g.setClip(0, 0, Screen.width, Screen.height);
            g.drawImage(shadowImages[type - 1].image,
                cX, cY, (Graphics.HCENTER | Graphics.VCENTER));
        }
    }

    /**
     * Draws value with 3 by 5 digit cells on a 4 px advance; zero or a negative value counts as
     * one digit. The flag bits match the Graphics anchor constants: HCENTER 1, VCENTER 2, RIGHT 8
     * and BOTTOM 32. align picks the image row. It returns the digit count, which callers multiply
     * by 4 to get the width.
     */
    public static int drawNumber(Graphics g, int value, int flags, int cX, int cY, int align)
    {
        int count = 0, test = value;
        while(test > 0)
        {
            test /= 10;
            count++;
        }
        if(count <= 0)
        {
            count = 1;
        }

        BitFlags bf = new BitFlags(flags);
        if(bf.isBitSet(0))
        {
            cX -= 4 * count / 2;
        }
        if(bf.isBitSet(1))
        {
            cY -= 5 / 2;
        }
        if(bf.isBitSet(3))
        {
            cX -= 4 * count;
        }
        if(bf.isBitSet(5))
        {
            cY -= 5;
        }

        // Digits are drawn from least to most significant. For 305, count is 3: j=1 draws 5 at
        // cX+8, j=2 draws 305 % 100 / 10 = 0 at cX+4, and j=3 draws 3 at cX.
        for(int j = 1; j <= count; j++)
        {
            int mod = power(10, j);
            drawDigit(g, (value % mod) / (mod / 10), cX + ((count - j) * 4), cY, align);
        }
        return count;
    }

    /**
     * Same count as drawNumber: positive values give their decimal length, and zero or negatives
     * give 1.
     */
    public static int countDigits(int value)
    {
        int count = 0, test = value;
        while(test > 0)
        {
            test /= 10;
            count++;
        }
        if(count <= 0)
        {
            count = 1;
        }
        return count;
    }

    /**
     * The image is a strip of ten equal-width digit columns with rows equal-height rows, and align
     * selects the row. softSpacing takes 2 px off the gap, which can make digits overlap.
     * Anchoring uses the same bits as drawNumber, and the return value is the digit count.
     */
    public static int drawImageNumber(Graphics g, Image image, boolean softSpacing, int value,
                                      int flags,
                                      int cX, int cY,
                                      int spacing,
                                      int rows, int align,
                                      boolean printPlus, Image plusImage)
    {
        int digitWidth = image.getWidth() / 10,
            digitHeight = image.getHeight() / rows;
        if(softSpacing)
        {
            spacing -= 2;
        }
        int count = countDigits(value);

        BitFlags bf = new BitFlags(flags);
        if(bf.isBitSet(0))
        {
            cX -= count * (digitWidth + spacing) / 2;
        }
        if(bf.isBitSet(1))
        {
            cY -= digitHeight / 2;
        }
        if(bf.isBitSet(3))
        {
            cX -= count * (digitWidth + spacing);
        }
        if(bf.isBitSet(5))
        {
            cY -= digitHeight;
        }

        for(int j = 1; j <= count; j++)
        {
            int mod = power(10, j);
            drawDigitImage(g, image, (value % mod) / (mod / 10),
                cX + ((count - j) * (digitWidth + spacing)), cY,
                rows, align);
        }
        // The plus sign goes 3 px past the last digit, clipped to 7 by 15, with its row picked by
        // align in 15 px steps.
        if(printPlus)
        {
            g.setClip(cX + count * (digitWidth + spacing) + 3, cY, 7, 15);
            g.drawImage(plusImage,
                cX + count * (digitWidth + spacing) + 3, cY - align * 15, 0);
        }
        return count;
    }

    /**
     * Draws arg2 first, then a 5 px diagonal stroke and arg1 to its left. For a two-digit arg2,
     * the width is 2*4 + 2 = 10: the stroke runs from cX-10 down-left to cX-14, and arg1 starts at
     * cX-14.
     */
    public static void drawNumberWithArrow(Graphics g, int arg1, int arg2, int flags, int cX, int cY, int align)
    {
        int rarg1W = drawNumber(g, arg2, flags, cX, cY, align) * 4 + 2;
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0x364b27);
        g.drawLine(cX - rarg1W, cY, cX - rarg1W - 5 + 1, cY + 5 - 1);
        rarg1W += 4;
        drawNumber(g, arg1, flags, cX - rarg1W, cY, align);
    }

    /**
     * With the RIGHT bit (8), level ends at cX and current sits left of it, 5 px apart. Otherwise
     * current starts at cX and level follows after the same gap. Digit width comes from the icon
     * strip's ten columns.
     */
    public static void drawArrowValue(Graphics g, ImageCache icon, int current, int level, int flags, int cX, int cY, int rows, int align)
    {
        BitFlags bf = new BitFlags(flags);

        int newLevel = level, oldLevel = current,
            newLevelNum = countDigits(level), oldLevelNum = countDigits(current),
            newLevelX, oldLevelX;

        int digitWidth = icon.image.getWidth() / 10;
        if(bf.isBitSet(3))
        {
            newLevelX = cX - newLevelNum * (digitWidth );
            oldLevelX = newLevelX - 5 - oldLevelNum * (digitWidth );
        }
        else
        {
            oldLevelX = cX;
            newLevelX = cX + oldLevelNum * (digitWidth ) + 5;
        }
        drawImageNumber(g, icon.image, false, newLevel, 0, newLevelX, cY, 0, rows, align, false, null);

        g.setClip(0, 0, Screen.width, Screen.height);
        // Align 0 strokes in white and 6 in black; any other row keeps whatever colour was set
        // last.
        switch(align)
        {
            case 0:
                g.setColor(0xffffff);
                break;
            case 6:
                g.setColor(0x0);
                break;
        }
        // The stroke runs from the top of the new value's first digit down-left by 4 px, over one
        // digit row's height.
        g.drawLine(newLevelX, cY, newLevelX - 5 + 1, cY + (icon.image.getHeight() / rows) - 1);
        drawImageNumber(g, icon.image, false, oldLevel, 0, oldLevelX, cY, 0, rows, align, false, null);
    }

    /**
     * Integer base to the power level by repeated multiplication; level 0 gives 1.
     */
    private static int power(int base, int level)
    {
        int num = 1;
        for(int i = 0; i < level; i++)
        {
            num *= base;
        }
        return num;
    }

    /**
     * number.png holds digits 3 px wide side by side in 5 px rows. Shifting the image left by
     * value*3 and up by align*5 inside a 3 by 5 clip shows one digit.
     */
    private static void drawDigit(Graphics g, int value, int cX, int cY, int align)
    {
        g.setClip(cX, cY, 3, 5);
        if(numberImage == null)
        {
            numberImage = ImageCache.load("/number.png");
        }
        g.drawImage(numberImage.image,
            cX - (value * 3), cY - (align * 5), 0);
    }

    /**
     * Same shift-and-clip method as drawDigit, with cell sizes taken from the given strip's ten
     * columns and rows rows.
     */
    private static void drawDigitImage(Graphics g, Image image, int value, int cX, int cY, int rows, int align)
    {
        int digitWidth = image.getWidth() / 10,
            digitHeight = image.getHeight() / rows;
        g.setClip(cX, cY, digitWidth, digitHeight);
        g.drawImage(image,
            cX - (value * digitWidth), cY - (align * (digitHeight)), 0);
    }

    /**
     * Two nested outlines. The selection triangles and the hint, drawn right of the bottom-right
     * corner, appear only when labelIndex equals label, which marks the selected entry.
     */
    public static void drawButtonFrame(Graphics g, int cX, int cY, int cW, int cH, int labelIndex, int label, boolean lr_arrows, boolean ud_arrows, String hint)
    {
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0x646800);
        g.drawRect(cX, cY, cW - 1, cH - 1);
        g.setColor(0x0);
        g.drawRect(cX - 1, cY - 1, cW + 1, cH + 1);
        if(labelIndex == label)
        {
            if(lr_arrows)
            {
                drawSelectTri(g, cX - 6, cY + cH / 2, 2);
                drawSelectTri(g, cX + cW + 5, cY + cH / 2, 3);
            }
            if(ud_arrows)
            {
                drawSelectTri(g, cX + cW / 2, cY - 5, 0);
                drawSelectTri(g, cX + cW / 2, cY + cH + 6, 1);
            }
        }
        if((hint != null) && (labelIndex == label))
        {
            drawText(g, hint, 99, Graphics.LEFT | Graphics.BOTTOM,
                cX + cW + 1, cY + cH + 3,
                0, 0xffffff,
                true, 0);
        }
    }

    /**
     * A dark filled ellipse sits behind the text. The text is light when l_bool is true and red
     * otherwise, outlined in the same dark colour. Brown triangles appear when arg3 equals arg4.
     */
    public static void drawTextTag(Graphics g, String text, int cX, int cY, int arg3, int arg4, boolean l_bool, boolean l_arrows, boolean ud_arrows)
    {
        int cW = font.stringWidth(text), cH = Screen.lineHeight;

        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0x364b27);
        g.fillArc(cX, cY + 2, cW, cH - 4, 0, 360);
        int color;
        if(l_bool)
        {
            color = 0xf2f6e8;
        }
        else
        {
            color = 0xc00000;
        }
        drawText(g, text, 99, 0,
            cX, cY,
            0, color,
            true, 0x364b27);
        if(arg3 == arg4)
        {
            if(l_arrows)
            {
                drawBrownTri(g, cX - 6, cY + cH / 2, 2);
                drawBrownTri(g, cX + cW + 5, cY + cH / 2, 3);
            }
            if(ud_arrows)
            {
                drawBrownTri(g, cX + cW / 2, cY - 5, 0);
                drawBrownTri(g, cX + cW / 2, cY + cH + 6, 1);
            }
        }
    }

    /**
     * Fills the whole screen area with the background colour, whatever the size arguments.
     */
    public static void clearScreen(Graphics g, int sX, int sY)
    {
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0xe4eccc);
        g.fillRect(0, 0, Screen.width, Screen.height);
    }

    public static void drawFramedBox(Graphics g, int cX, int cY, int cW, int cH)
    {
        drawFramedPanel(g, cX, cY, cW, cH);
    }

    /**
     * A framed box sized to the message plus 4 px wide and one line plus 2 px tall, centred on the
     * screen, with the text centred in it.
     */
    public static void drawDialog(Graphics g, String message)
    {
        int bX, bY, bW, bH;
        bW = font.stringWidth(message) + 4;
        bH = Screen.lineHeight + 2;
        bX = (Screen.width / 2) - (bW / 2);
        bY = (Screen.height / 2) - (bH / 2);
        drawFramedBox(g, bX, bY, bW, bH);
        drawText(g, message, 99, Graphics.TOP | Graphics.HCENTER,
            Screen.width / 2, bY,
            0, 0x364b27,
            false, 0);
    }

    /**
     * drawTextInRect with the whole screen as the rectangle.
     */
    public static int drawText(Graphics g, String text, int limitedWidth, int flags, int cX, int cY, int rowSpacing, int color, boolean outline, int outlineColor)
    {
        return drawTextInRect(g, text, limitedWidth, flags, cX, cY, rowSpacing, 0, 0, Screen.width, Screen.height, color, outline, outlineColor);
    }

    public static int drawTextInRect(Graphics g, String text, int limitedWidth, int align, int cX, int cY, int rowSpacing, int rectX, int rectY, int rectW, int rectH, int color, boolean outline, int outlineColor)
    {
        return drawTextLayout(g, text, limitedWidth, align, cX, cY, rowSpacing, rectX, rectY, rectW, rectH, color, outline, outlineColor);
    }

    public static int drawTextSimple(Graphics g, String text, int limitedWidth, int align, int cX, int cY, int rowSpacing, int color, boolean outline, int outlineColor)
    {
        return drawTextLayout(g, text, limitedWidth, align, cX, cY, rowSpacing, 0, 0, Screen.width, Screen.height, color, outline, outlineColor);
    }

    /**
     * limitedWidth counts characters. Text longer than that is measured as limitedWidth *
     * charWidth pixels, shorter text by its real width. For 30 characters, a limit of 20 and
     * charWidth 12, it is measured as 240 px. The alignment bits move the start point as in
     * drawNumber, and the same pixel width is handed to TextRenderer, whose result is returned.
     */
    public static int drawTextLayout(Graphics g, String text, int limitedWidth, int align, int cX, int cY, int rowSpacing, int rectX, int rectY, int rectW, int rectH, int color, boolean outline, int outlineColor)
    {
        char[] ch = text.toCharArray();
        int textX = (((ch.length > limitedWidth)) ? (limitedWidth * Screen.charWidth) : (font.stringWidth(text)));
        BitFlags flags = new BitFlags(align);
        if(flags.isBitSet(0))
        {
            cX -= textX / 2;
        }
        if(flags.isBitSet(3))
        {
            cX -= textX;
        }
        if(flags.isBitSet(1))
        {
            cY -= Screen.lineHeight / 2;
        }
        if(flags.isBitSet(5))
        {
            cY -= Screen.lineHeight;
        }
        return TextRenderer.drawText(g, text.toCharArray(), font, Screen.lineHeight, 0, limitedWidth * Screen.charWidth, cX, cY, rowSpacing, rectX, rectY, rectW, rectH, color, true, outline, outlineColor);
    }

    /**
     * Fills the background with arg9 and then a bar in arg8 sized arg2/arg3 of the gauge. A
     * vertical bar grows upward from the bottom: cH 40, arg2 30 and arg3 120 give 10 px starting
     * at cY + 30. A 1 px line is drawn under the gauge.
     */
    public static void drawGauge(Graphics g, boolean l_bool, int arg2, int arg3, int cX, int cY, int cW, int cH, int arg8, int arg9)
    {
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(arg9);
        g.fillRect(cX, cY, cW, cH);
        g.setColor(arg8);
        if(l_bool)
        {
            g.fillRect(cX, cY + (cH - (arg2 * cH / arg3)), cW, ((arg2 * cH / arg3)));
        }
        else
        {
            g.fillRect(cX, cY, arg2 * cW / arg3, cH);
        }

        g.setColor(0x637990);
        g.fillRect(cX, cY + cH, cW, 1);
    }

    /**
     * The settings record is a byte for bagPageCount followed by a boolean for hintsEnabled, in
     * the order loadSettings reads. An empty store gets a new record, which RMS numbers 1, and
     * later saves overwrite record 1. Failures are printed and leave the stored record as it was.
     */
    public static void saveSettings()
    {
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try
        {
            rs = RecordStore.openRecordStore("SystemWineImmortal", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeByte(bagPageCount);
            dos.writeBoolean(hintsEnabled);
            byte[] combination = baos.toByteArray();
            if(rs.getNumRecords() == 0)
            {
                rs.addRecord(combination, 0, combination.length);
            }
            else
            {
                rs.setRecord(1, combination, 0, combination.length);
            }
        }
        catch(RecordStoreNotOpenException rsnoe)
        {
            System.out.println(rsnoe);
        }
        catch(RecordStoreException rse)
        {
            System.out.println(rse);
        }
        catch(IOException ioe)
        {
            System.out.println(ioe);
        }
        finally
        {
            if(dos != null)
            {
                try
                {
                    dos.close();
                }
                catch(IOException ioe)
                {
                }
            }
            if(baos != null)
            {
                try
                {
                    baos.close();
                }
                catch(IOException ioe)
                {
                }
            }
            if(rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch(RecordStoreException rse)
                {
                }
            }
        }
    }

    /**
     * Opens the store without creating it. When nothing has been saved yet, the not-found
     * exception is a RecordStoreException, so it is caught and the defaults stay.
     */
    public static void loadSettings()
    {
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try
        {
            rs = RecordStore.openRecordStore("SystemWineImmortal", false);
            bais = new ByteArrayInputStream(rs.getRecord(1));
            dis = new DataInputStream(bais);
            bagPageCount = dis.readByte();
            hintsEnabled = dis.readBoolean();
        }
        catch(IOException ioe)
        {
            System.out.println(ioe);
        }
        catch(RecordStoreException rse)
        {
            System.out.println(rse);
        }
        finally
        {
            if(dis != null)
            {
                try
                {
                    dis.close();
                }
                catch(IOException ioe)
                {
                }
            }
            if(bais != null)
            {
                try
                {
                    bais.close();
                }
                catch(IOException ioe)
                {
                }
            }
            if(rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch(RecordStoreException rse)
                {
                }
            }
        }
    }

    /**
     * Each save id has its own store with the whole game in record 1. The order is quest bits, map
     * id, player level, ride mode, player 0 tile x and y, a per-player summary (level, effects[1]
     * level, active), each player's full data, funds, two story flags, achievements, 26 by 10
     * event flags, eight quest ids, state for non-empty quests, then every slot item. loadGame and
     * loadSlotSummary depend on this order.
     */
    public static void saveGame(byte saveId)
    {
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try
        {
            rs = RecordStore.openRecordStore("GameWineImmortal" + saveId, true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);


            dos.writeLong(PlayerUnit.finishedQuests.getBits());
            dos.writeByte(Camera.mapId);

            dos.writeByte(GameMap.playerLevel);

            dos.writeBoolean(PlayerUnit.rideMode);
            dos.writeInt(players[0].tileX);
            dos.writeInt(players[0].tileY);
            // This summary block is what loadSlotSummary reads for the save menu without loading
            // the full players.
            for(int i = 0; i < players.length; i++)
            {
                dos.writeByte(players[i].level);
                dos.writeByte(players[i].effects[1].level);
                dos.writeBoolean(players[i].active);
            }
            for(int i = 0; i < players.length; i++)
            {
                players[i].save(dos);
            }
            dos.writeInt(funds);

            dos.writeBoolean(bossDefeated);
            dos.writeBoolean(endingSeen);

            dos.writeLong(achievements.getBits());

            for(byte ys = 0; ys < 26; ys++)
            {
                for(byte xs = 0; xs < 10; xs++)
                {
                    dos.writeByte(Camera.eventFlags[ys][xs]);
                }
            }
            // Writes 0 for an empty quest slot. loadGame treats only ids above 0 as present, so a
            // real quest id must be positive.
            for(byte i = 0; i < PlayerUnit.units.length; i++)
            {
                if(PlayerUnit.units[i] == null)
                {
                    dos.writeByte(0);
                }
                else
                {
                    dos.writeByte(PlayerUnit.units[i].questId);
                }
            }
            // States follow only for non-empty slots, so a reader must use the id list to know
            // which quest each state belongs to.
            for(byte i = 0; i < PlayerUnit.units.length; i++)
            {
                if(PlayerUnit.units[i] != null)
                {
                    PlayerUnit.units[i].writeState(dos);
                }
            }
            for(int i = 0; i < slots.length; i++)
            {
                slots[i].save(dos);
            }
            // The record is written only after every field serialises, so any exception above
            // leaves the previous save in the store.
            byte[] combination = baos.toByteArray();
            if(rs.getNumRecords() == 0)
            {
                rs.addRecord(combination, 0, combination.length);
            }
            else
            {
                rs.setRecord(1, combination, 0, combination.length);
            }
        }
        catch(RecordStoreNotOpenException rsnoe)
        {
            System.out.println("save failed: renoe-" + rsnoe);
            rsnoe.printStackTrace();
        }
        catch(RecordStoreException rse)
        {
            System.out.println("save failed: rse-" + rse);
            rse.printStackTrace();
        }
        catch(IOException ioe)
        {
            System.out.println("save failed: ioe-" + ioe);
            ioe.printStackTrace();
        }
        catch(Exception e)
        {
            System.out.println("save failed: e-" + e);
            e.printStackTrace();
        }
        finally
        {
            if(dos != null)
            {
                try
                {
                    dos.close();
                }
                catch(IOException ioe)
                {
                }
            }
            if(baos != null)
            {
                try
                {
                    baos.close();
                }
                catch(IOException ioe)
                {
                }
            }
            if(rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch(RecordStoreException rse)
                {
                }
            }
        }
    }

    /**
     * Reads the fields in saveGame's order. The saved tile coordinates go into posX and posY
     * rather than into players, and the summary block is skipped as playerSum entries. On failure
     * the exception is printed, and any fields read before it keep their new values.
     */
    public static void loadGame(byte saveId)
    {
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try
        {
            rs = RecordStore.openRecordStore("GameWineImmortal" + saveId, false);
            bais = new ByteArrayInputStream(rs.getRecord(1));
            dis = new DataInputStream(bais);


            PlayerUnit.finishedQuests = new BitFlags(dis.readLong());
            System.out.println("quest loaded");
            Camera.mapId = dis.readByte();
            GameMap.playerLevel = dis.readByte();

            PlayerUnit.rideMode = dis.readBoolean();
            posX = dis.readInt();
            posY = dis.readInt();
            System.out.println("pos loaded");
            // The per-player summary is only read by loadSlotSummary.
            for(int i = 0; i < playerSum; i++)
            {
                dis.readByte();
                dis.readByte();
                dis.readBoolean();
            }
            System.out.println("tmp passed");
            for(int i = 0; i < players.length; i++)
            {
                players[i].load(dis);
                System.out.println("player" + i + " loaded");
            }
            funds = dis.readInt();

            bossDefeated = dis.readBoolean();
            endingSeen = dis.readBoolean();

            achievements = new BitFlags(dis.readLong());

            // A fresh 26 by 10 array replaces the old one before it is filled.
            Camera.eventFlags = new byte[26][10];
            for(byte ys = 0; ys < 26; ys++)
            {
                for(byte xs = 0; xs < 10; xs++)
                {
                    Camera.eventFlags[ys][xs] = dis.readByte();
                }
            }

            byte[] questIds = new byte[8];
            for(byte i = 0; i < questIds.length; i++)
            {
                questIds[i] = dis.readByte();
            }
            // Only positive ids create a quest and read its state, matching what saveGame wrote.
            // Slots with id 0 keep whatever they held before the load.
            for(byte i = 0; i < questIds.length; i++)
            {
                if(questIds[i] > 0)
                {
                    PlayerUnit.units[i] = new Quest(questIds[i], false);
                    PlayerUnit.units[i].readState(dis);
                }
            }


            // Every slot is replaced with an item built from the stream, one per entry in slots.
            for(int i = 0; i < slots.length; i++)
            {
                slots[i] = new Item(dis);
            }
        }
        catch(IOException ioe)
        {
            System.out.println("load failed: ioe-");
            ioe.printStackTrace();
        }
        catch(RecordStoreException rse)
        {
            System.out.println("load failed: rse-" + rse);
            rse.printStackTrace();
        }
        catch(Exception e)
        {
            System.out.println("load failed: e-" + e);
            e.printStackTrace();
        }
        finally
        {
            if(dis != null)
            {
                try
                {
                    dis.close();
                }
                catch(IOException ioe)
                {
                }
            }
            if(bais != null)
            {
                try
                {
                    bais.close();
                }
                catch(IOException ioe)
                {
                }
            }
            if(rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch(RecordStoreException rse)
                {
                }
            }
        }
    }

    /**
     * Reads only the start of a save into MenuScreen.saveSlots[saveId]. Index 0 holds the player
     * level. Indices 1 to 9 hold three triples of level, effect level and active as 1 or 0. If a
     * slot has no store, the exception is caught and that row is left unchanged.
     */
    public static void loadSlotSummary(byte saveId)
    {
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try
        {
            rs = RecordStore.openRecordStore("GameWineImmortal" + saveId, false);
            bais = new ByteArrayInputStream(rs.getRecord(1));
            dis = new DataInputStream(bais);


            // Skips the quest bits; only the player level among the next header fields is kept.
            dis.readLong();

            MenuScreen.saveSlots[saveId][0] = dis.readByte();
            dis.readByte();
            dis.readBoolean();

            // Skips player 0's tile x and y to reach the summary block.
            dis.readInt();
            dis.readInt();


            for(int i = 0; i < 3; i++)
            {
                MenuScreen.saveSlots[saveId][1 + i * 3    ] = dis.readByte();
                MenuScreen.saveSlots[saveId][1 + i * 3 + 1] = dis.readByte();
                MenuScreen.saveSlots[saveId][1 + i * 3 + 2] = (byte)(dis.readBoolean() ? 1 : 0);
            }

        }
        catch(IOException ioe)
        {
            System.out.println(ioe);
        }
        catch(RecordStoreException rse)
        {
            System.out.println(rse);
        }

        finally
        {
            if(dis != null)
            {
                try
                {
                    dis.close();
                }
                catch(IOException ioe)
                {
                }
            }
            if(bais != null)
            {
                try
                {
                    bais.close();
                }
                catch(IOException ioe)
                {
                }
            }
            if(rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch(RecordStoreException rse)
                {
                }
            }
        }
    }
}
