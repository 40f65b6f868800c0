/*
 * Drives the status panel's six tabs through key presses and checks what each action changes in
 * the party: attribute points, riding, equipment, bag items, forge actions, talents and the system
 * tab. The tests run in name order on one game started in the first test, and each leaves the
 * panel where the next expects it. number() reads StatusPanel fields by name. act() runs one full
 * bag action and toPages() backs out to the page list, and most bag tests pair the two.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The status panel opened with the left soft key on the map: its six tabs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatusTest
{
    private static int number(String name) throws Exception
    {
        return GameDriver.number(StatusPanel.class, name);
    }

    /** On the bag tab's first page: FIRE on the page, the arrows to slot s, FIRE, action a, FIRE. */
    private static void act(int s, int action) throws Exception
    {
        // RIGHT is pressed at most 20 times to reach slot s and DOWN at most 5 times to reach the
        // action. These bounds end the loops even if the target is never reached.
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < 20 && number("bagIndex") != s; i++)
        {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, number("panelState"));
        for (int i = 0; i < 5 && number("detailCursor") != action; i++)
        {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    /** Back out of the bag to its page list. */
    private static void toPages() throws Exception
    {
        // At most three SOFT2 presses, stopping as soon as panelState is 0.
        for (int i = 0; i < 3 && number("panelState") != 0; i++)
        {
            GameDriver.press(GameDriver.SOFT2);
        }
        assertEquals(0, number("panelState"));
    }

    @Test
    public void a_anAttributePointRaisesTheStatAndWhatDerivesFromIt() throws Exception
    {
        GameDriver.newGame();
        GameDriver.closeDialogs();
        PlayerUnit p = MainCanvas.players[0];
        // 50 experience is added at a time until level 2, which must leave 5 attribute points.
        while (p.level < 2)
        {
            p.addExp((short) 50);
        }
        assertEquals(5, p.statPoints);
        GameDriver.openStatus(0);
        int strength = p.baseStats[0], attack = p.stats[0];
        GameDriver.press(GameDriver.FIRE);
        assertEquals(strength + 1, p.baseStats[0]);
        // One point in the first attribute raises it by 1 and stats[0] by 16.
        assertEquals(attack + 16, p.stats[0]);
        assertEquals(4, p.statPoints);
        // After five DOWN presses, FIRE acts on the second member's first attribute, which has no
        // points yet and so must not change.
        for (int i = 0; i < 5; i++)
        {
            GameDriver.press(GameDriver.DOWN);
        }
        PlayerUnit q = MainCanvas.players[1];
        int other = q.baseStats[0];
        GameDriver.press(GameDriver.FIRE);
        assertEquals("no points, no raise", other, q.baseStats[0]);
        while (q.level < 2)
        {
            q.addExp((short) 50);
        }
        // Two more DOWN presses reach the third attribute, and one point there adds 2 to stats[2].
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        int defence = q.stats[2];
        GameDriver.press(GameDriver.FIRE);
        assertEquals("防御 follows the third attribute", defence + 2, q.stats[2]);
    }

    @Test
    public void b_rideIsLockedUntilTheHorseQuestThenToggles() throws Exception
    {
        // SOFT1 opens mainState 2 without riding and a second SOFT1 closes it. With hintsEnabled
        // set, SOFT1 instead toggles rideMode and replaces the leader's tactic data.
        GameDriver.press(GameDriver.SOFT1);
        assertEquals(2, number("mainState"));
        assertFalse(PlayerUnit.rideMode);
        GameDriver.press(GameDriver.SOFT1);
        assertEquals(0, number("mainState"));
        MainCanvas.hintsEnabled = true;
        Object walking = MainCanvas.players[0].tactic.data;
        GameDriver.press(GameDriver.SOFT1);
        assertTrue(PlayerUnit.rideMode);
        assertNotSame(walking, MainCanvas.players[0].tactic.data);
        GameDriver.press(GameDriver.SOFT1);
        assertFalse(PlayerUnit.rideMode);
    }

    @Test
    public void c_theEquipmentTabWalksTheSixSlots() throws Exception
    {
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, number("menuTab"));
        // Six DOWN presses pass cursors 0 through 5 and wrap back to 0.
        for (int i = 0; i < 6; i++)
        {
            assertEquals(i, number("equipCursor"));
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(0, number("equipCursor"));
    }

    @Test
    public void d_equippingSwapsWithTheWornPieceAndChangesTheStats() throws Exception
    {
        PlayerUnit p = MainCanvas.players[0];
        // A kind 0 item made at 25 must raise attack over the starting piece. Its bag slot is
        // found with indexOf because Item.add chooses the slot.
        Item sword = new Item((byte) 0, 25, false, false), worn = p.effects[0];
        assertTrue(Item.add(sword));
        int slot = java.util.Arrays.asList(MainCanvas.slots).indexOf(sword);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, number("menuTab"));
        int attack = p.stats[0];
        // Action 0 leads to panelState 3, and FIRE swaps the two pieces: the new one is worn and
        // the old one takes its bag slot.
        act(slot, 0);
        assertEquals(3, number("panelState"));
        GameDriver.press(GameDriver.FIRE);
        assertSame(sword, p.effects[0]);
        assertSame(worn, MainCanvas.slots[slot]);
        assertTrue(p.stats[0] > attack);
        toPages();
    }

    @Test
    public void e_aPotionRaisesHpUpToTheMaximumAndTheStackShrinks() throws Exception
    {
        PlayerUnit p = MainCanvas.players[0];
        Item potion = MainCanvas.slots[0];
        assertEquals(5, potion.kind);
        int count = potion.count;
        p.hp = 1;
        act(0, 1);
        GameDriver.press(GameDriver.FIRE);
        // The first use from hp 1 adds effectValue. The second, from maxHp - 1, stops at maxHp and
        // does not add the full effect.
        assertEquals(1 + potion.effectValue, p.hp);
        p.hp = (short) (p.maxHp - 1);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(p.maxHp, p.hp);
        assertEquals(count - 2, potion.count);
        // A stack's price is its count times one item's price, so 8 left at 20 each gives 160.
        assertEquals("the price follows the count", (count - 2) * new Item((byte) 5, 1, false).price, potion.price);
        toPages();
    }

    @Test
    public void ea_aPagePickedAfterAnotherActsOnItsOwnSlots() throws Exception
    {
        // Opens the first page, backs out and picks the next one. bagIndex then reads 20, so a
        // page spans 20 slots. That slot is empty, so FIRE leaves panelState at 1.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(20, number("bagIndex"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("an empty slot has no actions", 1, number("panelState"));
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.press(GameDriver.UP);
    }

    @Test
    public void f_droppingAsksFirstThenEmptiesTheSlot() throws Exception
    {
        Item kept = MainCanvas.slots[1];
        act(1, 2);
        // Dropping first asks for confirmation (panelState 4). SOFT2 cancels and keeps the item,
        // and the second pass confirms with FIRE.
        assertEquals(4, number("panelState"));
        GameDriver.press(GameDriver.SOFT2);
        assertSame(kept, MainCanvas.slots[1]);
        toPages();
        act(1, 2);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(MainCanvas.slots[1].quality <= 0);
        toPages();
    }

    @Test
    public void g_theAttributeResetGivesThePointsBack() throws Exception
    {
        PlayerUnit p = MainCanvas.players[0];
        int hp = p.maxHp, slot = Item.findEmptySlot();
        // Ten extra points in the third attribute raise maxHp. hp is filled to that new maximum,
        // so the reset has to bring hp back down with it.
        p.baseStats[2] += 10;
        p.computeStats();
        p.hp = p.maxHp;
        // Using a kind 9 item opens panelState 6, and two FIREs reach resetState 2.
        Item.add(new Item((byte) 9, 1, false, false));
        act(slot, 1);
        assertEquals(6, number("panelState"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, number("resetState"));
        // After the reset the attribute is 20 again, 5 points are returned, maxHp and hp are back
        // to the values read before the +10, and the item is used up.
        assertEquals(20, p.baseStats[2]);
        assertEquals(5, p.statPoints);
        assertEquals("the stats follow the reset", hp, p.maxHp);
        assertEquals("hp no higher than its maximum", hp, p.hp);
        assertTrue(MainCanvas.slots[slot].quality <= 0);
        GameDriver.press(GameDriver.FIRE);
        toPages();
    }

    @Test
    public void h_theForgeRerollsAGemOpensAHoleAndTakesAStoneOut() throws Exception
    {
        Item sword = new Item((byte) 0, 1, false, false);
        // One filled gem row, 3, 5, 1, and two open rows starting with -1.
        sword.sockets = new short[][] {{3, 5, 1}, {-1, 0, 0}, {-1, 0, 0}};
        Item.add(sword);
        int slot = Item.findEmptySlot(), free = 0;
        // Three kind 10 items go into the slot found just before, and forge actions 0, 1 and 2
        // each use one.
        Item.add(new Item((byte) 10, 1, false, false), 3);
        for (int action = 0; action < 3; action++)
        {
            // Before action 2, the second row is given a stone to take out, and free is read then
            // as the slot where that stone will appear.
            if (action == 2)
            {
                sword.sockets[1] = new short[] {2, 4, 1};
                free = Item.findEmptySlot();
            }
            act(slot, 1);
            assertEquals(7, number("panelState"));
            while (number("dropCursor") != action)
            {
                GameDriver.press(GameDriver.DOWN);
            }
            GameDriver.press(GameDriver.FIRE);
            Item[] list = (Item[]) GameDriver.field(StatusPanel.class, "dropItems");
            // DOWN is pressed until the list entry under the cursor is this sword.
            while (list[number("selectedIndex")] != sword)
            {
                GameDriver.press(GameDriver.DOWN);
            }
            GameDriver.press(GameDriver.FIRE);
            assertEquals(2, number("dropState"));
            GameDriver.press(GameDriver.FIRE);
            toPages();
        }
        // The gem row must have been rerolled to a value from 1 to 10 other than 3. The stone row
        // is cleared to 0, 0, and the removed stone sits in free as kind 7 at level 2.
        assertTrue(sword.sockets[0][0] != 3 && sword.sockets[0][0] >= 1 && sword.sockets[0][0] <= 10);
        assertEquals(0, sword.sockets[1][0]);
        assertEquals(0, sword.sockets[1][1]);
        Item stone = MainCanvas.slots[free];
        assertEquals(7, stone.kind);
        assertEquals(2, stone.level);
        assertTrue("three uses spend the stack", MainCanvas.slots[slot].quality <= 0);
    }

    @Test
    public void i_theHomeItemTakesThePartyToTheWorldMapBesideTheTown() throws Exception
    {
        int slot = Item.findEmptySlot();
        Item.add(new Item((byte) 8, 1, false, false));
        act(slot, 1);
        GameDriver.waitFor(7);
        // A kind 8 item sends the party to map 0 at tile 8, 10.
        GameDriver.at(0, 8, 10);
    }

    @Test
    public void j_aTalentNeedsItsPrerequisitesAndStopsAtItsCap() throws Exception
    {
        PlayerUnit p = MainCanvas.players[0];
        // Nine talent points. Talent 4 has unmet prerequisites, the first being talent 0, so FIRE
        // on it is refused and its usage stays 0.
        p.talentPoints = 9;
        GameDriver.openStatus(2);
        toPages();
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, number("skillState"));
        while (number("slotCursor") != 4)
        {
            GameDriver.press(GameDriver.RIGHT);
        }
        byte[][] missing = p.missingPrerequisites(4);
        assertEquals(0, missing[0][0]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("refused", 0, p.itemUsage[4]);
        GameDriver.press(GameDriver.LEFT);
        // Six FIREs on talent 0 stop at its cap of 5 and spend 5 of the 9 points. After that,
        // talent 4 has no missing prerequisites and one FIRE raises it.
        for (int i = 0; i < 6; i++)
        {
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals("capped", 5, p.itemUsage[0]);
        assertEquals(4, p.talentPoints);
        assertNull(p.missingPrerequisites(4));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, p.itemUsage[4]);
        GameDriver.press(GameDriver.SOFT2);
        assertEquals(0, number("skillState"));
    }

    @Test
    public void k_theSystemTabShowsHelpTogglesMusicAndGoesBack() throws Exception
    {
        // RIGHT is pressed until tab 5, the system tab.
        while (number("menuTab") != 5)
        {
            GameDriver.press(GameDriver.RIGHT);
        }
        // DOWN then FIRE opens help (systemState 1). The next entry opens the music setting
        // (systemState 2), where UP flips updatesEnabled.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, number("systemState"));
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, number("systemState"));
        boolean music = MainCanvas.updatesEnabled;
        GameDriver.press(GameDriver.UP);
        assertEquals(!music, MainCanvas.updatesEnabled);
        GameDriver.press(GameDriver.SOFT2);
        // Two UP presses reach the return entry. FIRE takes the party to map 0, which must have
        // its music player set.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(7);
        assertEquals(0, Camera.mapId);
        assertNotNull("the map's music plays", GameMap.bgmPlayer);
    }
}
