/*
 * Runs an NPC shop screen with a buy tab and a sell tab, kept entirely in static fields that
 * update and render share. open fills the stock from the NPC's ".sell" string list or, when that
 * list starts with "bet", with twelve random items shown unidentified; setNpc has to be called
 * first because open reads npc.npcId. update dispatches on tab and then on state (browse, detail,
 * confirm, inventory full, too poor) or sellState, and it changes MainCanvas.funds and
 * MainCanvas.slots. render draws the matching list and popup. renderList computes visibleRows,
 * which every navigation handler uses to clamp scrolling, so the buy list must be rendered before
 * the cursor moves.
 */
import javax.microedition.lcdui.Graphics;

public class ShopPanel {
    /**
     * 0 when the stock comes from the NPC's name list, 1 for randomly generated "bet" stock that
     * is drawn unidentified.
     */
    private static byte mode;
    /**
     * 0 shows the buy list and 1 shows the player's inventory for selling; handleTabInput wraps it
     * between the two values.
     */
    private static byte tab;
    /**
     * Buy-tab sub-state: 0 browse, 1 detail popup, 2 purchase confirm, 3 inventory-full message, 4
     * not-enough-funds message.
     */
    private static byte state;
    /**
     * Sell-tab sub-state: 0 browse, 1 sale confirm.
     */
    private static byte sellState;
    /**
     * Where GameFlow.enterSceneAt sends the player when the back key leaves the shop.
     */
    private static int returnMapId;
    private static int returnTileX;
    private static int returnTileY;
    private static ImageCache shopIcon;
    private static Npc npc;
    private static Item[] items;
    /**
     * Absolute index into items; scrollOffset is the cursor's row within the visible window, so
     * the first visible entry is selectedIndex - scrollOffset.
     */
    private static byte selectedIndex;
    private static byte scrollOffset;
    /**
     * Same pairing as selectedIndex/scrollOffset, but indexing MainCanvas.slots on the sell tab.
     */
    private static byte invSelected;
    private static byte invScroll;
    /**
     * Set only in renderList and reused by the sell tab and every scroll handler.
     */
    private static int visibleRows;
    /**
     * Non-null only when created in open with updates enabled, and stopSound releases it.
     */
    private static AudioPlayer sound;

    public static void open(int returnMapId, int returnTileX, int returnTileY) {
        ShopPanel.returnMapId = returnMapId;
        ShopPanel.returnTileX = returnTileX;
        ShopPanel.returnTileY = returnTileY;
        // Both cursors start at the top on each visit.
        selectedIndex = (byte)0;
        scrollOffset = (byte)0;
        invSelected = (byte)0;
        invScroll = (byte)0;
        GameFlow.bumpProgress();
        GameFlow.bumpProgress();
        shopIcon = ImageCache.load("/shopIcon.png");
        GameFlow.bumpProgress();
        // Builds the key "npc" + id + ".sell", e.g. npcId 3 gives "npc3.sell"; an empty result
        // array would make the next check throw.
        String[] sellList = MainCanvas.tacticInfo.getStringArray(new StringBuffer().append("npc").append(npc.npcId).append(".sell").toString());
        if(sellList[0].equals("bet")) {
            mode = 1;
        } else {
            mode = 0;
        }

        switch(mode) {
            case 0:
                loadItems(sellList);
                break;
            case 1:
                generateBetItems();
        }

        if(MainCanvas.updatesEnabled) {
            sound = new AudioPlayer("/coin_2.wav", "audio/x-wav", true, false);
        }

    }

    private static void generateBetItems() {
        // Bet stock is always twelve random items whose levels run from player 0's level up to ten
        // above it, capped at 25. Example: level 18 gives a range of 18 to 25.
        items = new Item[12];
        byte minLevel = MainCanvas.players[0].level;
        byte maxLevel = (byte)(MainCanvas.players[0].level + 10);
        if(maxLevel > 25) {
            maxLevel = (byte)25;
        }

        for(int index = 0; index < items.length; ++index) {
            byte itemType = (byte)MainCanvas.randomInt(0, 4);
            byte itemLevel = (byte)MainCanvas.randomInt(minLevel, maxLevel);
            items[index] = new Item(itemType, itemLevel,  false, true);
        }

    }

