/*
 * Drives the socketing menu as a state machine in mode. Mode 0 picks a stone, 1 picks equipment, 2
 * picks a hole, 3 runs a timed socketing animation and 4 shows the result. init fills the stone
 * and equipment lists and saves three values that are handed back to GameFlow on leaving. update
 * reads keys for modes 0, 1, 2 and 4, while handleInput advances mode 3 and, once progress is
 * complete, copies the stone's socket data into the chosen hole. paintList writes visibleRows,
 * which the list input methods read, so a list must be painted before its scrolling works
 * correctly.
 */
import javax.microedition.lcdui.Graphics;

//镶嵌界面
public class SocketingScreen
{
    public static byte mode;//0 到 4，分别是选择宝石，选择装备，选择空孔，镶嵌，成功
    /**
     * stateA, stateB and stateC are passed unchanged to GameFlow.enterSceneAt when the screen is
     * left; stateA is cast to byte there.
     */
    private static int stateA;
    private static int stateB;
    private static int stateC;
    /**
     * scrollOffset and equipScroll hold the cursor's row within the visible window, not the first
     * visible index. The first visible index is the selected index minus this row.
     */
    private static int visibleRows;
    private static int scrollOffset;//宝石列表滚动
    private static int stoneIndex;//当前所选宝石在信息表中的标记
    private static int equipScroll;//装备列表滚动
    private static int equipIndex;//当前所选装备在信息表中的标记
    private static int holeIndex;//当前所选孔
    private static Item[] stones;
    private static Item[] equips;
    public static Animation socketAnim;
    public static ImageCache socketImage;
    public static int totalSteps;
    public static int progress;

    public static void init(int a, int b, int c)
    {
        stateA = a;
        stateB = b;
        stateC = c;
        mode = (byte) 0;

        equipIndex = 0;  //列表滚动状态
        equipScroll = 0;
        holeIndex = 0;
        stoneIndex = 0;
        scrollOffset = 0;
        BitFlags filter;

        filter = new BitFlags();
        // Filter bit 4 selects stones and bit 0 selects equipment. Both arrays are built only
        // here, so a used stone stays in stones with quality 0.
        filter.setBit(4, 1);
        //宝石
        stones = Item.select(filter);


        filter = new BitFlags();
        filter.setBit(0, 1);
        //装备
        equips = Item.select(filter);

        socketAnim = new Animation("/socketing.ani");
        socketImage = ImageCache.load("/socketing.png");
    }

    /**
     * duration counts handleInput calls, since each call adds one to progress.
     */
    public static void startSocketing(int duration)
    {
        totalSteps = duration;
        progress = 0;
        mode = (byte) 3;//镶嵌中
        socketAnim.setAction(0);
    }

    public static void paint(Graphics g)
    {
        MainCanvas.clearScreen(g, Screen.width, Screen.height);
        int offsetY = SocketingScreen.paintTitle(g, Screen.top);
        switch (mode)
        {
        case (byte) 0://选择宝石
            SocketingScreen.paintList(g, offsetY, stones, stoneIndex, scrollOffset, mode, 0);
            break;
        case (byte) 1://选择装备
            SocketingScreen.paintList(g, offsetY, equips, equipIndex, equipScroll, mode, 1);
            break;
        case (byte) 2://选择孔位
            SocketingScreen.paintSelection(g);
            break;
        case (byte) 3://镶嵌中
            SocketingScreen.paintProgress(g, equips[equipIndex]);
            break;
        case (byte) 4://成功
            SocketingScreen.paintSuccess(g);
        }
        MainCanvas.drawRightSoftKey(g);
    }

