/*
 * Starts the game and checks its first screens: the canvas at state 0, the menu at state 0, then
 * SOFT2, after which updatesEnabled is false and the menu reaches state 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest
{
    @Test
    public void logosThenSoundPromptThenMenu() throws Exception
    {
        GameDriver.start();
        assertEquals(0, MainCanvas.screenState);
        GameDriver.waitFor(2);
        assertEquals(0, MenuScreen.screenState);
        GameDriver.ticks(10);
        GameDriver.press(GameDriver.SOFT2);
        assertFalse(MainCanvas.updatesEnabled);
        GameDriver.ticks(15);
        assertEquals(1, MenuScreen.screenState);
    }
}