    private static void loadItems(String[] names) {
        // A name that matches no entry of Item.typeNames leaves its element null, and both the
        // list drawing and the input handlers skip null entries.
        items = new Item[names.length];

        for(int row = 0; row < names.length; ++row) {
            for(byte nameIndex = 0; nameIndex < Item.typeNames.length; ++nameIndex) {
                if(names[row].equals(Item.typeNames[nameIndex])) {
                    // Type indexes 1 and 4 are built at player 1's level; every other type uses
                    // player 0's level.
                    switch(nameIndex) {
                        case 0:
                        case 3:
                            items[row] = new Item(nameIndex, MainCanvas.players[0].level,  true);
                            break;
                        case 1:
                        case 4:
                            items[row] = new Item(nameIndex, MainCanvas.players[1].level,  true);
                            break;
                        default:
                            items[row] = new Item(nameIndex, MainCanvas.players[0].level,  true);
                    }
                    // Stops after the first matching type name.
                    break;
                }
            }
        }

    }

    public static void setNpc(Npc npc) {
        ShopPanel.npc = npc;
    }

    public static void stopSound() {
        if(sound != null) {
            sound.release();
            sound = null;
        }

    }

    public static void render(Graphics g) {
        // The right soft key is drawn on both tabs after the tab body.
        MainCanvas.clearScreen(g, Screen.width, Screen.height);
        int top = Screen.top;
        switch(tab) {
            case 0:
                renderList(g, top);
                break;
            case 1:
                renderSellList(g, top);
        }

        MainCanvas.drawRightSoftKey(g);
    }

    private static void renderList(Graphics g, int y) {
        renderTabs(g, y, state, 0);
        y += Screen.lineHeight + 6;
        // Counts how many rows of height lineHeight+6 fit between the tab strip and the item info
        // area. Example: panelHeight 200, lineHeight 16 (so 22 used by tabs), infoHeight 60 gives
        // (200-22-60)/22 = 5 rows.
        visibleRows = (Screen.panelHeight - (y - Screen.top) - Item.infoHeight) / (Screen.lineHeight + 6);
        MainCanvas.drawArrowFrame(g, Screen.left + (Screen.panelWidth - 9), y, 9, visibleRows * (Screen.lineHeight + 6) - 6);

        for(byte row = 0; row < visibleRows; ++row) {
            MainCanvas.drawPanel(g, Screen.left, y + row * (Screen.lineHeight + 6), Screen.panelWidth - 14, Screen.lineHeight);
            // Row r shows items[selectedIndex - scrollOffset + r], left blank when past the end,
            // null, or with quality 0 or less.
            if(row + (selectedIndex - scrollOffset) < items.length && items[row + (selectedIndex - scrollOffset)] != null && items[row + (selectedIndex - scrollOffset)].quality > 0) {
                boolean unidentified;
                if(mode == 1) {
                    unidentified = true;
                } else {
                    unidentified = false;
                }

                items[row + (selectedIndex - scrollOffset)].drawItem(g, Screen.left + 1, y + row * (Screen.lineHeight + 6), Screen.panelWidth - 17, 0, true,  1, false, unidentified);
            }
        }

        // The highlight frame sits on the cursor's row inside the window, not on the absolute
        // index.
        MainCanvas.drawButtonFrame(g, Screen.left, y + scrollOffset * (Screen.lineHeight + 6), Screen.panelWidth - 14, Screen.lineHeight, state, 0, false, true, null);
        y += visibleRows * (Screen.lineHeight + 6) + 1;
        MainCanvas.drawFramedPanel(g, Screen.left, y, Screen.panelWidth, Screen.panelHeight - (y - Screen.top));
        ++y;
        // The bottom panel shows the selected item's details, except in bet mode where only the
        // "unIdentify" text appears.
        if(mode != 1) {
            if(items[selectedIndex] != null) {
                items[selectedIndex].drawItem(g, Screen.left + 1, y, Screen.panelWidth, Screen.panelHeight - (y - Screen.top), false, 0);
            }
        } else {
            int maxChars = Screen.panelWidth / Screen.charWidth - 1;
            MainCanvas.drawText(g, MainCanvas.itemInfo.getString("unIdentify"), maxChars, 0, Screen.left + 1, y, 0, 3558183, false, 0);
        }

        // States 1 to 4 all keep the detail popup visible and add the confirm, full or poor
        // message on top of it.
        switch(state) {
            case 1:
                renderSelectedDetail(g);
                break;
            case 2:
                renderSelectedDetail(g);
                renderConfirmBuy(g);
                break;
            case 3:
                renderSelectedDetail(g);
                renderFullMessage(g);
                break;
            case 4:
                renderSelectedDetail(g);
                renderPoorMessage(g);
        }

    }