    private static void paintSuccess(Graphics g)
    {
        int width;
        int height;
        width = 23 + Screen.charWidth * 6 + 6;
        height = Screen.lineHeight * 5 + 6;
        int x;
        int y;
        x = Screen.width / 2 - (width / 2);
        y = Screen.height / 2 - (height / 2);
        MainCanvas.drawFramedPanel(g, x, y, width, height);
        // In mode 4 the equipment's sockets already hold the stone's data.
        ShopPanel.renderItemInfo(g, equips[equipIndex], x, y, width, "", false, 0, true);
        MainCanvas.drawLeftSoftKey(g);
    }

    public static void paintProgress(Graphics g, Item item)
    {
        int x;
        int y;
        int width;
        int height;
        width = 72;
        height = 54;
        x = Screen.width / 2 - (width / 2);
        y = Screen.height / 2 - (height / 2);
        MainCanvas.drawFramedPanel(g, x, y, width, height);
        socketAnim.drawAt(g, socketImage.image, x + 44, y + 35);
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0x364b27);
        g.fillRect(x, y + height - 5, width, 4);
        g.setColor(0xf7e7c6);
        // A dark 4-pixel bar is filled by a light 2-pixel bar (width - 2) * progress / totalSteps
        // long. For example, with totalSteps 45 and progress 15 that is 70 * 15 / 45 = 23 pixels.
        g.fillRect(x + 1, y + height - 4, (((width - 2) * progress) / totalSteps), 2);
        if (item != null)
        {
            // The name tip sits 8 pixels below the 54-pixel panel. It widens and is re-centred
            // when 18 pixels plus the name's width exceeds 72.
            y = y + 54 + 8;
            int tipWidth = 6 + (12 + MainCanvas.font.stringWidth(item.getName()));
            if (tipWidth > width)
            {
                width = tipWidth;
                x = Screen.width / 2 - (width / 2);
            }
            MainCanvas.drawFramedPanel(g, x, y, width, Screen.lineHeight + 2);
            item.drawItem(g, x, y + 2, width, 0, true, 0, false);
        }
    }

    private static void paintSelection(Graphics g)
    {
        int width;
        int x;
        int height;
        width = 23 + Screen.charWidth * 6 + 6;
        height = Screen.lineHeight * 10 + 6;
        x = Screen.width / 2 - (width / 2);
        int y = Screen.height / 2 - (height / 2);
        MainCanvas.drawFramedPanel(g, x, y, width, height);
        String msg = null;
        int textY = y;

        if (stones[stoneIndex] != null)
        {
            msg = MainCanvas.systemInfo.getString("socket.selectedStone");
            // renderItemInfo's return value moves textY down, so the separator and the equipment
            // block follow the stone block. holeIndex is passed along with the equipment.
            textY += ShopPanel.renderItemInfo(g, stones[stoneIndex], x, textY, width, msg, false, 0, true);

            y = textY + 1;
            MainCanvas.drawHighlightLine(g, x, y, x + width - 1, y);
            textY = y + 2;
            if (equips[equipIndex] != null)
            {
                msg = MainCanvas.systemInfo.getString("socket.selectedEquip");
                ShopPanel.renderItemInfo(g, equips[equipIndex], x, textY, width, msg, true, holeIndex, true);
            }
        }
    }

    /**
     * inventoryCur is the selected index and visibleCount is the cursor's row, so the top row
     * shows item inventoryCur - visibleCount. Callers pass the screen mode as selectedIndex. For
     * example, stoneIndex 5 with scrollOffset 2 starts the rows at stone 3 and puts the cursor on
     * the third row.
     */
    public static void paintList(Graphics g, int offsetY, Item[] avaliableEquips, int inventoryCur, int visibleCount, int selectedIndex, int mode)
    {
        // Rows are lineHeight + 6 apart and fill the space under the title after Item.infoHeight
        // is kept for the detail panel. For example, 100 pixels with lineHeight 14 gives 100 / 20
        // = 5 rows.
        visibleRows = ((Screen.panelHeight - (offsetY - Screen.top)) - Item.infoHeight) / (Screen.lineHeight + 6);
        MainCanvas.drawArrowFrame(g, Screen.left + (Screen.panelWidth - 9), offsetY, 9, visibleRows * (Screen.lineHeight + 6) - 6);

        for (byte rowIdx = 0; rowIdx < visibleRows; rowIdx++)
        {
            MainCanvas.drawPanel(g, Screen.left, offsetY + rowIdx * (Screen.lineHeight + 6), Screen.panelWidth - 14, Screen.lineHeight);
        }

        if (avaliableEquips.length > 0)
        {
            for (byte itemIdx = 0; itemIdx < visibleRows; itemIdx++)
            {
                // A row is drawn only if its index is inside the array and the item is non-null
                // with quality above 0, so stones used by socketing leave blank rows.
                if ((itemIdx + (inventoryCur - visibleCount) < avaliableEquips.length) && (avaliableEquips[itemIdx + (inventoryCur - visibleCount)] != null) && avaliableEquips[itemIdx + (inventoryCur - visibleCount)].quality > 0)
                {
                    // useCachedImage is true for every stone, for equipment of kind 4 or below
                    // with an open hole, and for every item when another screen is showing this
                    // list.
                    boolean useCachedImage = false;
                    if (selectedIndex == 0)
                    {
                        useCachedImage = true;
                    }

                    if ((selectedIndex == 1) && (avaliableEquips[itemIdx + (inventoryCur - visibleCount)].kind <= 4))
                    {
                        if (avaliableEquips[itemIdx + (inventoryCur - visibleCount)].countOpenHoles() > 0)
                        {
                            useCachedImage = true;
                        }
                    }

                    if (MainCanvas.screenState != MainCanvas.SCREEN_SOCKETINGSCENE)
                    {
                        useCachedImage = true;
                    }

                    // equiped is true when the item is the same object as an entry in an active
                    // player's effects. The break leaves only the inner loop.
                    boolean equiped = false;
                    for (int i = 0; i < MainCanvas.players.length; i++)
                    {
                        //如果该角色存在队伍中
                        if (MainCanvas.players[i].active == true)
                        {
                            for (int j = 0; j < MainCanvas.players[i].effects.length; j++)
                            {
                                if (avaliableEquips[itemIdx + (inventoryCur - visibleCount)] == MainCanvas.players[i].effects[j])
                                {
                                    equiped = true;
                                    break;
                                }
                            }
                        }
                    }


                    avaliableEquips[itemIdx + (inventoryCur - visibleCount)].drawItem(g, Screen.left + 1, offsetY + itemIdx * (Screen.lineHeight + 6), Screen.panelWidth - 15, 0, useCachedImage, 2, equiped);
                }
            }
        }
        else
        {
            MainCanvas.drawText(g, "没有合适的物品", 99, 0, Screen.left + 4, offsetY + 1, 0, 0, false, 0);
        }

        // The cursor frame is drawn at row visibleCount. offsetY then moves below the rows for the
        // detail panel of the selected item.
        MainCanvas.drawButtonFrame(g, Screen.left, offsetY + visibleCount * (Screen.lineHeight + 6), Screen.panelWidth - 14, Screen.lineHeight, selectedIndex, mode, false, true, null);
        offsetY = offsetY + (visibleRows * (Screen.lineHeight + 6) + 1);

        MainCanvas.drawFramedPanel(g, Screen.left, offsetY, Screen.panelWidth, Screen.panelHeight - (offsetY - Screen.top));
        offsetY++;

        if (avaliableEquips.length > 0 && avaliableEquips[inventoryCur] != null)
        {
            avaliableEquips[inventoryCur].drawItem(g, Screen.left + 1, offsetY, Screen.panelWidth, Screen.panelHeight - (offsetY - Screen.top), false, 0);
        }
    }

    private static int paintTitle(Graphics g, int y)
    {
        MainCanvas.drawButton(g, Screen.left, y, Screen.panelWidth, Screen.lineHeight, true);
        String title = null;

        switch (mode)
        {
        case (byte) 0:
            title = MainCanvas.systemInfo.getString("socket.titleStone");
            break;
        case (byte) 1:
            title = MainCanvas.systemInfo.getString("socket.titleEquip");
            break;
        case (byte) 2:
            title = MainCanvas.systemInfo.getString("socket.titleHole");
            break;
        case (byte) 3:
            title = MainCanvas.systemInfo.getString("socket.titleSocketing");
            break;
        case (byte) 4:
            title = MainCanvas.systemInfo.getString("socket.titleSuccess");
        }
        MainCanvas.drawText(g, title, 99, 0, Screen.left + 1, y, 0, 0x364b27, false, 0);
        // Returns the y just below the title bar, where the mode's content starts.
        return y + Screen.lineHeight + 6;
    }

    public static void update()
    {
        switch (mode)
        {
        case (byte) 0://选择宝石时
            SocketingScreen.updateStone();
            break;
        case (byte) 1:
            SocketingScreen.updateEquip();
            break;
        case (byte) 2://选孔时
            SocketingScreen.updateHole();
            break;
        // Mode 3 takes no keys; its progress is advanced by handleInput.
        case (byte) 3:
            break;
        case (byte) 4:
            SocketingScreen.updateSuccess();
        }
    }

    private static void updateSuccess()
    {
        // Key bit 2, 0 or 1 leaves for scene 9 with the state saved by init.
        if ((MainCanvas.pressedKeys.isBitSet(2)) || (MainCanvas.pressedKeys.isBitSet(0)) || (MainCanvas.pressedKeys.isBitSet(1)))
        {
            GameFlow.enterSceneAt(9, (byte) -1, 7, (byte) stateA, stateB, stateC);
        }
    }

    private static void updateHole()
    {
        // Bits 3 or 5 step holeIndex back and bits 4 or 6 step it forward, wrapping within 0 and
        // 1. Bit 2 starts socketing only when holeIndex is below the equipment's open-hole count,
        // and bit 1 returns to equipment selection.
        if (!MainCanvas.pressedKeys.isBitSet(3) && !MainCanvas.pressedKeys.isBitSet(5))
        {
            if (!MainCanvas.pressedKeys.isBitSet(4) && !MainCanvas.pressedKeys.isBitSet(6))
            {
                if (MainCanvas.pressedKeys.isBitSet(2))
                {
                    if (holeIndex < equips[equipIndex].countOpenHoles())
                    {
                        // Duration grows with equipment level: level 2 gives 15 + 2 * 15 = 45
                        // steps.
                        startSocketing(15 + equips[equipIndex].level * 15);
                    }
                }
                else if (MainCanvas.pressedKeys.isBitSet(1))
                {
                    mode = (byte) 1;
                }
            }
            else
            {
                holeIndex++;
                if (holeIndex > 1)
                {
                    holeIndex = 0;
                }
            }
        }
        else
        {
            holeIndex--;
            if (holeIndex < 0)
            {
                holeIndex = 1;
            }
        }
    }

    private static void updateStone()
    {
        if (MainCanvas.pressedKeys.isBitSet(3))
        {
            if (stones.length > 0)
            {
                // Moving up first lowers the cursor row, and the window scrolls once the row
                // reaches 0. Wrapping from the first stone goes to the last, with the cursor row
                // at the window bottom. For example, with 8 stones and 5 rows, index 7 at row 4
                // shows stones 3 to 7.
                stoneIndex--;
                if (scrollOffset > 0)
                {
                    scrollOffset--;
                }
                if (stoneIndex < 0)
                {
                    stoneIndex = (byte) (stones.length - 1);
                    if (visibleRows < stones.length)
                    {
                        scrollOffset = (byte) (visibleRows - 1);
                    }
                    else
                    {
                        scrollOffset = (byte) (stones.length - 1);
                    }
                }
            }
        }
        else if (MainCanvas.pressedKeys.isBitSet(4))
        {
            // Moving down lowers the cursor down to the last visible row and then scrolls. Passing
            // the end wraps to the first stone at row 0.
            stoneIndex++;
            if (scrollOffset < visibleRows - 1)
            {
                scrollOffset++;
            }
            if (stoneIndex >= stones.length)
            {
                stoneIndex = (byte) 0;
                scrollOffset = 0;
            }
        }
        else if (!MainCanvas.pressedKeys.isBitSet(0) && !MainCanvas.pressedKeys.isBitSet(2))
        {
            if (MainCanvas.pressedKeys.isBitSet(1))
            {
                GameFlow.enterSceneAt(9, (byte) -1, 7, (byte) stateA, stateB, stateC);//离开镶嵌
            }
        }
        else if (stones.length > 0 && stones[stoneIndex] != null && stones[stoneIndex].quality > 0)
        {
            mode = (byte) 1;
        }
    }

    private static void updateEquip()
    {
        // Scrolling works as in updateStone, using equipIndex and equipScroll.
        if ((MainCanvas.pressedKeys.isBitSet(3)))
        {
            equipIndex--;
            if (equipScroll > 0)
            {
                equipScroll--;
            }
            if (equipIndex < 0)
            {
                equipIndex = (byte) (equips.length - 1);
                if (visibleRows < equips.length)
                {
                    equipScroll = (byte) (visibleRows - 1);
                }
                else
                {
                    equipScroll = (byte) (equips.length - 1);
                }
            }
        }
        else if (MainCanvas.pressedKeys.isBitSet(4))
        {
            equipIndex++;
            if (equipScroll < visibleRows - 1)
            {
                equipScroll++;
            }
            if (equipIndex >= equips.length)
            {
                equipIndex = (byte) 0;
                equipScroll = 0;
            }
        }
        else if (!MainCanvas.pressedKeys.isBitSet(0) && !MainCanvas.pressedKeys.isBitSet(2))
        {
            if (MainCanvas.pressedKeys.isBitSet(1))
            {
                mode = (byte) 0;//返回宝石选单
            }
        }
        else if (equips.length > 0 && equips[equipIndex] != null && equips[equipIndex].quality > 0 && equips[equipIndex].kind <= 4)
        {
            if (equips[equipIndex].countOpenHoles() > 0)
            {
                mode = (byte) 2;
            }
        }
    }

    public static void handleInput()
    {
        switch (mode)
        {
        case (byte) 3:
            animateSocket();

            if (progress >= totalSteps)
            {
                // Hole 0 or 1 maps to socket row 1 or 2, so row 0 of the equipment is untouched.
                // The stone's data is always taken from its row 1.
                int holeSlot = holeIndex + 1;
                equips[equipIndex].sockets[holeSlot][0] = stones[stoneIndex].sockets[1][0];
                equips[equipIndex].sockets[holeSlot][1] = stones[stoneIndex].sockets[1][1];
                equips[equipIndex].sockets[holeSlot][2] = stones[stoneIndex].sockets[1][2];

                // Quality 0 hides the stone from the lists and from confirmation, since both check
                // quality > 0.
                stones[stoneIndex].quality = 0;

                // Every player's stats are rebuilt in this order because any of them may be
                // wearing the changed equipment.
                for (int i = 0; i < MainCanvas.players.length; i++)
                {
                    MainCanvas.players[i].computeStats();
                    MainCanvas.players[i].refreshStats();
                    MainCanvas.players[i].recalcStats();
                    MainCanvas.players[i].applyPassiveBonuses();
                }
                mode = (byte) 4;
            }
        }
    }

    public static void animateSocket()
    {
        socketAnim.advance();
        // The animation restarts at action 0 whenever animIndex is -1, so it loops until progress
        // reaches totalSteps.
        if (socketAnim.animIndex == -1)
        {
            socketAnim.setAction(0);
        }
        progress++;
    }
}
