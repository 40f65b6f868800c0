/*
 * Walks the leader to the town's shopkeeper, pedlar and smith and checks buying, selling, the
 * pedlar's level-based stock and setting a stone. The tests run in name order on one game: the
 * first starts a new game and leaves the shop open, and each later test continues from the screen
 * and bag the previous one left. stock() and state() read ShopPanel's items and state through
 * GameDriver.field and GameDriver.number. toItem() presses DOWN until the cursor rests on a given
 * row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The town's two shops and its smith, opened from their NPC menus. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest
{
    private static Item[] stock() throws Exception
    {
        return (Item[]) GameDriver.field(ShopPanel.class, "items");
    }

    private static int state() throws Exception
    {
        return GameDriver.number(ShopPanel.class, "state");
    }

    /** Fire on the NPC beside the leader, then fire on the menu's only entry. */
    private static void openFromMenu(int scene) throws Exception
    {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(scene);
    }

    private static void toItem(int index) throws Exception
    {
        // Loops until selectedIndex equals index, so the row must be reachable by DOWN.
        while (GameDriver.number(ShopPanel.class, "selectedIndex") != index)
        {
            GameDriver.press(GameDriver.DOWN);
        }
    }

    /**
     * Returns the first bag slot with quality zero or below, or -1 when every slot holds an item.
     */
    private static int freeSlot()
    {
        for (int i = 0; i < MainCanvas.slots.length; i++)
        {
            if (MainCanvas.slots[i].quality <= 0)
            {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void a_theShopListsItsStockAndRefusesWithoutSilver() throws Exception
    {
        GameDriver.newGame();
        GameDriver.closeDialogs();
        GameDriver.walk(GameDriver.UP, 2);
        GameDriver.walk(GameDriver.RIGHT, 4);
        GameDriver.walk(GameDriver.UP, 4);
        // The walk ends facing NPC 2. FIRE opens its menu, where only the second of the four
        // action flags is enabled.
        assertEquals(2, GameMap.talkingNpc.npcId);
        GameDriver.press(GameDriver.FIRE);
        assertArrayEquals(new boolean[] {false, true, false, false}, (boolean[]) GameDriver.field(GameMap.class, "npcActionEnabled"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(8);
        // Expected kind names of the stock rows, in order through Item.typeNames. Row i must carry
        // kinds[i] and a price above zero.
        String[] kinds = {"hp", "mp", "sword", "fist", "hulu", "cloth", "accessory", "stone", "home", "plReseter", "eqReseter"};
        assertEquals(kinds.length, stock().length);
        for (int i = 0; i < kinds.length; i++)
        {
            assertEquals(kinds[i], Item.typeNames[stock()[i].kind]);
            assertTrue(stock()[i].price > 0);
        }
        // FIRE on a row reaches state 1, a second FIRE reaches state 4, the refusal since this new
        // game has no silver yet, and a third FIRE goes back to 1.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, state());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, state());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, state());
        GameDriver.press(GameDriver.SOFT2);
    }

    @Test
    public void b_buyingTakesTheSilverAndPotionsStackToTen() throws Exception
    {
        // Enough silver for eleven potions. The free slot is read before buying so the stack
        // positions can be checked afterwards.
        MainCanvas.funds = 5000;
        int price = stock()[0].price, slot = freeSlot();
        // Each purchase is FIRE, FIRE (state 2), FIRE. Eleven buys of row 0 fill slot with a stack
        // of 10 and start a stack of 1 in the next slot, so 11 * price is taken; for example a
        // price of 20 leaves 5000 - 220 = 4780.
        for (int i = 0; i < 11; i++)
        {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.press(GameDriver.FIRE);
            assertEquals(2, state());
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals(5000 - 11 * price, MainCanvas.funds);
        assertEquals(10, MainCanvas.slots[slot].count);
        assertEquals(1, MainCanvas.slots[slot + 1].count);
        // Row 7 is the stone kind, and the bought copy lands two slots after the potions.
        toItem(7);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(7, MainCanvas.slots[slot + 2].kind);
        // Checks that the bought item's second socket row is a separate array, by reference, yet
        // starts with the same value as the stock row's.
        assertTrue("the bought item has holes of its own", MainCanvas.slots[slot + 2].sockets[1] != stock()[7].sockets[1] && MainCanvas.slots[slot + 2].sockets[1][0] == stock()[7].sockets[1][0]);
    }

    @Test
    public void c_aFullBagRefusesToBuy() throws Exception
    {
        // fillBag returns the bag it replaced, which is put back later so the following tests keep
        // their items.
        Item[] bag = GameDriver.fillBag();
        int silver = MainCanvas.funds;
        toItem(2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        // State 3 is the refusal for a full bag, and the silver is unchanged.
        assertEquals(3, state());
        assertEquals(silver, MainCanvas.funds);
        MainCanvas.slots = bag;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.SOFT2);
    }

    /** A name in the NPC's list that no kind matches leaves its row empty. */
    @Test
    public void ca_anEmptyRowCannotBeBoughtFromTheDetailView() throws Exception
    {
        // Row 1 is set to null, the detail view is opened on row 0, DOWN moves onto the empty row
        // and FIRE is pressed. The state must stay 1 instead of moving on to a purchase. The row
        // is put back afterwards.
        Item kept = stock()[1];
        stock()[1] = null;
        toItem(0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, state());
        stock()[1] = kept;
        GameDriver.press(GameDriver.SOFT2);
    }

    @Test
    public void d_sellingGivesHalfThePriceAndEmptiesTheSlot() throws Exception
    {
        // RIGHT switches to tab 1, the selling side.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.number(ShopPanel.class, "tab"));
        int silver = MainCanvas.funds, price = MainCanvas.slots[0].price;
        // Slot 0 holds the ten-potion stack from the earlier buys, so its price is ten times one
        // potion's.
        assertEquals("小还丹*10 costs ten of one", 10 * stock()[0].price, price);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        // Selling pays half the slot's price by integer division, so a price of 250 pays 125, and
        // the slot's quality drops to 0.
        assertEquals(silver + price / 2, MainCanvas.funds);
        assertEquals(0, MainCanvas.slots[0].quality);
        GameDriver.press(GameDriver.LEFT);
    }

    @Test
    public void e_leavingReturnsToTheShopkeepersTile() throws Exception
    {
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.waitFor(7);
        // Leaving the shop must put the party back on map 1 at tile 20, 9, beside the shopkeeper.
        GameDriver.at(1, 20, 9);
    }

    @Test
    public void f_thePedlarRollsEquipmentForThePartysLevel() throws Exception
    {
        GameDriver.walk(GameDriver.DOWN, 3);
        GameDriver.walk(GameDriver.RIGHT, 1);
        assertEquals(3, GameMap.talkingNpc.npcId);
        // Level 5 is set only while the pedlar's menu opens, so the stock is rolled for that
        // level, and the level is then put back to 1. Each of the 12 rolled items must be kind 4
        // or below, with quality from 5 to 15.
        MainCanvas.players[0].level = 5;
        openFromMenu(8);
        MainCanvas.players[0].level = 1;
        assertEquals(12, stock().length);
        for (int i = 0; i < 12; i++)
        {
            assertTrue(stock()[i].kind <= 4 && stock()[i].quality >= 5 && stock()[i].quality <= 15);
        }
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.waitFor(7);
    }

    @Test
    public void g_theSmithSetsAStoneIntoAnOpenHole() throws Exception
    {
        GameDriver.walk(GameDriver.DOWN, 1);
        GameDriver.walk(GameDriver.LEFT, 11);
        GameDriver.walk(GameDriver.DOWN, 2);
        assertEquals(4, GameMap.talkingNpc.npcId);
        // The leader's piece worn in slot 0. openHole runs only when its second socket row starts
        // with -1, so the smith has an open hole to fill.
        Item sword = MainCanvas.players[0].effects[0];
        if (sword.sockets[1][0] == -1)
        {
            Item.openHole(sword);
        }
        openFromMenu(9);
        Item stone = ((Item[]) GameDriver.field(SocketingScreen.class, "stones"))[0];
        assertEquals(sword, ((Item[]) GameDriver.field(SocketingScreen.class, "equips"))[0]);
        // The stone's socket row holds a stat number that is one above its index in stats, then an
        // amount. A row starting 3, 6 targets stats[2] and must add 6 to it.
        int stat = stone.sockets[1][0] - 1, before = MainCanvas.players[0].stats[stat];
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, SocketingScreen.mode);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, SocketingScreen.mode);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, SocketingScreen.mode);
        // Mode 3 advances on ticks, and up to 200 ticks are allowed for it to reach mode 4.
        for (int i = 0; i < 200 && SocketingScreen.mode == 3; i++)
        {
            GameDriver.tick();
        }
        assertEquals(4, SocketingScreen.mode);
        // The sword's hole now carries the stone's stat number, the stone is used up, and the
        // leader's stat rises by the stone's amount.
        assertEquals(stone.sockets[1][0], sword.sockets[1][0]);
        assertEquals(0, stone.quality);
        assertEquals(before + stone.sockets[1][1], MainCanvas.players[0].stats[stat]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(7);
        GameDriver.at(1, 10, 15);
    }
}