    private static void renderPoorMessage(Graphics g) {
        // Centers a box five characters wide and one line tall. Example: width 176, charWidth 12
        // gives a 60-pixel box at x = 88 - 30 = 58.
        int x = Screen.charWidth * 5;
        int y = Screen.lineHeight;
        x = Screen.width / 2 - x / 2;
        y = Screen.height / 2 - y / 2;
        MainCanvas.drawFramedPanel(g, x, y, Screen.charWidth * 5, Screen.lineHeight);
        MainCanvas.drawText(g, MainCanvas.systemInfo.getString("shop.poor"), 99,0, x, y, 0, 12582912, false, 0);
        MainCanvas.drawLeftSoftKey(g);
    }

    private static void renderFullMessage(Graphics g) {
        // Same centered five-character box as the other shop messages.
        int x = Screen.charWidth * 5;
        int y = Screen.lineHeight;
        x = Screen.width / 2 - x / 2;
        y = Screen.height / 2 - y / 2;
        MainCanvas.drawFramedPanel(g, x, y, Screen.charWidth * 5, Screen.lineHeight);
        MainCanvas.drawText(g, MainCanvas.systemInfo.getString("shop.full"), 99,0, x, y, 0, 12582912, false, 0);
        MainCanvas.drawLeftSoftKey(g);
    }

    private static void renderConfirmBuy(Graphics g) {
        // Same centered five-character box, shown while state is 2.
        int x = Screen.charWidth * 5;
        int y = Screen.lineHeight;
        x = Screen.width / 2 - x / 2;
        y = Screen.height / 2 - y / 2;
        MainCanvas.drawFramedPanel(g, x, y, Screen.charWidth * 5, Screen.lineHeight);
        MainCanvas.drawText(g, MainCanvas.systemInfo.getString("shop.buyConfirm"), 99,0, x, y, 0, 12582912, false, 0);
        MainCanvas.drawLeftSoftKey(g);
    }

    private static void renderSelectedDetail(Graphics g) {
        // A fixed-size popup centered on screen that holds the shop item and, below it, what the
        // matching player currently wears.
        int height = Screen.lineHeight * 10 + 8;
        int width = 23 + Screen.charWidth * 8 + 6;
        int x = Screen.width / 2 - width / 2;
        int y = Screen.height / 2 - height / 2;
        MainCanvas.drawFramedPanel(g, x, y, width, height);
        if(items[selectedIndex] != null) {
            String title = MainCanvas.systemInfo.getString("shop.selectedEquip");
            // renderItemInfo returns the height it used, so the equipped-item block starts
            // directly below it.
            y = y + renderItemInfo(g, items[selectedIndex], x, y, width, title, false, 0, false);
            Item equipped = null;
            // Kinds 0 and 3 compare against player 0's effects[0] and effects[1], and kinds 1 and
            // 4 against player 1's; any other kind leaves equipped null, so only the shop item is
            // shown.
            switch(items[selectedIndex].kind) {
                case 0:
                    equipped = MainCanvas.players[0].effects[0];
                    break;
                case 1:
                    equipped = MainCanvas.players[1].effects[0];
                    break;
                case 3:
                    equipped = MainCanvas.players[0].effects[1];
                    break;
                case 4:
                    equipped = MainCanvas.players[1].effects[1];
            }

            ++y;
            MainCanvas.drawHighlightLine(g, x, y, x + width - 1, y);
            y += 2;
            if(equipped != null) {
                PlayerUnit owner = null;
                switch(items[selectedIndex].kind) {
                    case 0:
                    case 3:
                        owner = MainCanvas.players[0];
                        break;
                    case 1:
                    case 4:
                        owner = MainCanvas.players[1];
                }

                if(owner != null) {
                    // The second heading becomes the owner's name followed by the
                    // "shop.currentEquip" text.
                    title = new StringBuffer().append(owner.name).append(MainCanvas.systemInfo.getString("shop.currentEquip")).toString();
                }

                renderItemInfo(g, equipped, x, y, width, title, false, 0, true);
            }
        }

        MainCanvas.drawLeftSoftKey(g);
    }

