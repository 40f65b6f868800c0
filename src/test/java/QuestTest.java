/*
 * Plays quests with the town's NPCs in name order over one running game. The elder (NPC 0) takes
 * back the intro quest 31 and offers quests 1, 2, 3 and 11. A quest is completed in one of three
 * ways: by hits, by collected items, or by being ready as soon as it is accepted. The courier (NPC
 * 1) takes the letter and quest 11. Small tests cover item consumption, done-flag clearing and
 * abandoning from the quest log. The helpers read GameMap's private menu fields by reflection to
 * see what the dialog offers and which entry is selected.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Talking to the town's NPCs and taking quests from the offer to the reward. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest
{
    /**
     * Searches GameMap.npcs in order by npcId and returns null when none matches. Each element's
     * npcId is read directly, so the array must hold no nulls.
     */
    private static Npc npc(int id)
    {
        for (int i = 0; i < GameMap.npcs.length; i++)
        {
            if (GameMap.npcs[i].npcId == id)
            {
                return GameMap.npcs[i];
            }
        }
        return null;
    }

    /**
     * The byte cast lets tests pass int ids, but ids above 127 would wrap to negative bytes.
     */
    private static boolean held(int id)
    {
        return PlayerUnit.hasQuest((byte) id);
    }

    /** Fire until the map's dialog reaches the sub-state wanted (talks take a fire a line). */
    private static void fireTo(int subState) throws Exception
    {
        // Stops after 20 fires, so that a dialog that never reaches the sub-state fails at this
        // assertion instead of in a later check.
        for (int i = 0; i < 20 && GameMap.subState != subState; i++)
        {
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals(subState, GameMap.subState);
    }

    /**
     * Copies questList in menu order. The keys must be the Bytes 0 to size-1, or a lookup returns
     * null and the cast fails.
     */
    private static int[] offered() throws Exception
    {
        java.util.Hashtable list = (java.util.Hashtable) GameDriver.field(GameMap.class, "questList");
        int[] ids = new int[list.size()];
        for (int i = 0; i < ids.length; i++)
        {
            ids[i] = ((Quest) list.get(new Byte((byte) i))).questId;
        }
        return ids;
    }

    /**
     * The first fire opens the NPC menu at sub-state 0 and the second picks the offer list. Down
     * moves index entries, fire takes the quest, and the talk runs to sub-state 2 before a final
     * fire.
     */
    private static void accept(int index) throws Exception
    {
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameMap.subState);
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < index; i++)
        {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        fireTo(2);
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void a_theEldersMenuHandsInTheIntroQuestWithItsTalk() throws Exception
    {
        GameDriver.newGame();
        GameDriver.closeDialogs();
        // Quest 31 is finished on arrival, and the elder shows state 7 until it is handed in.
        assertEquals(7, npc(0).questState);
        GameDriver.walk(GameDriver.UP, 2);
        assertTrue(GameMap.talkingNpc == npc(0));
        // Fire lists the quests to hand in (sub-state 5). A second fire starts talk 14, which runs
        // to sub-state 6.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, GameMap.subState);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(14, TalkDialog.talkId);
        fireTo(6);
        int free = Item.freeSlots();
        // The reward pays 50 funds and 20 experience to the leader and uses one free bag slot. It
        // also marks bit 31 done and drops the quest, leaving the elder at state 5.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameMap.menuState);
        assertEquals(50, MainCanvas.funds);
        assertEquals(20, MainCanvas.players[0].exp);
        assertEquals(free - 1, Item.freeSlots());
        assertTrue(PlayerUnit.finishedQuests.isBitSet(31));
        assertFalse(held(31));
        assertEquals(5, npc(0).questState);
    }

    @Test
    public void b_theMenuOffersOnlyQuestsNotDoneNotHeldAndUnlocked() throws Exception
    {
        // Only the first of the four NPC actions is enabled, and it offers quests 1, 2, 3 and 11.
        GameDriver.press(GameDriver.FIRE);
        assertArrayEquals(new boolean[] {true, false, false, false}, (boolean[]) GameDriver.field(GameMap.class, "npcActionEnabled"));
        GameDriver.press(GameDriver.FIRE);
        assertArrayEquals(new int[] {1, 2, 3, 11}, offered());
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.press(GameDriver.SOFT2);
        // With bit 31 cleared, quest 1 drops out of the offers, so it unlocks only once quest 31
        // is done. The bit is then restored.
        PlayerUnit.finishedQuests.setBit(31, 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertArrayEquals(new int[] {2, 3, 11}, offered());
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.press(GameDriver.SOFT2);
        PlayerUnit.finishedQuests.setBit(31, 1);
        assertEquals(0, GameMap.menuState);
    }

    @Test
    public void c_acceptingPutsTheQuestInTheLogAndHandsOverTheLetter() throws Exception
    {
        // From the offers 1, 2, 3, 11, index 1 takes quest 2, ending at sub-state 4 with talk 2.
        accept(1);
        assertEquals(4, GameMap.subState);
        assertTrue(held(2));
        assertEquals(2, TalkDialog.talkId);
        GameDriver.press(GameDriver.FIRE);
        // The list is now 1, 3, 11, so index 1 takes quest 3, and its letter (item kind 11) goes
        // into the bag.
        accept(1);
        assertTrue(held(3));
        assertTrue(findQuestItem() >= 0);
        GameDriver.press(GameDriver.FIRE);
        assertArrayEquals(new int[] {1, 11}, offeredAfterOpening());
        // Fills every empty log slot with a copy of quest 31, so that accepting quest 1 must fail
        // at sub-state 3 without adding it.
        for (int i = 0; i < PlayerUnit.units.length; i++)
        {
            if (PlayerUnit.units[i] == null)
            {
                PlayerUnit.units[i] = new Quest(31, false);
            }
        }
        accept(0);
        assertEquals(3, GameMap.subState);
        assertFalse(held(1));
        GameDriver.press(GameDriver.FIRE);
        // Removes the fillers, and quest 1 can then be accepted.
        for (int i = 0; i < PlayerUnit.units.length; i++)
        {
            if (PlayerUnit.units[i] != null && PlayerUnit.units[i].questId == 31)
            {
                PlayerUnit.units[i] = null;
            }
        }
        accept(0);
        assertTrue(held(1));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, npc(0).questState);
    }

    /**
     * Returns the first slot holding item kind 11, or -1. A quality of 0 marks an empty slot, as
     * in fillBag.
     */
    private static int findQuestItem()
    {
        for (int i = 0; i < MainCanvas.slots.length; i++)
        {
            if (MainCanvas.slots[i].quality > 0 && MainCanvas.slots[i].kind == 11)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two fires open the menu and its offer list, and two SOFT2 presses close both after reading.
     */
    private static int[] offeredAfterOpening() throws Exception
    {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        int[] ids = offered();
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.press(GameDriver.SOFT2);
        return ids;
    }

    @Test
    public void d_eachKindOfRecordCompletesItsOwnWay() throws Exception
    {
        Quest kill = GameDriver.questOf(1), loot = GameDriver.questOf(2), letter = GameDriver.questOf(3);
        assertFalse(kill.isComplete());
        for (int i = 0; i < 3; i++)
        {
            // Three hits on its first entry complete the kill quest, and two of the hunted item
            // complete the loot quest. The letter counts as complete from the start.
            kill.entries[0].hit();
        }
        assertTrue(kill.isComplete());
        assertFalse(loot.isComplete());
        Item.add(((EnemyHunt) loot.entries[0]).item, 2);
        assertTrue(loot.isComplete());
        assertTrue(letter.isComplete());
        // Re-entering the town at (16, 13) leaves the elder at questState 2 once the hand-ins are
        // ready.
        GameFlow.enterSceneAt(7, (byte) -1, 7, (byte) 1, 16, 13);
        GameDriver.waitFor(7);
        assertEquals(2, npc(0).questState);
    }

    @Test
    public void e_handingInTakesTheItemsAndAFullBagRefuses() throws Exception
    {
        // The hunted item is kept so that the bag can be checked for it after the hand-in.
        Item whisker = ((EnemyHunt) GameDriver.questOf(2).entries[0]).item;
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, GameMap.subState);
        while (questOfSelected() != 2)
        {
            GameDriver.press(GameDriver.DOWN);
        }
        // With the bag full, the hand-in for quest 2 stops at sub-state 7, and the quest stays
        // held.
        Item[] bag = GameDriver.fillBag();
        GameDriver.press(GameDriver.FIRE);
        fireTo(6);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(7, GameMap.subState);
        assertTrue(held(2));
        GameDriver.press(GameDriver.FIRE);
        MainCanvas.slots = bag;
        // With the real bag back, the same hand-in pays 80 funds and takes every whisker.
        GameDriver.press(GameDriver.FIRE);
        while (questOfSelected() != 2)
        {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        fireTo(6);
        int silver = MainCanvas.funds;
        GameDriver.press(GameDriver.FIRE);
        assertFalse(held(2));
        assertEquals(silver + 80, MainCanvas.funds);
        assertEquals(0, Item.getCount(whisker));
    }

    private static int questOfSelected() throws Exception
    {
        // selectedIndex is used as the key exactly as stored, so its boxed type must match the
        // Hashtable's keys.
        java.util.Hashtable list = (java.util.Hashtable) GameDriver.field(GameMap.class, "returnQuestList");
        return ((Quest) list.get(GameDriver.field(GameMap.class, "selectedIndex"))).questId;
    }

    @Test
    public void f_theLetterAndTheHorseAreHandedInAtTheCourier() throws Exception
    {
        // Finds the first empty log slot. If none were empty, the loop would run past the end of
        // the array.
        int free = 0;
        while (PlayerUnit.units[free] != null)
        {
            free++;
        }
        // Quest 11 is put in the log directly, because it is a courier hand-in that test c never
        // accepted.
        PlayerUnit.units[free] = new Quest(11, false);
        // Six steps left and four up bring the leader to the courier, NPC 1, whose state 2 shows
        // hand-ins are waiting.
        GameDriver.walk(GameDriver.LEFT, 6);
        GameDriver.walk(GameDriver.UP, 4);
        assertTrue(GameMap.talkingNpc == npc(1));
        assertEquals(2, npc(1).questState);
        GameDriver.press(GameDriver.FIRE);
        while (questOfSelected() != 3)
        {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        fireTo(6);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(held(3));
        assertEquals(-1, findQuestItem());
        // After the letter (quest 3) and its item are gone, two fires go on to quest 11's hand-in.
        // That hand-in enables hints and leaves the courier at state 0.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        fireTo(6);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(held(11));
        assertTrue(MainCanvas.hintsEnabled);
        assertEquals(0, npc(1).questState);
    }

    @Test
    public void fa_aHandInTakesNoMoreUnstackedItemsThanItAsks() throws Exception
    {
        // Two separate stones are added. Consuming one must leave exactly one more than before.
        Item stone = new Item((byte) 7, 1, false, false);
        int held = Item.getCount(stone);
        Item.add(stone);
        Item.add(new Item(stone));
        Item.consumeItems(stone, 1);
        assertEquals(held + 1, Item.getCount(stone));
    }

    @Test
    public void fb_clearingADoneFlagKeepsTheHigherOnes()
    {
        BitFlags done = new BitFlags();
        done.setBit(31, 1);
        done.setBit(3, 1);
        // Clearing bit 3 must not disturb bit 31.
        done.setBit(3, 0);
        assertFalse(done.isSet(3));
        assertTrue(done.isSet(31));
    }

    @Test
    public void g_theQuestLogShowsAndAbandonsAfterConfirming() throws Exception
    {
        // Tab 4 of the status panel is the quest log. Down then up returns the cursor to the first
        // entry.
        GameDriver.openStatus(4);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.UP);
        // Fire asks for confirmation (questState 1), and SOFT2 there cancels, keeping quest 1.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.number(StatusPanel.class, "questState"));
        GameDriver.press(GameDriver.SOFT1);
        GameDriver.press(GameDriver.SOFT2);
        assertTrue(held(1));
        // SOFT1 asks again, and this time fire confirms, removing quest 1 from every log slot.
        GameDriver.press(GameDriver.SOFT1);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(held(1));
        assertNull(GameDriver.questOf(1));
    }
}
