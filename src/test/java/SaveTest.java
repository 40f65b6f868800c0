/*
 * Drives the game through its input helpers to check that saving from the status panel and loading
 * from the menu's Load list bring back the same game. snapshot() turns the map, the leader's tile,
 * silver, each party member's level, experience, hp, mp, points, stats and worn items, bag
 * contents, set chest flags and quests into one string, so a single assertEquals compares a whole
 * save. The tests run in name order on one shared game. The first test's snapshot, kept in game1,
 * is checked again after the second test has started and saved a second game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving through the status panel and loading through the menu's Load list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
    /** Everything a save must carry, as one comparable text. */
    private static String snapshot()
    {
        StringBuffer b = new StringBuffer();
        b.append("map ").append(Camera.mapId).append(" at ").append(MainCanvas.players[0].tileX).append(',')
            .append(MainCanvas.players[0].tileY).append(" silver ").append(MainCanvas.funds).append('\n');
        for (int i = 0; i < MainCanvas.players.length; i++)
        {
            PlayerUnit p = MainCanvas.players[i];
            b.append("player ").append(p.level).append(' ').append(p.exp).append(' ').append(p.hp).append(' ')
                .append(p.mp).append(' ').append(p.talentPoints);
            for (int s = 0; s < p.stats.length; s++)
            {
                b.append(' ').append(p.stats[s]);
            }
            for (int e = 0; e < p.effects.length; e++)
            {
                b.append(" | ").append(p.effects[e].getName()).append(' ').append(p.effects[e].quality);
            }
            b.append('\n');
        }
        for (int i = 0; i < MainCanvas.slots.length; i++)
        {
            // Slots with quality zero or below are left out, so empty slots add no text; the slot
            // index is written so an item moved to another slot still changes the string.
            if (MainCanvas.slots[i].quality > 0)
            {
                b.append("bag ").append(i).append(' ').append(MainCanvas.slots[i].getName()).append(' ')
                    .append(MainCanvas.slots[i].kind).append('\n');
            }
        }
        for (int m = 0; m < Camera.eventFlags.length; m++)
        {
            for (int c = 0; c < Camera.eventFlags[m].length; c++)
            {
                // Only nonzero flags are written, each as its map index and flag index.
                if (Camera.eventFlags[m][c] != 0)
                {
                    b.append("chest ").append(m).append(',').append(c).append('\n');
                }
            }
        }
        for (int q = 0; q < PlayerUnit.units.length; q++)
        {
            // Null quest entries are skipped.
            if (PlayerUnit.units[q] != null)
            {
                b.append("quest ").append(PlayerUnit.units[q].questId).append(' ').append(PlayerUnit.units[q].isComplete()).append('\n');
            }
        }
        return b.toString();
    }

    private static void saveAndQuit() throws Exception
    {
        GameDriver.openStatus(5);
        // The cursor steps down until it rests on entry 3 of the system tab, and FIRE picks that
        // entry. waitFor(2) then waits for state 2, the same state StartTest waits for before it
        // reads the menu.
        while (GameDriver.number(StatusPanel.class, "systemCursor") != 3)
        {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2);
    }

    private static void load(int slot) throws Exception
    {
        // select(2) opens the Load list, and DOWN moves until selectedSlot equals slot, so the
        // slot must be reachable that way. After state 7 is reached, five more ticks pass before
        // the caller reads the game.
        GameDriver.select(2);
        while (GameDriver.number(MenuScreen.class, "selectedSlot") != slot)
        {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(7);
        GameDriver.ticks(5);
    }

    /**
     * Snapshot of the first saved game: the first test sets it and the second test reads it.
     */
    private static String game1;

    @Test
    public void a_saveAndQuitThenLoadContinuesTheGame() throws Exception
    {
        GameDriver.newGame();
        GameDriver.closeDialogs();
        GameFlow.enterSceneAt(7, (byte) -1, 7, (byte) 2, 19, 6);
        GameDriver.waitFor(7);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.walk(GameDriver.DOWN, 2);
        // These changes give the save values a new game would not have: extra experience on the
        // second member, 345 silver and a completed quest in units[1].
        MainCanvas.players[1].addExp((short) 500);
        MainCanvas.funds = 345;
        PlayerUnit.units[1] = new Quest(2, true);
        game1 = snapshot();
        saveAndQuit();
        // Reads the header that the save wrote into the first slot; entry 4 must match the second
        // member's level after the added experience.
        assertEquals(2, MenuScreen.saveSlots[0][0]);
        assertEquals(1, MenuScreen.saveSlots[0][1]);
        assertEquals(MainCanvas.players[1].level, MenuScreen.saveSlots[0][4]);
        assertEquals(1, MenuScreen.saveSlots[0][3]);
        // Silver is cleared before loading, so the comparison shows that the load brought back 345
        // and did not leave the field as it was.
        MainCanvas.funds = 0;
        load(0);
        assertEquals(game1, snapshot());
    }

    @Test
    public void b_twoSlotsHoldTwoGamesApart() throws Exception
    {
        saveAndQuit();
        // Starts a second game from the menu's second entry, one DOWN onto the next save slot.
        // FIRE is pressed while screenState stays 4 to get past that screen, and the game is then
        // stored in slot 1.
        GameDriver.select(1);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(4);
        while (MainCanvas.screenState == 4)
        {
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.waitFor(7);
        GameDriver.closeDialogs();
        assertEquals(1, MainCanvas.saveSlot);
        String game2 = snapshot();
        saveAndQuit();
        // Each load is preceded by a save and quit, because loading goes through the menu that
        // quitting returns to.
        load(0);
        assertEquals(game1, snapshot());
        saveAndQuit();
        load(1);
        assertEquals(game2, snapshot());
        // The second game never set units[1], so once it is loaded the quest added in the first
        // game must be gone.
        assertNull(PlayerUnit.units[1]);
    }
}