    /**
     * Draws an optional title, a centered one-line box with the item's icon row, and then three
     * lines of details. It returns the total height. Example with lineHeight 16: title 16, plus 1,
     * plus 17 gives 34, and adding 48 gives 82. The three detail lines are counted even when they
     * are skipped.
     */
    public static int renderItemInfo(Graphics g, Item item, int x, int y, int width, String title, boolean detailFlag, int detailMode, boolean isEquipped) {
        int startX = x;
        int startY = y;
        int boxWidth = 12 + Screen.charWidth * 6 + 6;
        x = x + (width - boxWidth) / 2;
        if(title != null) {
            MainCanvas.drawText(g, title, 99,0, x, y, 0, 3558183, false, 0);
        }

        y += Screen.lineHeight;
        MainCanvas.drawBoxOutline(g, x, y, boxWidth, Screen.lineHeight, "");
        ++y;
        ++x;
        // Shop items in bet mode are drawn unidentified and without details, while the equipped
        // item is always drawn in full.
        if(!isEquipped && mode == 1) {
            item.drawItem(g, x, y, width, 0, true, 0, false, true);
        } else {
            item.drawItem(g, x, y, width, 0, true, 0, false);
        }

        y += Screen.lineHeight + 1;
        if(isEquipped || mode != 1) {
            item.drawItem(g, startX, y, width, Screen.lineHeight * 3, detailFlag, detailMode);
        }

        return Screen.lineHeight * 3 + (y - startY);
    }

