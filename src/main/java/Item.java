/*
 * Models one inventory entry of any kind, and handles generating, pricing, drawing and saving it;
 * kind picks the branch in nearly every method. Equipment (kinds 0 to 4) is rolled in initialize
 * through initEffects, rollEffect, effectGrade and stoneGrade, using ranges read from
 * MainCanvas.itemInfo under keys built from typeNames and the tier, and every creation path ends in
 * recalcPrice. The static helpers scan the shared MainCanvas.slots array, where a null entry or one with
 * quality 0 or less counts as empty. The draw methods fill static image caches lazily on first
 * use. save and readFrom must stay in step byte for byte, because readFrom rebuilds the fields
 * the stream does not hold.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Item
{
    /**
     * Loaded on the first list-row drawItem call; one image of 11-pixel icon rows that are cut out with
     * a clip.
     */
    public static ImageCache smallIconSheet;
    public static ImageCache equipIcon;
    /**
     * Config key prefixes indexed by kind. Kinds 0 to 4 are the ones that carry effects and
     * sockets.
     */
    public static final String[] typeNames;
    /**
     * Six entries indexed by grade: effect and stone grades use 0 to 4, and the list-row drawItem uses
     * entry 5 for the main-gem prefix.
     */
    public static final int[] colorQuality;
    /**
     * Index into typeNames that selects every per-kind branch, so a new kind must be handled in
     * initialize, recalcPrice, save and readFrom together.
     */
    public byte kind;
    /**
     * For equipment and consumables this is the tier used in config keys and icon names; for
     * stones it selects the stoneN entry and icon, and for quest items it is the quest index.
     */
    public byte level;
    /**
     * 0 or less marks an empty slot; new Item() leaves it at 0, which is how consumeItems clears a
     * slot.
     */
    public byte quality;
    /**
     * Rows of {value, grade}; initEffects fills rows 0 and 1 only, and the grade indexes
     * colorQuality.
     */
    public short[][] effects;
    /**
     * Rows of {stone, value, grade}. Row 0 is the main gem (stone 0 means none); rows 1 and 2 are
     * holes where -1 is closed, 0 is open and empty and 1 to 10 is a set stone. Stone items keep
     * their own data in row 1.
     */
    public short[][] sockets;
    /**
     * Derived by recalcPrice and never written by save.
     */
    public int price;
    /**
     * Stack size, shown after "*" in names and over the icon when above 1.
     */
    public byte count;
    /**
     * Amount for kinds 5 and 6, read from the eff0 key of the item's type and level.
     */
    public int effectValue;
    public static short lastSlot;
    public static short infoHeight;
    public static ImageCache holeIcon;
   
    public static ImageCache holeSmallIcon;
    public static ImageCache[] statusIcons;
    public static ImageCache[] stoneIcons;
    public static ImageCache[] questIcons;
    
    public static ImageCache[] talentIcons;
    public static Animation talentAnim;
    
    private static ImageCache skillLevelIcon;
    public String questName;
    public String questDesc;
    
    /**
     * Blank entry with quality 0, which every slot scan treats as empty; the arrays are allocated
     * so socket code can index them.
     */
    public Item() {
        this.effects = new short[3][2];
        this.sockets = new short[3][3];
    }
    
    /**
     * Fields are copied one by one; the rows of effects and sockets are copied, so the two items
     * change apart.
     */
    public Item(final Item other) {
        this.kind = other.kind;
        this.quality = other.quality;
        this.level = other.level;
        this.effects = new short[3][2];
        this.sockets = new short[3][3];
        for (int i = 0; i < 3; ++i) {
            System.arraycopy(other.effects[i], 0, this.effects[i], 0, 2);
            System.arraycopy(other.sockets[i], 0, this.sockets[i], 0, 3);
        }
        this.price = other.price;
        this.count = other.count;
        this.effectValue = other.effectValue;
        this.questName = other.questName;
        this.questDesc = other.questDesc;
    }
    
    /**
     * Counts holes in rows 1 and 2 that are not closed, including ones holding a stone; row 0 is
     * skipped, so the result is 0 to 2.
     */
    public int countOpenHoles()
    {
        int ret = 0;
        for (int i = 1; i < this.sockets.length; ++i) {
            if (this.sockets[i][0] > -1) {
                ++ret;
            }
        }
        return ret;
    }
    
    /**
     * Opens row 1 if it is closed, otherwise sets row 2 to open and empty; the same item is
     * changed and returned.
     */
    public static Item openHole(final Item equip) {
        if (equip.sockets[1][0] == -1) {
            equip.sockets[1][0] = 0;
        }
        else {
            equip.sockets[2][0] = 0;
        }
        return equip;
    }
    
    /**
     * Places the item in the first entry that is null or has quality 0 or less, the same test as
     * findEmptySlot; returns false and leaves MainCanvas.slots untouched when there is none.
     */
    public static boolean add(final Item item) {
        short emptySlot = -1;
        for (short i = 0; i < MainCanvas.slots.length; ++i) {
            if (MainCanvas.slots[i] == null) {
                emptySlot = i;
                break;
            }
            if (MainCanvas.slots[i].quality <= 0) {
                emptySlot = i;
                break;
            }
        }
        if (emptySlot > -1) {
            MainCanvas.slots[emptySlot] = item;
            return true;
        }
        return false;
    }
    
    public static boolean add(final Item item, final int n) {
        for (short i = 0; i < MainCanvas.slots.length; ++i) {
            if (MainCanvas.slots[i] != null && MainCanvas.slots[i].count > 0 && MainCanvas.slots[i].kind == item.kind && MainCanvas.slots[i].level == item.level) {
                MainCanvas.slots[i].setCount(MainCanvas.slots[i].count + n);
                return true;
            }
        }
        final Item copy = new Item(item);
        copy.setCount(n);
        return add(copy);
    }
    
    /**
     * True if either hole holds a stone; closed (-1) and empty (0) holes do not count.
     */
    public boolean hasSocketedStone() {
        return this.sockets[1][0] > 0 || this.sockets[2][0] > 0;
    }
    
    /**
     * Returns the main gem's stone index for equipment, and 0 for other kinds or when no gem was
     * rolled.
     */
    public byte getMainGem() {
        if (this.kind <= 4) {
            return (byte)this.sockets[0][0];
        }
        return 0;
    }
    
    /**
     * Takes a stone out of a hole: picks one at random when both holes are set, otherwise the set
     * one, with row 1 as the default. The new kind 7 item copies that row into its own row 1 and
     * takes the equipment's quality; the hole is reset to 0, so it stays open. Both prices are
     * then recomputed.
     */
    public Item detachStone() {
        int slotUsed = 1;
        if (this.sockets[1][0] > 0 && this.sockets[2][0] > 0) {
            slotUsed = MainCanvas.randomInt(1, 2);
        }
        else if (this.sockets[1][0] > 0) {
            slotUsed = 1;
        }
        else if (this.sockets[2][0] > 0) {
            slotUsed = 2;
        }
        final Item stone = new Item();
        stone.kind = 7;
        stone.level = (byte)this.sockets[slotUsed][0];
        stone.quality = this.quality;
        stone.sockets[1][0] = this.sockets[slotUsed][0];
        stone.sockets[1][1] = this.sockets[slotUsed][1];
        stone.sockets[1][2] = this.sockets[slotUsed][2];
        final short[] obj = this.sockets[slotUsed];
        final short[] array = this.sockets[slotUsed];
        final short[] array2 = this.sockets[slotUsed];
        // The three locals are the same row array, so stone, value and grade are all cleared in
        // one statement.
        obj[0] = (array[1] = (array2[2] = 0));
        stone.recalcPrice(false);
        this.recalcPrice(false);
        return stone;
    }
    
    /**
     * Index of the first null or quality-0 entry in MainCanvas.slots, or -1 when every entry is in use.
     */
    public static int findEmptySlot() {
        int emptySlot = -1;
        for (int i = 0; i < MainCanvas.slots.length; ++i) {
            if (MainCanvas.slots[i] == null) {
                emptySlot = i;
                break;
            }
            if (MainCanvas.slots[i].quality <= 0) {
                emptySlot = i;
                break;
            }
        }
        return emptySlot;
    }
    
    /**
     * Sums counts of slots matching ri's kind and level; an unstacked entry with count 0 counts as
     * 1. E.g. counts 3, 0 and 5 give 9.
     */
    public static short getCount(final Item ri) {
        short retCount = 0;
        for (short i = 0; i < MainCanvas.slots.length; ++i) {
            if (MainCanvas.slots[i] != null) {
                if (MainCanvas.slots[i].kind == ri.kind) {
                    if (MainCanvas.slots[i].level == ri.level) {
                        byte itemCount = MainCanvas.slots[i].count;
                        if (itemCount == 0) {
                            itemCount = 1;
                        }
                        retCount += itemCount;
                    }
                }
            }
        }
        return retCount;
    }
    
    /**
     * Removes up to limit units from matching slots in slot order, one unit at a time, an unstacked
     * entry (count 0) being one unit; consumed carries across slots, so the limit is shared. E.g.
     * limit 4 over stacks of 3 and 5 leaves 0 and 4.
     */
    public static void consumeItems(final Item ri, final int limit) {
        byte consumed = 0;
        for (short i = 0; i < MainCanvas.slots.length; ++i) {
            if (MainCanvas.slots[i] != null) {
                if (MainCanvas.slots[i].kind == ri.kind) {
                    if (MainCanvas.slots[i].level == ri.level) {
                        if (MainCanvas.slots[i].count == 0) {
                            if (consumed >= limit) continue;
                            ++consumed;
                        }
                        while (MainCanvas.slots[i].count > 0 && consumed < limit) {
                            ++consumed;
                            final Item item = MainCanvas.slots[i];
                            --item.count;
                        }
                        // An emptied stack is replaced with a blank Item rather than left null, so
                        // later scans see quality 0.
                        if (MainCanvas.slots[i].count <= 0) {
                            MainCanvas.slots[i] = null;
                            MainCanvas.slots[i] = new Item();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Counts null and quality-0 entries, the same test findEmptySlot uses.
     */
    public static int freeSlots() {
        int empty = 0;
        for (int i = 0; i < MainCanvas.slots.length; ++i) {
            if (MainCanvas.slots[i] == null) {
                ++empty;
            }
            else if (MainCanvas.slots[i].quality <= 0) {
                ++empty;
            }
        }
        return empty;
    }
    
    /**
     * Quest item: the quest index is stored as level, quality is 1 and count 1; kind 11 skips the
     * clamp in initialize. Name and description come from the resource file.
     */
    public Item(final byte questId) {
        this.initialize((byte)11, questId, 1, true, false);
        this.loadQuestInfo(questId);
    }
    
    /**
     * Reads a byte count, then pairs of UTF strings, stopping at index questId. If questId is not
     * below the count, questName and questDesc keep their values; read errors are printed and
     * otherwise ignored.
     */
    private void loadQuestInfo(final byte questId) {
        final InputStream in = this.getClass().getResourceAsStream("/questItem.info");
        final DataInputStream dataIn = new DataInputStream(in);
        try {
            final byte len = dataIn.readByte();
            for (int i = 0; i < len; ++i) {
                final String name = dataIn.readUTF();
                final String desc = dataIn.readUTF();
                if (i == questId) {
                    this.questName = name;
                    this.questDesc = desc;
                    break;
                }
            }
            dataIn.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Turns a level into the tier (level-1)/5+1 and passes the raw level as quality. E.g. level 12
     * gives tier 3 and quality 12; level 30 gives tier 6 and quality 30, which initialize clamps
     * to 5 and 25 for kinds up to 6.
     */
    public Item(final byte inkind, final int level, final boolean maxQuality) {
        this.initialize(inkind, (byte)((level - 1) / 5 + 1), level, maxQuality, false);
    }
    
    /**
     * Same conversion; better is passed on to widen the rolls and raise the price.
     */
    public Item(final byte inkind, final int level, final boolean maxQuality, final boolean better) {
        this.initialize(inkind, (byte)((level - 1) / 5 + 1), level, maxQuality, better);
    }
    
    /**
     * Replaces the main gem with a different random stone from 1 to 10, looping until the index
     * differs from the current one; value and grade are then rolled as in initEffects.
     */
    public static Item rerollMainStone(final Item equip) {
        int stoneIdx;
        do {
            stoneIdx = MainCanvas.randomInt(1, 10);
        } while (stoneIdx == equip.sockets[0][0]);
        equip.sockets[0][0] = (short)stoneIdx;
        final int[] range = MainCanvas.itemInfo.getIntArray("stone" + (stoneIdx - 1) + ".eff0");
        final int delta = range[1] - range[0];
        // Value scales linearly with quality and reaches range[1] at quality 50. E.g. range {10,
        // 60} at quality 25 gives 10 + 50*25/50 = 35.
        equip.sockets[0][1] = (short)(range[0] + delta * equip.quality / 50);
        equip.sockets[0][2] = stoneGrade(equip.sockets[0][1], range);
        return equip;
    }
    
    /**
     * Takes tier and quality directly, without the level conversion.
     */
    public Item(final byte inkind, final int level, final int quality, final boolean maxQuality) {
        this.initialize(inkind, level, quality, maxQuality, false);
    }
    
    /**
     * Sets kind, tier and quality, allocates fresh arrays, then fills per-kind data and finally
     * the price. Kinds up to 6 are clamped to tier 5 and quality 25; kind 8 gets only a price, and
     * kinds 9 to 11 a count of 1.
     */
    public void initialize(final byte inkind, int level, int quality, final boolean maxQuality, final boolean better) {
        this.kind = inkind;
        if (inkind <= 6) {
            if (level > 5) {
                level = 5;
            }
            if (quality > 25) {
                quality = 25;
            }
        }
        this.quality = (byte)quality;
        this.level = (byte)level;
        this.effects = new short[3][2];
        this.sockets = new short[3][3];
        if (inkind <= 4) {
            this.initEffects(quality, maxQuality, better);
        }
        else if (inkind == 5 || inkind == 6) {
            this.count = 1;
            // Key is built from the 1-based level, e.g. level 1 of kind 6 reads "mp0.eff0".
            this.effectValue = MainCanvas.itemInfo.getInt(Item.typeNames[inkind] + (level - 1) + ".eff0");
        }
        else if (inkind == 7) {
            this.initStone(level, quality);
        }
        else if (inkind >= 9) {
            this.count = 1;
        }
        // Runs last because the equipment price depends on the effect grades just rolled.
        this.recalcPrice(better);
    }
    
    /**
     * Kinds 5 and 6 stack to at most 10; every other kind takes nCount cast straight to byte. The
     * price is then recalculated for the new count.
     */
    public void setCount(final int nCount) {
        switch (this.kind) {
            case 5:
            case 6: {
                if (nCount > 10) {
                    count = 10;
                }
                else {
                    count = (byte)nCount;
                }
               
                break;
            }
            default: {
                this.count = (byte)nCount;
                break;
            }
        }
        this.recalcPrice(false);
    }
    
    /**
     * Quest items return questName as it is. Equipment whose main gem has a nonzero value gets
     * that stone's "extra" entry as a prefix, and stackable kinds get "*" plus the count appended.
     */
    public String getName() {
        if (this.kind == 11) {
            return this.questName;
        }
        final StringBuffer buf = new StringBuffer();
        if (this.kind <= 4 && this.sockets != null) {
            if (this.sockets[0][1] != 0) {
                buf.append(MainCanvas.itemInfo.getStringArray("extra")[this.sockets[0][0] - 1]);
            }
        }
        buf.append(MainCanvas.itemInfo.getString(Item.typeNames[this.kind] + (this.level - 1) + ".name"));
        switch (this.kind) {
            case 5:
            case 6:
            case 9:
            case 10:
            case 11: {
                buf.append("*");
                buf.append(this.count);
                break;
            }
            default: {
                break;
            }
        }
        return buf.toString();
    }
    
    /**
     * Stones keep index, value and grade in row 1, as detachStone does, so save and the detail
     * drawItem read only that row.
     */
    private void initStone(final int level, final int quality) {
        this.count = 0;
        this.effects = new short[3][2];
        this.sockets = new short[3][3];
        this.sockets[1][0] = (short)level;
        // Stone level is 1-based, so level 3 reads "stone2.eff0".
        final int[] range = MainCanvas.itemInfo.getIntArray("stone" + (level - 1) + ".eff0");
        final int delta = range[1] - range[0];
        this.sockets[1][1] = (short)(range[0] + delta * quality / 50);
        this.sockets[1][2] = stoneGrade(this.sockets[1][1], range);
    }
    
    /**
     * Builds an item only from the stream; kind 11 and any kind outside 0 to 7, 9 and 10 leave
     * effects and sockets null, because readFrom allocates them only for those kinds.
     */
    public Item(final DataInputStream in) throws IOException {
        this.readFrom(in);
    }
    
    /**
     * Equipment: the base is quality*10, then each effect grade adds grade tenths of the running
     * price, so increases compound. E.g. quality 20 with grades 2, 1, 0 goes 200, 240, 264, 264.
     * Kinds 5 and 6 cost quality*2 per unit, 9 and 10 a flat 400 per unit, and the rest quality*2.
     */
    public void recalcPrice(final boolean better) {
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                this.price = this.quality * 10;
                for (int i = 0; i < this.effects.length; ++i) {
                    final Item item = this;
                    item.price += this.price * this.effects[i][1] / 10;
                }
                break;
            }
            case 5:
            case 6: {
                this.price = this.quality * 2 * this.count;
                break;
            }
            case 9:
            case 10: {
                this.price = 400 * this.count;
                break;
            }
            default: {
                this.price = this.quality * 2;
                break;
            }
        }
        // better doubles the price, then picks a random value between 80% and 120% of it, e.g. 264
        // becomes 528 and then a value from 422 to 633.
        if (better) {
            this.price *= 2;
            this.price = MainCanvas.randomInt(this.price * 80 / 100, this.price * 120 / 100);
        }
    }
    
    /**
     * Rolls this kind's effects at this tier; a config array of length 1 means that effect row
     * stays empty, and row 2 is never filled here. An optional main gem and the hole layout are
     * rolled after that; maxQuality items never get a main gem.
     */
    private void initEffects(final int quality, final boolean maxQuality, final boolean better) {
        this.count = 0;
        this.effects = new short[3][2];
        this.sockets = new short[3][3];
        short[] eff = MainCanvas.itemInfo.getShortArray(Item.typeNames[this.kind] + (this.level - 1) + ".eff0");
        if (eff.length > 1) {
            this.effects[0][0] = rollEffect(eff, maxQuality, better);
            // The grade depends on both the value and this.level, so level must already be set, as
            // initialize does before calling this.
            this.effects[0][1] = effectGrade(this.effects[0][0], eff);
        }
        else {
            this.effects[0][1] = (this.effects[0][0] = 0);
        }
        eff = MainCanvas.itemInfo.getShortArray(Item.typeNames[this.kind] + (this.level - 1) + ".eff1");
        if (eff.length == 1) {
            this.effects[1][1] = (this.effects[1][0] = 0);
        }
        else {
            this.effects[1][0] = rollEffect(eff, maxQuality, better);
            this.effects[1][1] = effectGrade(this.effects[1][0], eff);
        }
        // Main-gem chance in percent: 50 for better items, otherwise the configured extraRate.
        int gemChance = 0;
        if (better) {
            gemChance = 50;
        }
        else {
            gemChance = MainCanvas.itemInfo.getInt("extraRate");
        }
        if (!maxQuality && MainCanvas.randomInt(0, 99) < gemChance) {
            final int stoneIdx = MainCanvas.randomInt(1, 10);
            this.sockets[0][0] = (short)stoneIdx;
            final int[] range = MainCanvas.itemInfo.getIntArray("stone" + (stoneIdx - 1) + ".eff0");
            final int delta = range[1] - range[0];
            this.sockets[0][1] = (short)(range[0] + delta * quality / 50);
            this.sockets[0][2] = stoneGrade(this.sockets[0][1], range);
        }
        // One roll from 0 to 99 sets the holes: below holeRate/2 both stay open (0), below
        // holeRate only row 1 is open, otherwise both are closed. E.g. holeRate 80 gives two holes
        // for 0 to 39, one for 40 to 79 and none for 80 to 99.
        final int holeRate = better ? 80 : MainCanvas.itemInfo.getInt("holeRate");
        int roll = MainCanvas.randomInt(0, 99);
        if (roll < holeRate / 2) {
            return;
        }
        if (roll < holeRate) {
            this.sockets[2][0] = -1;
        }
        else {
            final short[] array = this.sockets[1];
            final short[] array2 = this.sockets[2];
            final short n = -1;
            array2[0] = n;
            array[0] = n;
        }
    }
    
    /**
     * Equipment uses the colorQuality entry for its highest effect grade, or entry 0 when
     * likeUnknownColor hides it; stones use their row 1 grade, and other kinds entry 0. Inactive
     * items get a fixed value, and canBeWhite swaps the base entry for 16777215.
     */
    public int getColor(final boolean likeUnknownColor, final boolean active, final boolean canBeWhite) {
        int color = 0;
        if (this.kind <= 4) {
            short quality = 0;
            for (int i = 0; i < this.effects.length; ++i) {
                if (this.effects[i][1] > quality) {
                    quality = this.effects[i][1];
                }
            }
            // Depends on every grade staying within 0 to 5, the length of colorQuality.
            color = Item.colorQuality[quality];
            if (likeUnknownColor) {
                color = Item.colorQuality[0];
            }
        }
        else if (this.kind == 7) {
            color = Item.colorQuality[this.sockets[1][2]];
        }
        else {
            color = Item.colorQuality[0];
        }
        if (!active) {
            color = 9610428;
        }
        if (canBeWhite && (color == 3558183 || color == Item.colorQuality[0])) {
            color = 16777215;
        }
        return color;
    }
    
    /**
     * Returns -1 for an empty slot; otherwise the grade getColor would pick, forced to 0 when
     * hidden or inactive. Kinds other than equipment and stones give 0.
     */
    public int getDisplayGrade(final boolean likeUnknownColor, final boolean active) {
        if (this.quality <= 0) {
            return -1;
        }
        short value = 0;
        if (this.kind <= 4) {
            for (int i = 0; i < this.effects.length; ++i) {
                if (this.effects[i][1] > value) {
                    value = this.effects[i][1];
                }
            }
            if (likeUnknownColor) {
                value = 0;
            }
        }
        else if (this.kind == 7) {
            value = this.sockets[1][2];
        }
        if (!active) {
            value = 0;
        }
        return value;
    }
    
    /**
     * Draws one list row with the grade shown.
     */
    public void drawItem(final Graphics g, int x, final int y, final int maxWidth, final int xyFlag, final boolean active, final int showPrice, final boolean equiping) {
        this.drawItem(g, x, y, maxWidth, xyFlag, active, showPrice, equiping, false);
    }
    
    /**
     * Draws a list row left to right: the 11-pixel icon, an optional prefix, the name in its grade
     * color, hole markers, the equipped marker, and then the price measured maxWidth from the row
     * start. Empty slots (quality 0) draw nothing.
     */
    public void drawItem(final Graphics g, int x, final int y, final int maxWidth, final int xyFlag, final boolean active, final int showPrice, final boolean equiping, final boolean likeUnknownColor) {
        if (this.quality == 0) {
            return;
        }
        StringBuffer itemSb = null;
        boolean isExtra = false;
        String extraName = "";
        // Hidden equipment and stones get a fixed prefix instead of the main-gem name, and the
        // stone case below also replaces the name.
        if (likeUnknownColor && (this.kind <= 4 || this.kind == 7)) {
            isExtra = true;
            extraName = "\u672a\u77e5\u7684";
        }
        else if (this.kind <= 4) {
            if (this.sockets != null) {
                if (this.sockets[0][1] != 0) {
                    if (this.sockets[0][0] > 0) {
                        isExtra = true;
                        extraName = MainCanvas.itemInfo.getStringArray("extra")[this.sockets[0][0] - 1];
                    }
                }
            }
        }
        if (this.kind == 11) {
            itemSb = new StringBuffer(this.questName);
        }
        else {
            itemSb = new StringBuffer(MainCanvas.itemInfo.getString(Item.typeNames[this.kind] + (this.level - 1) + ".name"));
        }
        switch (this.kind) {
            case 5:
            case 6:
            case 9:
            case 10:
            case 11: {
                itemSb.append("*");
                itemSb.append(this.count);
                break;
            }
            case 7: {
                if (likeUnknownColor) {
                    itemSb = new StringBuffer("\u5b9d\u77f3");
                    break;
                }
                break;
            }
        }
        // Row width estimate: 12 for the icon and gap, the prefix and name widths, then 6 and 8
        // for hole markers and spacing; it is used only to center on x.
        final int width = 12 + MainCanvas.font.stringWidth(extraName) + MainCanvas.font.stringWidth(itemSb.toString()) + 6 + 8;
        final BitFlags flags = new BitFlags(xyFlag);
        // Bit 0 of xyFlag centers the row on x.
        if (flags.isBitSet(0)) {
            x -= width / 2;
        }
        // Row start after centering, kept for the price column because x advances as each part is
        // drawn.
        final int rowStartX = x;
        if (Item.smallIconSheet == null) {
            Item.smallIconSheet = ImageCache.load("/itemIconS.png");
        }
        final int yIcon = y + Screen.lineHeight / 2 - 5;
        // The sheet is one column of 11-pixel icons: clipping to one cell and shifting the image
        // up by row*11 shows row kind for equipment, row 6 (66 pixels) for stones and row 5 for
        // everything else.
        g.setClip(x, yIcon, 11, 11);
        if (this.kind <= 4) {
            g.drawImage(Item.smallIconSheet.image, x, yIcon - this.kind * 11, 0);
        }
        else if (this.kind == 7) {
            g.drawImage(Item.smallIconSheet.image, x, yIcon - 66, 0);
        }
        else {
            g.drawImage(Item.smallIconSheet.image, x, yIcon - 11 * 5, 0);
        }
        x += 12;
        if (isExtra) {
            int color = Item.colorQuality[5];
            if (!active) {
                color = 9610428;
            }
            MainCanvas.drawText(g, extraName, 99, 0, x, y, 0, color, false, 0);
            x += MainCanvas.font.stringWidth(extraName);
        }
        MainCanvas.drawText(g, itemSb.toString(), 99, 0, x, y, 0, this.getColor(likeUnknownColor, active, false), false, 0);
        if (!likeUnknownColor) {
            x += MainCanvas.font.stringWidth(itemSb.toString()) + 1;
            if (this.sockets != null) {
                if (this.kind <= 4) {
                    for (int i = 1; i < this.sockets.length; ++i) {
                        if (this.sockets[i][0] > -1) {
                            int extraX = 0;
                            if (this.sockets[i][0] > 0) {
                                extraX = -4;
                            }
                            if (Item.holeSmallIcon == null) {
                                Item.holeSmallIcon = ImageCache.load("holeSmall.png");
                            }
                            // Markers stack 5 pixels apart; a filled hole shifts the image 4
                            // pixels left so the second 4-pixel cell of holeSmall.png shows.
                            g.setClip(x, y + 1 + (i - 1) * 5, 4, 4);
                            g.drawImage(Item.holeSmallIcon.image, x + extraX, y + 1 + (i - 1) * 5, 0);
                        }
                    }
                }
            }
            x += 5;
        }
        if (equiping) {
            if (Item.equipIcon == null) {
                Item.equipIcon = ImageCache.load("/equipingIcon.png");
            }
            // Resets the clip, which still covers the last icon or marker cell.
            g.setClip(0, 0, Screen.width, Screen.height);
            // Anchor 6 is VCENTER|LEFT in MIDP Graphics, so the marker sits centered on the text
            // line.
            g.drawImage(Item.equipIcon.image, x, y + Screen.lineHeight / 2, 6);
        }
        this.drawPrice(g, rowStartX + maxWidth, y, showPrice);
    }
    
    /**
     * Mode 0 or less draws nothing; mode 1 shows the full price and switches color when MainCanvas.funds
     * cannot cover it; any other positive mode shows half the price. The text ends 12 pixels left
     * of rightX, and the coin is anchored VCENTER|RIGHT (10) at rightX.
     */
    public void drawPrice(final Graphics g, final int rightX, final int y, final int mode) {
        if (mode > 0) {
            int color = 29952;
            String drawPrice = "";
            if (mode == 1) {
                if (MainCanvas.funds < this.price) {
                    color = 12582912;
                }
                drawPrice = new StringBuffer().append(this.price).toString();
            }
            else {
                drawPrice = new StringBuffer().append(this.price / 2).toString();
            }
            MainCanvas.drawText(g, drawPrice, 99, 24, rightX - 12, y, 0, color, false, 0);
            g.setClip(0, 0, Screen.width, Screen.height);
            g.drawImage(MainCanvas.coinSilverImage.image, rightX, y + Screen.lineHeight / 2, 10);
        }
    }
    
    /**
     * Draws the 21x21 item icon at (left+1, top+1), with the main-gem background under it and the
     * stack count over it. The icon arrays are allocated on the first call, and drawSockets relies
     * on that for stoneIcons.
     */
    public void drawIcon(final Graphics g, final int left, final int top) {
        if (this.quality <= 0) {
            return;
        }
        if (Item.statusIcons == null) {
            Item.statusIcons = new ImageCache[60];
        }
        if (Item.stoneIcons == null) {
            Item.stoneIcons = new ImageCache[10];
        }
        if (Item.questIcons == null) {
            Item.questIcons = new ImageCache[1];
        }
        if (Item.talentIcons == null) {
            Item.talentIcons = new ImageCache[10];
        }
        if (Item.talentAnim == null) {
            Item.talentAnim = new Animation("/talentBack.ani");
        }
        // Equipment icon index is kind*5 + tier - 1, e.g. kind 2 at tier 3 gives 12; 60 entries
        // cover kind 11 at tier 5. Stones use level - 1 instead.
        int icoff = this.kind * 5 + this.level - 1;
        if (this.kind == 7) {
            icoff = this.level - 1;
            if (Item.stoneIcons[icoff] == null) {
                Item.stoneIcons[icoff] = ImageCache.load("/stone" + icoff + ".png");
            }
        }
        else if (this.kind == 11) {
            if (Item.questIcons[0] == null) {
                Item.questIcons[0] = ImageCache.load("/questItem.png");
            }
        }
        else if (Item.statusIcons[icoff] == null) {
            Item.statusIcons[icoff] = ImageCache.load("/statusIconEquip" + icoff + ".png");
        }
              
        // Drawn before the item icon so the icon covers it, and only when the main gem has a
        // positive value.
        if (this.sockets != null 
                && this.kind != 11
                && this.sockets[0][1] > 0) {
            // draw main gem
            final int idx = this.sockets[0][0] - 1;
            if (Item.talentIcons[idx] == null) {
                Item.talentIcons[idx] = ImageCache.load("talentBack" + idx + ".png");
            }
            if (Item.talentIcons[idx].image != null) {
                Item.talentAnim.setPosition(left + 1, top + 1);
                Item.talentAnim.drawFrames(g, talentIcons[idx].image, 0);
            }
            
        }
        
        // Limits the item icon to its 21x21 cell.
        g.setClip(left + 1, top + 1, 21, 21);
        
        if (this.kind == 7) {
            if (Item.stoneIcons[icoff].image != null) {
                g.drawImage(Item.stoneIcons[icoff].image, left + 1, top + 1, 0);
            }
        }
        else if (this.kind == 11) {
            if (Item.questIcons[0].image != null) {
                g.drawImage(Item.questIcons[0].image, left + 1, top + 1, 0);
            }
        }
        else if (Item.statusIcons[icoff].image != null) {
            g.drawImage(Item.statusIcons[icoff].image, left + 1, top + 1, 0);
        }
              
        // draw items count
        if (this.count > 1) {
            if (Item.skillLevelIcon == null) {
                Item.skillLevelIcon = ImageCache.load("/numSkillLevel.png");
            }
            // Digits from numSkillLevel.png are placed near the cell's lower right.
            MainCanvas.drawImageNumber(g, Item.skillLevelIcon.image, true, this.count, 24, left + 19, top + 16, 1, 2, 0, false, null);
        }
        
    }
    
    /**
     * Draws the icon, then for equipment a 13-pixel hole strip 24 pixels below top. holeW reveals
     * 0, 10 or 23 pixels of hole.png; because openHole and initEffects open row 1 first, a closed
     * row 1 is treated as no holes.
     */
    public void drawSockets(final Graphics g, final int left, final int top, final boolean showCursor, final int slotIdx) {
        this.drawIcon(g, left, top);
        if (this.kind <= 4 && this.sockets != null) {
            int holeW;
            if (this.sockets[1][0] == -1) {
                holeW = 0;
            }
            else if (this.sockets[2][0] == -1) {
                holeW = 10;
            }
            else {
                holeW = 23;
            }
            if (Item.holeIcon == null) {
                Item.holeIcon = ImageCache.load("hole.png");
            }
            g.setClip(left + 1, top + 24, holeW, 13);
            g.drawImage(Item.holeIcon.image, left + 1, top + 24, 0);
            for (int i = 1; i < this.sockets.length; ++i) {
                if (this.sockets[i][0] > 0) {
                    // Each hole is 11 pixels from the last; the stone is drawn with anchor 3
                    // (HCENTER|VCENTER) inside an 8x9 clip.
                    g.setClip(left + 2 + (i - 1) * 11, top + 25, 8, 9);
                    final int stonekind = this.sockets[i][0] - 1;
                    // stoneIcons is allocated by the drawIcon call above, so this lookup depends
                    // on that order.
                    if (Item.stoneIcons[stonekind] == null) {
                        Item.stoneIcons[stonekind] = ImageCache.load("/stone" + stonekind + ".png");
                    }
                    g.drawImage(Item.stoneIcons[stonekind].image, left + 2 + (i - 1) * 11 + 4, top + 25 + 5, 3);
                }
            }
            if (showCursor) {
                // slotIdx 0 or 1 frames the first or second hole, in the same 11-pixel steps.
                MainCanvas.drawButtonFrame(g, left + 1 + slotIdx * 11, top + 24, 10, 11, 1, 1, true, false, null);
            }
        }
    }
    
    /**
     * Detail panel centered in the given box: the icon with holes, a divider, the effect lines, a
     * second divider and the socket column. Stones show one socket line, and other kinds show a
     * single text block.
     */
    public void drawItem(final Graphics g, final int left, final int top, final int width, final int height, final boolean showCursor, final int cursorY) {
        if (this.quality == 0) {
            return;
        }
        // icon column, two text columns and their separators
        final int contentWidth = 23 + Screen.charWidth * 6 + 6;
        int contentHeight = Screen.lineHeight * 3;
        // 37 is the 24-pixel icon plus the 13-pixel hole strip that drawSockets draws.
        if (contentHeight < 37) {
            contentHeight = 37;
        }
        // Splits the spare width into six equal gaps between the columns.
        final int gap = (width - contentWidth) / 6;
        final int iconX = left + gap;
        final int y = top + (height - contentHeight) / 2;
        this.drawSockets(g, iconX, y, showCursor, cursorY);
        final int lineX = iconX + (24 + gap);
        MainCanvas.drawHighlightLine(g, lineX, y, lineX, y + contentHeight - 1);
        final int textX = lineX + (2 + gap);
        String info = null;
        if (this.kind <= 4) {
            final String[] txt = new String[3];
            // Kind 2 reads a per-tier label and shows effect 0 only; other equipment uses per-kind
            // labels for both effects.
            if (this.kind == 2) {
                txt[0] = new StringBuffer().append(MainCanvas.itemInfo.getString(Item.typeNames[2] + (this.level - 1) + ".eff0" + "Name")).append(this.effects[0][0]).toString();
            }
            else {
                txt[0] = new StringBuffer().append(MainCanvas.itemInfo.getString(Item.typeNames[this.kind] + ".eff0" + "Name")).append(this.effects[0][0]).toString();
                txt[1] = new StringBuffer().append(MainCanvas.itemInfo.getString(Item.typeNames[this.kind] + ".eff1" + "Name")).append(this.effects[1][0]).toString();
            }
            int yOff = 0;
            for (int i = 0; i < txt.length; ++i) {
                if (txt[i] != null) {
                    // A null label appended by StringBuffer reads "null", so such lines are
                    // skipped; yOff advances only for drawn lines, while the color still comes
                    // from row i.
                    if (!txt[i].startsWith("null")) {
                        MainCanvas.drawText(g, txt[i], 99, 0, textX, y + yOff, 0, Item.colorQuality[this.effects[i][1]], false, 0);
                        yOff += Screen.lineHeight;
                    }
                }
            }
            final int socketLineX = textX + (Screen.charWidth * 3 + gap);
            MainCanvas.drawHighlightLine(g, socketLineX, y, socketLineX, y + contentHeight - 1);
            final int socketX = socketLineX + (2 + gap);
            if (this.sockets != null) {
                final String[] socketTxt = new String[3];
                if (showCursor) {
                    // The frame starts one line down, so cursorY 0 frames row 1, the first hole,
                    // and 1 frames row 2.
                    MainCanvas.drawButtonFrame(g, socketX + 1, y + Screen.lineHeight - 1 + cursorY * Screen.lineHeight, Screen.charWidth * 3 - 1, Screen.lineHeight, 1, 1, false, true, null);
                }
                // Row j is drawn on line j, the main gem first and then the two holes; rows whose
                // value is 0 or less are skipped.
                for (int j = 0; j < this.sockets.length; ++j) {
                    if (this.sockets[j][1] > 0) {
                        socketTxt[j] = new StringBuffer().append(MainCanvas.itemInfo.getStringArray("extraName")[this.sockets[j][0] - 1]).append(this.sockets[j][1]).toString();
                        MainCanvas.drawText(g, socketTxt[j], 99, 0, socketX + 2, y + j * Screen.lineHeight, 0, Item.colorQuality[this.sockets[j][2]], false, 0);
                    }
                }
            }
        }
        else if (this.kind == 7) {
            if (this.sockets != null) {
                if (this.sockets[1][1] > 0) {
                    MainCanvas.drawText(g, new StringBuffer().append(MainCanvas.itemInfo.getStringArray("extraName")[this.sockets[1][0] - 1]).append(this.sockets[1][1]).toString(), 99, 0, textX, y, 0, Item.colorQuality[this.sockets[1][2]], false, 0);
                }
            }
        }
        else if (this.kind == 8) {
            info = MainCanvas.itemInfo.getString(Item.typeNames[this.kind] + ".info");
            MainCanvas.drawTextSimple(g, info, 7, 0, textX, y, 0, Item.colorQuality[0], false, 0);
        }
        else if (this.kind == 11) {
            info = this.questDesc;
            MainCanvas.drawTextSimple(g, info, 7, 0, textX, y, 0, Item.colorQuality[0], false, 0);
        }
        else {
            // Fills the info text by replacing eff0 with the value under the per-level key, e.g.
            // prefix "hp2" reads "hp2.eff0".
            info = MainCanvas.itemInfo.getString(Item.typeNames[this.kind] + ".info");
            final StringBuffer buf = new StringBuffer(Item.typeNames[this.kind]).append(this.level - 1);
            info = replaceTag(buf.toString(), info, "eff0");
            MainCanvas.drawTextSimple(g, info, 7, 0, textX, y, 0, Item.colorQuality[0], false, 0);
        }
    }
    
    /**
     * Replaces only the first occurrence of tag in info with MainCanvas.itemInfo.getInt(prefix + "." +
     * tag); info without the tag is returned as it is. E.g. "Heals eff0" with value 80 gives
     * "Heals 80".
     */
    public static String replaceTag(final String prefix, final String info, final String tag) {
        final int tagIdx = info.indexOf(tag);
        if (tagIdx != -1) {
            final String ret = info.substring(0, tagIdx);
            final int val = MainCanvas.itemInfo.getInt(prefix + "." + tag);
            return ret + val + info.substring(tagIdx + tag.length(), info.length());
        }
        return info;
    }
    
    /**
     * Turns a rolled value into a grade, with cut points set as percentages of the range by tier:
     * tier 1 tops out at grade 1, tiers 2 and 3 at 2, tier 4 at 3, and tier 5 or any other at 4.
     * E.g. tier 3, range {0, 100}, value 60 is above 50 but at most 85, so grade 1.
     */
    private short effectGrade(final short value, final short[] range) {
        final int delta = range[1] - range[0];
        switch (this.level) {
            case 4: {
                if (value <= range[0] + delta * 20 / 100) {
                    return 0;
                }
                if (value <= range[0] + delta * 70 / 100) {
                    return 1;
                }
                if (value <= range[0] + delta * 95 / 100) {
                    return 2;
                }
                return 3;
            }
            case 3: {
                if (value <= range[0] + delta * 50 / 100) {
                    return 0;
                }
                if (value <= range[0] + delta * 85 / 100) {
                    return 1;
                }
                return 2;
            }
            case 2: {
                if (value <= range[0] + delta * 70 / 100) {
                    return 0;
                }
                if (value <= range[0] + delta * 90 / 100) {
                    return 1;
                }
                return 2;
            }
            case 1: {
                if (value <= range[0] + delta * 80 / 100) {
                    return 0;
                }
                return 1;
            }
            default: {
                if (value <= range[0] + delta * 10 / 100) {
                    return 0;
                }
                if (value <= range[0] + delta * 50 / 100) {
                    return 1;
                }
                if (value <= range[0] + delta * 80 / 100) {
                    return 2;
                }
                if (value <= range[0] + delta * 95 / 100) {
                    return 3;
                }
                return 4;
            }
        }
    }
    
    /**
     * Stone grade from fixed cut points at 30, 55, 75 and 90 percent of the range. E.g. range {10,
     * 60}, value 35 is above 25 but at most 37, so grade 1.
     */
    private static short stoneGrade(final short value, final int[] range) {
        final int delta = range[1] - range[0];
        if (value <= range[0] + delta * 30 / 100) {
            return 0;
        }
        if (value <= range[0] + delta * 55 / 100) {
            return 1;
        }
        if (value <= range[0] + delta * 75 / 100) {
            return 2;
        }
        if (value <= range[0] + delta * 90 / 100) {
            return 3;
        }
        return 4;
    }
    
    /**
     * quality % 5 + 1 gives 1 to 5 for non-negative quality, e.g. 12 gives 3. maxQuality returns a
     * fixed value stepping in tenths of the range. Otherwise one roll shifts that band by -2 to
     * +2, kept within 1 to 5, and a value is drawn from that fifth of the range.
     */
    private short rollEffect(final short[] range, final boolean maxQuality, final boolean better) {
        final int qualityLevel = this.quality % 5 + 1;
        if (maxQuality) {
            final int delta = (range[1] - range[0]) / 10;
            return (short)(range[0] + (qualityLevel - 1) * delta);
        }
        int levelDown = 10;
        int levelUp = 30;
        int levelPlus = 70;
        int levelMax = 90;
        // Lower cut points favor higher bands: the chance of +1 or +2 rises from 30% to 50%.
        if (better) {
            levelDown = 5;
            levelUp = 20;
            levelPlus = 50;
            levelMax = 80;
        }
        int levelStart = 1;
        final int roll = MainCanvas.randomInt(0, 99);
        if (roll < levelDown) {
            levelStart = qualityLevel - 2;
            if (levelStart < 1) {
                levelStart = 1;
            }
        }
        else if (roll >= levelDown && roll < levelUp) {
            levelStart = qualityLevel - 1;
            if (levelStart < 1) {
                levelStart = 1;
            }
        }
        else if (roll >= levelUp && roll < levelPlus) {
            levelStart = qualityLevel;
        }
        else if (roll >= levelPlus && roll < levelMax) {
            levelStart = qualityLevel + 1;
            if (levelStart > 5) {
                levelStart = 5;
            }
        }
        else {
            levelStart = qualityLevel + 2;
            if (levelStart > 5) {
                levelStart = 5;
            }
        }
        // E.g. range {0, 100} with levelStart 3 gives delta 20 and start 40, so the value comes
        // from MainCanvas.randomInt(40, 60).
        final int delta = (range[1] - range[0]) / 5;
        final int start = range[0] + (levelStart - 1) * delta;
        return (short)MainCanvas.randomInt(start, start + delta);
    }
    
    /**
     * Writes kind and quality, then per kind: equipment writes 6 effect shorts and 9 socket
     * shorts; kinds 5, 6, 9 and 10 write count; stones write level and row 1; quest items write
     * level and count; others write level. Tier for most kinds and price are not stored, so
     * readFrom derives them.
     */
    public void save(final DataOutputStream out) throws IOException {
        out.writeByte(this.kind);
        out.writeByte(this.quality);
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                for (int i = 0; i < this.effects.length; ++i) {
                    for (int j = 0; j < this.effects[i].length; ++j) {
                        out.writeShort(this.effects[i][j]);
                    }
                }
                for (int i = 0; i < this.sockets.length; ++i) {
                    for (int j = 0; j < this.sockets[i].length; ++j) {
                        out.writeShort(this.sockets[i][j]);
                    }
                }
                break;
            }
            case 5:
            case 6:
            case 9:
            case 10: {
                out.writeByte(this.count);
                break;
            }
            case 7: {
                out.writeByte(this.level);
                for (int i = 0; i < this.sockets[1].length; ++i) {
                    out.writeShort(this.sockets[1][i]);
                }
                break;
            }
            case 11: {
                out.writeByte(this.level);
                out.writeByte(this.count);
                break;
            }
            default: {
                out.writeByte(this.level);
                break;
            }
        }
    }
    
    /**
     * Must read exactly what save wrote, in the same order. Equipment and kinds 5, 6, 9 and 10
     * rebuild level as (quality-1)/5+1, e.g. quality 12 gives 3, and quest items reload their name
     * and text from the resource.
     */
    public void readFrom(final DataInputStream in) throws IOException {
        this.kind = in.readByte();
        this.quality = in.readByte();
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                this.effects = new short[3][2];
                this.sockets = new short[3][3];
                for (int i = 0; i < this.effects.length; ++i) {
                    for (int j = 0; j < this.effects[i].length; ++j) {
                        this.effects[i][j] = in.readShort();
                    }
                }
                for (int i = 0; i < this.sockets.length; ++i) {
                    for (int j = 0; j < this.sockets[i].length; ++j) {
                        this.sockets[i][j] = in.readShort();
                    }
                }
                this.level = (byte)((this.quality - 1) / 5 + 1);
                break;
            }
            case 5:
            case 6: {
                this.level = (byte)((this.quality - 1) / 5 + 1);
                this.effects = new short[3][2];
                this.sockets = new short[3][3];
                this.count = in.readByte();
                // level must be set first because it forms the config key.
                this.effectValue = MainCanvas.itemInfo.getInt(Item.typeNames[this.kind] + (this.level - 1) + ".eff0");
                this.level = (byte)((this.quality - 1) / 5 + 1);
                break;
            }
            case 7: {
                this.effects = new short[3][2];
                this.sockets = new short[3][3];
                this.level = in.readByte();
                for (int i = 0; i < this.sockets[1].length; ++i) {
                    this.sockets[1][i] = in.readShort();
                }
                break;
            }
            case 9:
            case 10: {
                this.level = (byte)((this.quality - 1) / 5 + 1);
                this.effects = new short[3][2];
                this.sockets = new short[3][3];
                this.count = in.readByte();
                break;
            }
            case 11: {
                this.level = in.readByte();
                this.count = in.readByte();
                this.loadQuestInfo(this.level);
                break;
            }
            default: {
                this.level = in.readByte();
                break;
            }
        }
        // Price is rebuilt without the better markup, since it is not stored.
        this.recalcPrice(false);
    }
    
    /**
     * Collects items for a selection list: the first three equipment pieces of each party member,
     * then the non-empty inventory slots. Flag bits: 0 keeps only equipment from slots, 1 needs a
     * main gem, 2 needs fewer than 2 open holes, 3 needs a set stone, and 4 keeps only stones and
     * skips equipped items. Returns an array trimmed to the match count.
     */
    public static Item[] select(final BitFlags flag) {
        final Item[] arr = new Item[99];
        byte count = 0;
        boolean pass = true;
        if (!flag.isBitSet(4)) {
            for (int i = 0; i < MainCanvas.players.length; ++i) {
                if (MainCanvas.players[i].active) {
                    for (int j = 0; j < 3; ++j) {
                        pass = true;
                        if (pass && flag.isBitSet(1) && MainCanvas.players[i].effects[j].getMainGem() <= 0) {
                            pass = false;
                        }
                        if (pass && flag.isBitSet(2) && MainCanvas.players[i].effects[j].countOpenHoles() >= 2) {
                            pass = false;
                        }
                        if (pass && flag.isBitSet(3) && !MainCanvas.players[i].effects[j].hasSocketedStone()) {
                            pass = false;
                        }
                        if (pass) {
                            arr[count] = MainCanvas.players[i].effects[j];
                            ++count;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < MainCanvas.slots.length; ++i) {
            if (MainCanvas.slots[i] != null) {
                if (MainCanvas.slots[i].quality > 0) {
                    pass = true;
                    if (pass && flag.isBitSet(0) && MainCanvas.slots[i].kind > 4) {
                        pass = false;
                    }
                    if (pass && flag.isBitSet(4) && MainCanvas.slots[i].kind != 7) {
                        pass = false;
                    }
                    if (pass && flag.isBitSet(1) && MainCanvas.slots[i].getMainGem() <= 0) {
                        pass = false;
                    }
                    if (pass && flag.isBitSet(2) && (MainCanvas.slots[i].kind > 4 || MainCanvas.slots[i].countOpenHoles() >= 2)) {
                        pass = false;
                    }
                    if (pass && flag.isBitSet(3)) {
                        // Non-equipment is rejected for bit 3 before hasSocketedStone reads its
                        // sockets.
                        if (MainCanvas.slots[i].kind > 4) {
                            pass = false;
                        }
                        else if (!MainCanvas.slots[i].hasSocketedStone()) {
                            pass = false;
                        }
                    }
                    if (pass) {
                        arr[count] = MainCanvas.slots[i];
                        ++count;
                    }
                }
            }
        }
        final Item[] ret = new Item[count];
        System.arraycopy(arr, 0, ret, 0, count);
        return ret;
    }
    
    /**
     * Quest name, "*" and count, whatever the kind.
     */
    public String toString() {
        return new StringBuffer().append(this.questName).append("*").append(this.count).toString();
    }
    
    static {
        // Indices match kind values 0 to 11.
        typeNames = new String[] { "sword", "fist", "accessory", "hulu", "cloth", "hp", "mp", "stone",
                "home", "plReseter", "eqReseter", "quest" };
        // Entry 0 is the base value, used for grade 0 and for kinds without grades.
        colorQuality = new int[] 
        { 
            3558183, 40994, 1711795, 11671744, 12219904, 14293787 
        };
    }
}
