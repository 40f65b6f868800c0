/*
 * Plays the main menu's entries in name order inside one running game, the z_ test sorting last
 * because it ends the MIDlet. Each test reaches the menu through toMenu, whose start returns at
 * once when the game already runs. The tests check the selection bounds, help paging, the music
 * option, the about screen, the empty load slot, pausing when the canvas is hidden, the settings
 * record and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's entries, played in turn in one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    @Test
    public void a_upAndDownStayOnTheSixEntries() throws Exception
    {
        GameDriver.toMenu();
        // Eight presses past either end leave the selection clamped at 6 and at 1.
        for (int i = 0; i < 8; i++)
        {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(6, MenuScreen.menuSelection);
        for (int i = 0; i < 8; i++)
        {
            GameDriver.press(GameDriver.UP);
        }
        assertEquals(1, MenuScreen.menuSelection);
    }

    @Test
    public void b_helpTurnsItsPagesAndGoesBack() throws Exception
    {
        // Entry 3 is help, MenuScreen state 3. Left on page 0 stays at 0.
        GameDriver.select(3);
        assertEquals(3, MenuScreen.screenState);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, GameDriver.number(MenuScreen.class, "helpPage"));
        // Two presses right stop at page 1, so the page index is clamped there.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.number(MenuScreen.class, "helpPage"));
        // Twenty presses down drive helpScrollY to its limit, helpScrollMax, and no further.
        for (int i = 0; i < 20; i++)
        {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals("a page that fits does not scroll", GameDriver.number(MenuScreen.class, "helpScrollMax"),
            GameDriver.number(MenuScreen.class, "helpScrollY"));
        GameDriver.press(GameDriver.SOFT2);
        assertEquals(1, MenuScreen.screenState);
    }

    @Test
    public void c_optionsSwitchTheMusic() throws Exception
    {
        GameDriver.select(4);
        assertEquals(2, MenuScreen.screenState);
        // toMenu answered the sound prompt with music off, so the option starts false. Fire turns
        // it on and starts the background music.
        assertFalse(MainCanvas.updatesEnabled);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(MainCanvas.updatesEnabled);
        assertTrue(MenuScreen.bgmPlayer.playing);
        // Down switches the music back off. SOFT2 then returns to the main menu, state 1.
        GameDriver.press(GameDriver.DOWN);
        assertFalse(MainCanvas.updatesEnabled);
        GameDriver.press(GameDriver.SOFT2);
        assertEquals(1, MenuScreen.screenState);
    }

    @Test
    public void d_aboutShowsAndGoesBack() throws Exception
    {
        // Entry 5 shows the about screen, state 4.
        GameDriver.select(5);
        assertEquals(4, MenuScreen.screenState);
        GameDriver.press(GameDriver.SOFT2);
        assertEquals(1, MenuScreen.screenState);
    }

    @Test
    public void e_fireOnAnEmptyLoadSlotDoesNothing() throws Exception
    {
        // Entry 2 opens the load list, state 5. Entry 1 of slot 0 is 0 here.
        GameDriver.select(2);
        assertEquals(5, MenuScreen.screenState);
        assertEquals(0, MenuScreen.saveSlots[0][1]);
        // Fire plus five ticks must leave the canvas at state 2 and the list open.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.ticks(5);
        assertEquals(2, MainCanvas.screenState);
        assertEquals(5, MenuScreen.screenState);
        // Closes the list so that the next test starts from the menu.
        GameDriver.press(GameDriver.SOFT2);
    }

    @Test
    public void f_hiddenCanvasPausesUntilFire() throws Exception
    {
        GameDriver.toMenu();
        int selection = MenuScreen.menuSelection;
        // Hiding the canvas pauses it. While paused, Down must not move the selection.
        MainCanvas.instance.hideNotify();
        assertTrue(MainCanvas.paused);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(selection, MenuScreen.menuSelection);
        // Fire only clears the pause; the menu stays at state 1 instead of acting on the entry.
        GameDriver.press(GameDriver.FIRE);
        assertFalse(MainCanvas.paused);
        assertEquals(1, MenuScreen.screenState);
    }

    @Test
    public void g_settingsRecordIsReadBack() throws Exception
    {
        GameDriver.toMenu();
        MainCanvas.hintsEnabled = true;
        MainCanvas.saveSettings();
        // The flag is overwritten in memory after saving, so its reading true again after
        // loadSettings proves the stored record round trip.
        MainCanvas.hintsEnabled = false;
        MainCanvas.loadSettings();
        assertTrue(MainCanvas.hintsEnabled);
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception
    {
        GameDriver.select(6);
        // Ticks run until the MIDlet reports exiting, giving up after 200.
        for (int i = 0; i < 200 && !gameMIDlet.exiting; i++)
        {
            GameDriver.tick();
        }
        assertTrue(gameMIDlet.exiting);
        assertNull(MainCanvas.gameThread);
        // Waits half a second before checking that the emulator no longer holds the game as its
        // current MIDlet.
        Thread.sleep(500);
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() == gameMIDlet.instance);
    }
}