    private static void renderTabs(Graphics g, int y, int frameState, int frameStyle) {
        int tabWidth = Screen.charWidth * 3;
        int tabHeight = Screen.lineHeight;

        // Draws the two tabs, each charWidth*3 wide with a 2-pixel gap.
        for(int tabIndex = 0; tabIndex <= 1; ++tabIndex) {
            MainCanvas.drawButton(g, Screen.left + tabIndex * (tabWidth + 2), y, tabWidth - 1, tabHeight, true);
            // Clips to an 11-pixel strip so that only one frame of the shopIcon image shows;
            // shifting the image up by tabIndex*11 picks that tab's frame.
            g.setClip(0, y + tabHeight / 2 - 5, Screen.width, 11);
            g.drawImage(shopIcon.image, Screen.left + 1 + tabIndex * (tabWidth + 2), y + tabHeight / 2 - 5 - tabIndex * 11, 0);
            // Tab labels use the keys "shop.icon0" and "shop.icon1".
            MainCanvas.drawText(g, MainCanvas.systemInfo.getString(new StringBuffer().append("shop.icon").append(tabIndex).toString()), 99,0, Screen.left + 18 + tabIndex * (tabWidth + 2), y, 0, 3558183, false, 0);
        }

        // frameState is state or sellState, so the active tab's frame reflects the current
        // sub-state.
        MainCanvas.drawButtonFrame(g, Screen.left + tab * (tabWidth + 2), y, tabWidth - 1, tabHeight, frameState, frameStyle, true, false, null);
        // The funds text is right-aligned at the panel's right edge, and the coin image is placed
        // just left of the text's measured width.
        String fundsText = new StringBuffer().append("").append(MainCanvas.funds).toString();
        MainCanvas.drawText(g, fundsText, 99,24, Screen.left + Screen.panelWidth, y, 0, 0, false, 0);
        // Resets the clip left by the icon strip so the coin is not cut off.
        g.setClip(0, 0, Screen.width, Screen.height);
        g.drawImage(MainCanvas.coinSilverImage.image, Screen.left + Screen.panelWidth - MainCanvas.font.stringWidth(fundsText) - 1, y + Screen.lineHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
    }

    public static void handleInput() {
        // Only advances the quest position animation and keeps it on action 1; the shop's keys are
        // read in update.
        if(GameMap.questPosAnim != null) {
            GameMap.questPosAnim.advance();
            if(GameMap.questPosAnim.animIndex != 1) {
                GameMap.questPosAnim.setAction(1);
            }
        }

    }

    public static void update() {
        // The label lets each buy sub-state leave both switches at once.
        label30:
        switch(tab) {
            default:
                break;
            case 0:
                switch(state) {
                    case 0:
                        updateBrowse();
                        break label30;
                    case 1:
                        updateDetail();
                        break label30;
                    case 2:
                        updateBuyConfirm();
                        break label30;
                    case 3:
                        updateFullMessage();
                        break label30;
                    case 4:
                        updatePoorMessage();
                }
                break;
            case 1:
                updateSell();
        }

    }

    private static void updatePoorMessage() {
        // Any of keys 0, 1 or 2 dismisses the message and returns to the detail popup.
        if(MainCanvas.pressedKeys.isPressed(1) || MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(2)) {
            state = 1;
        }

    }

    private static void updateFullMessage() {
        // Same dismissal as the poor message, back to state 1.
        if(MainCanvas.pressedKeys.isPressed(1) || MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(2)) {
            state = 1;
        }
    }

    private static void updateBuyConfirm() {
        // Key 1 cancels back to the detail popup, and key 0 or 2 carries out the purchase.
        if(MainCanvas.pressedKeys.isPressed(1)) {
            state = 1;
        } else if(MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(2)) {
            int slot = -1;
            int index;
            // 可叠加的物品优先放入同类未满的格子
            if(items[selectedIndex].kind == 5 || items[selectedIndex].kind == 6 || items[selectedIndex].kind == 9 || items[selectedIndex].kind == 10) {
                for(index = 0; index < MainCanvas.slots.length; ++index) {
                    if(MainCanvas.slots[index] != null && MainCanvas.slots[index].kind == items[selectedIndex].kind && MainCanvas.slots[index].level == items[selectedIndex].level && MainCanvas.slots[index].count < 10) {
                        slot = index;
                        break;
                    }
                }
            }

            // Otherwise takes the first slot that is null or has quality 0 or less.
            if(slot == -1) {
                for(index = 0; index < MainCanvas.slots.length; ++index) {
                    if(MainCanvas.slots[index] == null) {
                        slot = index;
                        break;
                    }

                    if(MainCanvas.slots[index].quality <= 0) {
                        slot = index;
                        break;
                    }
                }
            }

            if(slot == -1) {
                // No usable slot shows the inventory-full message without charging anything.
                state = 3;
            } else {
                boolean stacked = false;
                // When the chosen slot already holds a stacking kind its count rises by one;
                // otherwise the slot receives a new Item built from the shop entry, so the shop
                // stock is unchanged.
                if(MainCanvas.slots[slot] != null && (MainCanvas.slots[slot].kind == 5 || MainCanvas.slots[slot].kind == 6 || MainCanvas.slots[slot].kind == 9 || MainCanvas.slots[slot].kind == 10)) {
                    MainCanvas.slots[slot].setCount(MainCanvas.slots[slot].count + 1);
                    stacked = true;
                }

                if(!stacked) {
                    MainCanvas.slots[slot] = new Item(items[selectedIndex]);
                }

                // Affordability was already checked in updateDetail before state 2. Example: funds
                // 500 and price 120 leave 380.
                MainCanvas.funds -= items[selectedIndex].price;
                if(mode == 1) {
                    // Bet purchases get their price recalculated on the inventory item after the
                    // shop price was charged.
                    MainCanvas.slots[slot].recalcPrice(false);
                }

                if(MainCanvas.updatesEnabled && sound != null) {
                    sound.play();
                }

                // A successful purchase returns to browsing.
                state = 0;
            }
        }

    }

    /**
     * Tab keys and the back key are handled first. Key 3 moves the cursor up and key 4 moves it
     * down, both wrapping, while scrollOffset moves only inside 0 to visibleRows-1. Example: 12
     * items and 5 rows, pressing up at index 0 gives index 11 and offset 4, showing items 7 to 11.
     */
    private static void updateBrowse() {
        handleTabInput();
        if(MainCanvas.pressedKeys.isPressed(3)) {
            --selectedIndex;
            if(scrollOffset > 0) {
                --scrollOffset;
            }

            if(selectedIndex < 0) {
                selectedIndex = (byte)(items.length - 1);
                if(visibleRows < items.length) {
                    scrollOffset = (byte)(visibleRows - 1);
                } else {
                    scrollOffset = (byte)(items.length - 1);
                }
            }
        } else if(MainCanvas.pressedKeys.isPressed(4)) {
            ++selectedIndex;
            if(scrollOffset < visibleRows - 1) {
                ++scrollOffset;
            }

            if(selectedIndex >= items.length) {
                selectedIndex = (byte)0;
                scrollOffset = (byte)0;
            }
        } else if((MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(2)) && items[selectedIndex] != null && items[selectedIndex].quality > 0) {
            state = 1;
        }

    }

    private static void updateDetail() {
        // Same wrapping navigation as browsing, so the popup follows the cursor.
        if(MainCanvas.pressedKeys.isPressed(3)) {
            --selectedIndex;
            if(scrollOffset > 0) {
                --scrollOffset;
            }

            if(selectedIndex < 0) {
                selectedIndex = (byte)(items.length - 1);
                if(visibleRows < items.length) {
                    scrollOffset = (byte)(visibleRows - 1);
                } else {
                    scrollOffset = (byte)(items.length - 1);
                }
            }
        } else if(MainCanvas.pressedKeys.isPressed(4)) {
            ++selectedIndex;
            if(scrollOffset < visibleRows - 1) {
                ++scrollOffset;
            }

            if(selectedIndex >= items.length) {
                selectedIndex = (byte)0;
                scrollOffset = (byte)0;
            }
        } else if(MainCanvas.pressedKeys.isPressed(1)) {
            state = 0;
        } else if((MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(2)) && items[selectedIndex] != null && items[selectedIndex].quality > 0) {
            // Enough funds lead to the confirm prompt, and too little leads to the poor message.
            if(MainCanvas.funds >= items[selectedIndex].price) {
                state = 2;
            } else {
                state = 4;
            }
        }

    }

    private static void updateSell() {
        switch(sellState) {
            case 0:
                updateSellBrowse();
                break;
            case 1:
                updateSellConfirm();
        }

    }

    /**
     * Mirrors updateBrowse over MainCanvas.slots, using the visibleRows last computed by the buy
     * list.
     */
    private static void updateSellBrowse() {
        handleTabInput();
        if(MainCanvas.pressedKeys.isPressed(3)) {
            --invSelected;
            if(invScroll > 0) {
                --invScroll;
            }
            if(invSelected < 0) {
                invSelected = (byte)(MainCanvas.slots.length - 1);
                if(visibleRows < MainCanvas.slots.length) {
                    invScroll = (byte)(visibleRows - 1);
                } else {
                    invScroll = (byte)(MainCanvas.slots.length - 1);
                }
            }
        } else if(MainCanvas.pressedKeys.isPressed(4)) {
            ++invSelected;
            if(invScroll < visibleRows - 1) {
                ++invScroll;
            }

            if(invSelected >= MainCanvas.slots.length) {
                invSelected = (byte)0;
                invScroll = (byte)0;
            }
        } else if((MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(2)) && MainCanvas.slots[invSelected] != null && MainCanvas.slots[invSelected].quality > 0) {
            sellState = 1;
        }

    }

    private static void updateSellConfirm() {
        if(MainCanvas.pressedKeys.isPressed(1)) {
            sellState = 0;
        } else if(MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(2)) {
            // Sells at half price with integer division. Example: price 75 pays 37.
            MainCanvas.funds = MainCanvas.funds + MainCanvas.slots[invSelected].price / 2;
            MainCanvas.slots[invSelected] = null;
            // The sold slot is refilled with a no-argument Item rather than left null.
            MainCanvas.slots[invSelected] = new Item();
            if(sound != null) {
                sound.play();
            }

            sellState = 0;
        }

    }

    private static void handleTabInput() {
        // Keys 5 and 6 cycle tab between 0 and 1 with wraparound.
        if(MainCanvas.pressedKeys.isPressed(5)) {
            --tab;
            if(tab < 0) {
                tab = (byte) 1;
            }
        } else if(MainCanvas.pressedKeys.isPressed(6)) {
            ++tab;
            if(tab > 1) {
                tab = (byte)0;
            }
        }
        else if(MainCanvas.pressedKeys.isPressed(1)) { // 按返回键退出商店
            // Leaves the shop for the stored return map and tile.
            GameFlow.enterSceneAt(8, (byte) -1, 7, (byte) returnMapId, returnTileX, returnTileY);
        }
    }

    private static void renderSellList(Graphics g, int y) {
        // Uses visibleRows from renderList and does not compute it itself.
        renderTabs(g, y, sellState, 0);
        y += Screen.lineHeight + 6;
        MainCanvas.drawArrowFrame(g, Screen.left + (Screen.panelWidth - 9), y, 9, visibleRows * (Screen.lineHeight + 6) - 6);

        for(byte row = 0; row < visibleRows; ++row) {
            MainCanvas.drawPanel(g, Screen.left, y + row * (Screen.lineHeight + 6), Screen.panelWidth - 14, Screen.lineHeight);
            // Row r shows slot invSelected - invScroll + r, skipping empty slots.
            if(row + (invSelected - invScroll) < MainCanvas.slots.length && MainCanvas.slots[row + (invSelected - invScroll)] != null && MainCanvas.slots[row + (invSelected - invScroll)].quality > 0) {
                MainCanvas.slots[row + (invSelected - invScroll)].drawItem(g, Screen.left + 1, y + row * (Screen.lineHeight + 6), Screen.panelWidth - 17, 0, true,  2, false);
            }
        }

        MainCanvas.drawButtonFrame(g, Screen.left, y + invScroll * (Screen.lineHeight + 6), Screen.panelWidth - 14, Screen.lineHeight, sellState, 0, false, true, null);
        y += visibleRows * (Screen.lineHeight + 6) + 1;
        MainCanvas.drawFramedPanel(g, Screen.left, y, Screen.panelWidth, Screen.panelHeight - (y - Screen.top));
        ++y;
        // The bottom panel details the slot under the cursor.
        if(MainCanvas.slots[invSelected] != null) {
            MainCanvas.slots[invSelected].drawItem(g, Screen.left + 1, y, Screen.panelWidth, Screen.panelHeight - (y - Screen.top), false, 0);
        }

        switch(sellState) {
            case 1:
                renderSellConfirm(g);
        }
    }

    private static void renderSellConfirm(Graphics g) {
        // Same centered five-character box, shown while sellState is 1.
        int x = Screen.charWidth * 5;
        int y = Screen.lineHeight;
        x = Screen.width / 2 - x / 2;
        y = Screen.height / 2 - y / 2;
        MainCanvas.drawFramedPanel(g, x, y, Screen.charWidth * 5, Screen.lineHeight);
        MainCanvas.drawText(g, MainCanvas.systemInfo.getString("shop.sellConfirm"), 99,0, x, y, 0, 12582912, false, 0);
        MainCanvas.drawLeftSoftKey(g);
    }
}
