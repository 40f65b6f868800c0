/*
 * Handles the shared behaviour of the player-controlled units on the dungeon map and in battle, on
 * top of Actor. On the map, placeAt puts a unit on a tile. updateOnMap then runs each frame to
 * regenerate mp, set facing and move in 16-pixel tile steps. The leader's recentTiles trail gives
 * following units a target two tiles behind. In battle, initBattle builds the battle animation and
 * slot, update and paint drive it, and paintStatus and paintHead draw the status panel. Stats are
 * rebuilt by computeStats, refreshStats, recalcStats and applyPassiveBonuses in that order, and
 * save and load use the same field sequence.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Base class for the player-controlled units
public abstract class PlayerUnit extends Actor {

    /**
     * An inactive unit is not drawn on the map, not updated in battle and gets no starting battle
     * action.
     */
    public boolean active = true;

    public Animation tactic;
    public ImageCache tacticImage;

    /**
     * Positions are tile centres, tile * 16 + 8. pixelX and pixelY hold the current position, and
     * targetX and targetY hold the centre the unit walks to.
     */
    public int pixelX, pixelY, targetX, targetY;
    public byte tileX, tileY;
    /**
     * Leader's latest tiles, newest first, created only for kind 0 in placeAt and filled by
     * recordPath.
     */
    public byte[][] recentTiles;
    /**
     * Values 1 to 4 are walking up, down, left and right, and 5 to 8 are the matching standing
     * poses, walking value + 4. The map animation plays action facing - 1.
     */
    public byte facing;
    public byte kind;
    /**
     * Indexed by kind to build file names; for example, kind 1 gives pandaBattle.ani.
     */
    public static final String[] typeNames = { "player", "panda", "nvying" };
    /**
     * Pixels of one tile step. It stays 0, so no unit moves, until moveTowardTarget first sets it.
     */
    private static int moveStep;

    // Points to spend: statPoints on base stats, talentPoints on skills
    public short statPoints;
    public byte talentPoints;

    // Battle visuals
    public ImageCache ridingImage;
    public Item[] effects;
    private byte lastDirection;
    /**
     * Indexed by the ids in prerequisite entries and compared with their required levels in
     * missingPrerequisites.
     */
    public byte[] itemUsage = new byte[20];
    public byte[] overlayParts;
    public byte[][] partRemaps;

    // Timing for mp regen
    private long startTime;
    private long turnMs;
    /**
     * Frames counted since the map animation last advanced; reset to 0 when it reaches
     * playerSpeed.
     */
    private byte frameSkip;
    /**
     * Status panel portraits, one per kind, shared by all units.
     */
    private static Animation[] battleAnims;
    public static BitFlags finishedQuests;
    /**
     * Quest log read by hasQuest and isQuestComplete, which need it non-null and skip null slots.
     */
    public static Quest[] units = null;
    /**
     * Frames between map animation advances. The pixel step is 16 / (playerSpeed * 2): 1 gives 8,
     * and values above 8 give 0.
     */
    public static byte playerSpeed = 1;
    public static boolean rideMode = false;

    private static final byte[][] LOST_VALLEY_POS = {
        {18, 39},
        {23, 1}
    };

    // Check if the quest log holds the quest
    public static boolean hasQuest(byte questId) {
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && questId == units[i].questId) {
                return true;
            }
        }

        return false;
    }

    // Same as hasQuest, but the entry must also be complete
    public static boolean isQuestComplete(byte questId) {
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && questId == units[i].questId && units[i].isComplete()) {
                return true;
            }
        }

        return false;
    }

    // Loads name, hit frames, eye data and size from the player config
    public PlayerUnit(byte kind, byte[] overlayParts, byte[][] partRemaps) {
        this.kind = kind;
        // The kind doubles as the slot number.
        slot = kind;

        // Load identity info
        name = MainCanvas.playerInfo.getString(new StringBuffer().append("player").append(kind).append(".name").toString());

        // Read only while still null, so values already present are kept.
        if (hitFrames == null) {
            hitFrames = MainCanvas.playerInfo.getIntArray(new StringBuffer().append("player").append(kind).append(".hitFrame").toString());
        }

        if (eye == null) {
            eye = MainCanvas.playerInfo.getIntArray(new StringBuffer().append("player").append(kind).append(".eye").toString());
        }

        effects = new Item[3];
        this.overlayParts = overlayParts;
        this.partRemaps = partRemaps;

        // Shadow size
        size = (byte)MainCanvas.playerInfo.getInt(new StringBuffer().append("player").append(kind).append(".size").toString());

        if (size < 0) {
            size = 0;
        }

    }

    public void updateRide() {
        MainCanvas.instance.checkpoint(new StringBuffer().append("player[").append(kind).append("].updateRide").toString());

        // placeAt calls this after creating the default map animation, so for kind 0 the walk or
        // ride animation replaces it.
        if (kind == 0) {
            if (rideMode) {
                tactic = new Animation("/playerRideTactic.ani");
            } else {
                tactic = new Animation("/playerTactic.ani");
            }
        }

        MainCanvas.instance.checkpoint(new StringBuffer().append("player[").append(kind).append("].updateRideDone").toString());
    }

    // Prerequisite (skill, level) pairs of the skill not met yet, or null when it can be learned
    public byte[][] missingPrerequisites(int skillId) {
        byte[][] entries = Skill.preSkills(kind, skillId);

        if (entries != null) {
            byte count = 0;
            byte[] picked = new byte[entries.length];

            // A first entry with a required level of 0 or less counts as no requirement and yields
            // null.
            if (entries[0][1] > 0) {
                for (byte i = 0; i < entries.length; i++) {
                    // For example, entries {{3,2},{5,1}} with itemUsage[3] = 1 and itemUsage[5] =
                    // 1 pick only index 0, giving {{3,2}}.
                    if (itemUsage[entries[i][0]] < entries[i][1]) {
                        picked[count] = i;
                        count++;
                    }
                }

                byte[][] result = new byte[count][2];

                for (byte i = 0; i < result.length; i++) {
                    result[i][0] = entries[picked[i]][0];
                    result[i][1] = entries[picked[i]][1];
                }

                // Null is returned both when nothing is missing and when there is no requirement.
                if (result.length == 0) {
                    return null;
                }

                return result;
            }

            return null;
        }

        return null;
    }

    // Sum the bonuses of all equipped items and rebuild the final stats
    public void recalcStats() {
        // One slot per derived stat, indexed by the stat type read from the item config. Each of
        // the three effects entries must be non-null.
        int[] bonus = new int[derivedStats.length];

        for (int i = 0; i < effects.length; i++) {
            for (int slot = 0; slot < 2; slot++) {
                int type;

                // Kind 2 items use per-level keys, typeNames[2] + (level - 1) + ".eff" + slot +
                // "Type", so level 3 reads the key with 2. Other kinds use one key per kind. A
                // type below 0 grants nothing.
                if (effects[i].kind == 2) {
                    type = MainCanvas.itemInfo.getInt(new StringBuffer().append(Item.typeNames[effects[i].kind]).append(effects[i].level - 1).append(".eff")
                            .append(slot).append("Type").toString());
                } else {
                    type = MainCanvas.itemInfo.getInt(new StringBuffer().append(Item.typeNames[effects[i].kind]).append(".eff").append(slot).append("Type")
                            .toString());
                }

                if (type > -1) {
                    bonus[type] += effects[i].effects[slot][0];
                }
            }

            for (int slot = 0; slot < 3; slot++) {
                // Socket entries are {stat + 1, amount}, with 0 meaning empty; for example, {3,
                // 10} adds 10 to bonus[2].
                if (effects[i].sockets[slot][0] > 0) {
                    bonus[effects[i].sockets[slot][0] - 1] += effects[i].sockets[slot][1];
                }
            }
        }

        // The subclass turns raw bonuses into applied values. Each stat is the derived value plus
        // the applied one, cut to short.
        int[] applied = applyModifiers(bonus);

        for (int i = 0; i < derivedStats.length; i++) {
            stats[i] = (short) (derivedStats[i] + applied[i]);
        }
    }

    public abstract int[] applyModifiers(int[] bonus);

    public abstract int applyPassiveBonuses();

    // Place the player at a tile + facing
    public void placeAt(byte x, byte y, byte faceDir) {
        tileX = x;
        tileY = y;
        // Tile to pixel centre; for example, tile 3 gives 56.
        pixelX = x * 16 + 8;
        pixelY = y * 16 + 8;
        targetX = pixelX;
        targetY = pixelY;
        facing = faceDir;

        if (kind == 0) {
            // Entries 1 and 2 start at -1, so a follower, which reads entry 2, waits until the
            // leader has moved twice. Entries 3 to 9 start at 0.
            recentTiles = new byte[10][2];
            recentTiles[0][0] = x;
            recentTiles[0][1] = y;
            recentTiles[1][0] = -1;
            recentTiles[1][1] = -1;
            recentTiles[2][0] = -1;
            recentTiles[2][1] = -1;
        }

        tactic = new Animation(typeNames[kind] + "Tactic.ani");

        // Screen position is the world pixel minus the camera.
        tactic.setPosition(pixelX - Camera.cameraX, pixelY - Camera.cameraY);

        updateRide();
    }

    // Release the map animation and its image
    public void releaseTactic() {
        if (tactic != null) {
            tactic = Animation.release(tactic);
        }

        if (tacticImage != null) {
            tacticImage = ImageCache.release(tacticImage);
        }
    }

    // Load battle sprites and move to the battle slot
    public void initBattle() {
        super.setType(getType());

        if (battleImage == null) {
            battleImage = ImageCache.load(new StringBuffer().append(typeNames[kind]).append("Battle0.png").toString());
        }

        // frameCount and bumpProgress are raised between loading steps, three times in all.
        MainCanvas.frameCount++;
        GameFlow.bumpProgress();
        // The weapon level becomes the animation's scaleFactor. Level n draws remapped parts from
        // column or row n - 1, and level 0 hides them.
        byte effectLevel = effects[0].level;
        MainCanvas.frameCount++;
        GameFlow.bumpProgress();
        Image riding;

        if (ridingImage != null) {
            riding = ridingImage.image;
        } else {
            riding = null;
        }

        battleAnim = new Animation(new StringBuffer().append(typeNames[kind]).append("Battle.ani").toString(), riding, overlayParts, partRemaps, effectLevel);
        posX = BattleScene.leftSlots[kind][0];
        posY = BattleScene.leftSlots[kind][1];
        homeX = BattleScene.leftSlots[kind][0];
        homeY = BattleScene.leftSlots[kind][1];

        // Without this start, animIndex stays -1 and the battle animation draws nothing.
        if (active) {
            battleAnim.setActionAt(0, posX, posY);
        }

        MainCanvas.frameCount++;
        GameFlow.bumpProgress();
    }

    // Free battle resources
    public void releaseResources() {
        super.releaseResources();

        if (ridingImage != null) {
            ridingImage = ImageCache.release(ridingImage);
        }

        // battleAnims is static, so this frees the portraits of every unit. paintStatus rebuilds
        // them on demand.
        if (battleAnims != null) {
            for (byte idx = 0; idx < battleAnims.length; idx++) {
                if (battleAnims[idx] != null) {
                    battleAnims[idx] = Animation.release(battleAnims[idx]);
                }
            }

            battleAnims = null;
        }

        pendingSkill = null;
    }

    public abstract byte getType();

    public abstract int initNewGame();

    public void computeStats() {
        // For example, baseStats[2] = 10 at level 3 gives 52.
        baseHp = (short)(baseStats[2] * 4 + level * 4);

        // Only attack types 0 and 1 recompute calcMp; other types keep the value it already holds.
        switch (attackType) {
            case 0:
            case 1:
                calcMp = (short)(baseStats[3] * 10);
                break;
        }

        // Maximums reset to base values, and the later rebuild steps add item bonuses on top.
        maxHp = baseHp;
        maxMp = calcMp;
    }

    public void save(DataOutputStream out) throws IOException {
        // This field order is the save format, and load must read it back in exactly this order.
        out.writeByte(attackType);
        out.writeByte(level);
        out.writeBoolean(active);
        out.writeInt(exp);
        out.writeShort(hp);
        out.writeShort(mp);

        for (int i = 0; i < baseStats.length; i++) {
            out.writeShort(baseStats[i]);
        }

        out.writeShort(statPoints);

        for (int i = 0; i < itemUsage.length; i++) {
            out.writeByte(itemUsage[i]);
        }

        out.writeByte(talentPoints);

        for (int i = 0; i < effects.length; i++) {
            effects[i].save(out);
        }

    }

    public void load(DataInputStream stream) throws IOException {
        attackType = stream.readByte();
        level = stream.readByte();
        active = stream.readBoolean();
        exp = stream.readInt();
        hp = stream.readShort();
        mp = stream.readShort();

        for (int i = 0; i < baseStats.length; i++) {
            baseStats[i] = stream.readShort();
        }

        statPoints = stream.readShort();

        for (int i = 0; i < itemUsage.length; i++) {
            itemUsage[i] = stream.readByte();
        }

        talentPoints = stream.readByte();

        // Items are read by the Item stream constructor in the order save wrote them.
        if (effects == null) {
            effects = new Item[3];
        }

        for (int i = 0; i < effects.length; i++) {
            effects[i] = new Item(stream);
        }

        // Derived values are rebuilt in the same order addExp uses.
        computeStats();
        refreshStats();
        recalcStats();
        applyPassiveBonuses();
    }

    // Delegates to the concrete unit class
    public void updateTactic() {
        // A Player2 takes the first branch. Any other unit is cast to Archer, so a unit of another
        // class throws ClassCastException.
        if (this instanceof Player2) {
            ((Player2) this).updateTactic();
        } else {
            ((Archer) this).updateTactic();
        }
    }

    // Draw the unit and its shadow on the map
    public void paintSelf(Graphics g) {
        if (active) {
            // Any exception in the drawing below is swallowed, so a unit that fails to draw is
            // skipped for that frame.
            try {
                // The shadow is drawn first so the sprite lands over it.
                MainCanvas.drawShadow(g, pixelX - Camera.cameraX, pixelY - Camera.cameraY + GameMap.offsetY, size);

                // The image and the animation are created on first draw.
                if (tacticImage == null) {
                    tacticImage = ImageCache.load("playerTactic0.png");
                }

                if (tactic == null) {
                    updateTactic();
                }

                tactic.drawAt(g, tacticImage.image, pixelX - Camera.cameraX, pixelY - Camera.cameraY + GameMap.offsetY);
            } catch (Exception _ex) {}
        }
    }

    public void reloadTacticImage() {
        if (tacticImage != null) {
            tacticImage = ImageCache.release(tacticImage);
        }

        tacticImage = ImageCache.load("playerTactic0.png");
    }

    public void paint(Graphics g) {
        int visible = 1;

        if (!active) {
            visible = 0;
        }

        // A Player2 is also hidden in battle states 13 and 16 while the current skill's
        // animFiles[3] parses to 2.
        if (this instanceof Player2 && (BattleScene.state == 13 || BattleScene.state == 16) && BattleScene.currentSkill != null && (Integer.parseInt(BattleScene.currentSkill.animFiles[3]) == 2)) {
            visible = 0;
        }

        if (phase == 2) {
            visible = 0;
        }

        if (visible != 0) {
            MainCanvas.drawShadow(g, posX, BattleScene.shakeOffset + posY, size);

            if (battleImage == null) {
                battleImage = ImageCache.load(new StringBuffer().append(typeNames[kind]).append("Battle0.png").toString());
            }

            if (battleAnim != null) {
                battleAnim.drawAt(g, battleImage.image, posX, BattleScene.shakeOffset + posY);
            }

            if (BattleScene.castingTexture != null && castAnim != null) {
                castAnim.drawAt(g, BattleScene.castingTexture.image, posX, BattleScene.shakeOffset + posY);
            }

            for (int i = 0; i < buffs.length; i++) {
                if (buffs[i] != null) {
                    buffs[i].draw(g);
                }
            }
        }

        // The tomb animation is drawn even when the unit is hidden, and with no image passed, it
        // relies on its own loaded sheet.
        if (tombAnim != null) {
            tombAnim.drawAt(g, null, posX, BattleScene.shakeOffset + posY);
        }

    }

    // Draw this unit's head icon
    public void paintHead(Graphics g, int x, int y) {
        if (active) {
            if (BattleScene.headIcons == null) {
                BattleScene.headIcons = ImageCache.load("/battleHead.png");
            }

            // Icons sit side by side 12 pixels apart, indexed by kind. Kind 2 shifts the image 24
            // pixels left, so the clip shows the third icon.
            g.setClip(x, y, 12, 12);
            g.drawImage(BattleScene.headIcons.image, x - kind * 12, y, 0);
        }
    }

    // Draw the portrait, name and hp/mp gauges
    public void paintStatus(Graphics g, int x, int y, int w, int h) {
        if (active) {
            int margin = 50;

            if (battleAnims == null) {
                battleAnims = new Animation[typeNames.length];
            }

            if (battleAnims[kind] == null) {
                battleAnims[kind] = new Animation(TalkDialog.portraitTable[kind][1]);
            }

            // Anchored at the panel's bottom-right corner. Sequence 1 is drawn with no image, so
            // it relies on the portrait's own sheet.
            battleAnims[kind].setPosition(x + w - 1, y + h - 1);
            battleAnims[kind].drawFrames(g, null, 1);

            // Leaves 50 pixels for the portrait and centres the gauge in the rest; w 120 with
            // gauge width 40 gives 15, and a negative result clamps to 0.
            int labelOffset = (w - margin - BattleScene.statusGaugeWidth) / 2;

            if (labelOffset < 0) {
                labelOffset = 0;
            }

            int startX = x + labelOffset;
            int startY = y;
            MainCanvas.drawText(g, this.name, 99, 0, startX, startY, 0, 3558183, false, 0);
            // Rows from the top are the name, the hp gauge one line down, its number 4 below, the
            // mp gauge 6 further down and its number 4 below that.
            int rowY = startY + Screen.lineHeight;
            MainCanvas.drawGauge(g, false, hp, maxHp, startX, rowY, BattleScene.statusGaugeWidth, 2, 51456, 24832);
            rowY += 4;
            MainCanvas.drawNumberWithArrow(g, hp, maxHp, 24, startX + BattleScene.statusGaugeWidth + 1, rowY, 0);
            rowY += 6;
            MainCanvas.drawGauge(g, false, mp, maxMp, startX, rowY, BattleScene.statusGaugeWidth, 2, mpGaugeColors[kind][0], mpGaugeColors[kind][1]);
            rowY += 4;
            MainCanvas.drawNumberWithArrow(g, mp, maxMp, 24, startX + BattleScene.statusGaugeWidth + 1, rowY, 0);
        }
    }

    // Face the direction of a pressed direction key
    public void handleKeyPress() {
        // Keys 3 to 6 set facing 1 to 4. When several are pressed, the last check wins.
        if (MainCanvas.pressedKeys.isBitSet(3)) {
            facing = 1;
        }

        if (MainCanvas.pressedKeys.isBitSet(4)) {
            facing = 2;
        }

        if (MainCanvas.pressedKeys.isBitSet(5)) {
            facing = 3;
        }

        if (MainCanvas.pressedKeys.isBitSet(6)) {
            facing = 4;
        }
    }

    // Switch to the standing pose when the matching direction key is released
    public void handleKeyRelease() {
        // Only the first released key in order 3 to 6 is checked. The pose changes only if that
        // key matches the current walking direction, turning facing n into n + 4.
        if (MainCanvas.releasedKeys.isBitSet(3)) {
            if (facing == 1) {
                facing = 5;
            }
        } else if (MainCanvas.releasedKeys.isBitSet(4)) {
            if (facing == 2) {
                facing = 6;
            }
        } else if (MainCanvas.releasedKeys.isBitSet(5)) {
            if (facing == 3) {
                facing = 7;
            }
        } else if (MainCanvas.releasedKeys.isBitSet(6) && facing == 4) {
            facing = 8;
        }

    }

    // Per-frame map update: follow the leader's trail, regenerate mp and move
    public void updateOnMap() {
        if (tactic == null) {
            updateTactic();
        }

        // An Archer targets entry 2 of the leader's trail once it holds a real tile. players[0]
        // needs a trail, which placeAt creates only for kind 0.
        if (this instanceof Archer && MainCanvas.players[0].recentTiles[2][0] >= 0 && MainCanvas.players[0].recentTiles[2][1] >= 0) {
            targetX = MainCanvas.players[0].recentTiles[2][0] * 16 + 8;
            targetY = MainCanvas.players[0].recentTiles[2][1] * 16 + 8;
        }

        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }

        turnMs = System.currentTimeMillis() - startTime;

        // After a second, mp grows by baseStats[4] / 10 + 1, so 25 gives 3, capped at maxMp. One
        // step is applied per call, and startTime restarts now, so time past the full second is
        // not carried over.
        if (turnMs >= 1000L) {
            mp += baseStats[4] / 10 + 1;

            if (mp > maxMp) {
                mp = maxMp;
            }

            turnMs -= 1000L;
            startTime = System.currentTimeMillis();
        }

        updateFacing();

        // Movement runs only in the dungeon scene, while regeneration and facing update anywhere
        // this is called.
        if (MainCanvas.screenState == MainCanvas.SCREEN_DUNGEONSCENE) {
            moveTowardTarget();
        }

        // A finished map animation restarts at action 0, so the unit stays drawn.
        if (tactic.animIndex == -1) {
            tactic.setActionAt(0, pixelX - Camera.cameraX, pixelY - Camera.cameraY);
        }

    }

    public void update() {
        if (active) {
            super.update();
            // battleAnim must exist, which initBattle provides.
            battleAnim.advance();

            // When an action ends, action 2 follows while a skill is pending or the unit is the
            // current actor in state 17. Otherwise action 5 follows when phase is above 0, and
            // action 0 when it is not.
            if (battleAnim.animIndex == -1) {
                if (pendingSkill == null && (BattleScene.state != 17 || this != BattleScene.currentActor)) {
                    if (phase > 0) {
                        battleAnim.setActionAt(5, posX, posY);
                    } else {
                        battleAnim.setActionAt(0, posX, posY);
                    }
                } else {
                    battleAnim.setActionAt(2, posX, posY);
                }
            }
        }

    }

    // Remember the last visited tiles so followers can trail behind
    private void recordPath() {
        // The trail changes only when the target tile differs from the newest entry, so standing
        // still adds nothing.
        if (targetX / 16 != recentTiles[0][0] || targetY / 16 != recentTiles[0][1]) {
            for (int i = recentTiles.length - 2; i >= 0; i--) {
                // Entries with a zero coordinate are not copied down. From (5,5), (-1,-1),
                // (-1,-1), a step to (6,5) gives (6,5), (5,5), (-1,-1), (-1,-1), and one more step
                // puts (5,5) into entry 2.
                if (recentTiles[i][0] != 0 && recentTiles[i][1] != 0) {
                    recentTiles[i + 1][0] = recentTiles[i][0];
                    recentTiles[i + 1][1] = recentTiles[i][1];
                }
            }

            recentTiles[0][0] = (byte)(targetX / 16);
            recentTiles[0][1] = (byte)(targetY / 16);
        }

    }

    // Face towards the current move target
    private void updateFacing() {
        // Only units other than Player2, and only outside menu state 1, face their target here.
        // Horizontal movement takes precedence over vertical.
        if (!(this instanceof Player2) && GameMap.menuState != 1) {
            if (targetX > pixelX) {
                facing = 4;
                lastDirection = 4;
            } else if (targetX < pixelX) {
                facing = 3;
                lastDirection = 3;
            } else if (targetY > pixelY) {
                facing = 2;
                lastDirection = 2;
            } else if (targetY < pixelY) {
                facing = 1;
                lastDirection = 1;
            } else if (lastDirection == 0) {
                facing = 5;
            } else {
                facing = (byte)(lastDirection + 4);
            }
        }

    }

    // Step towards the target tile and scroll the camera along with the leader
    private void moveTowardTarget() {
        if (tactic != null) {
            tileX = (byte)(pixelX / 16);
            tileY = (byte)(pixelY / 16);
            // The animation advances and targets are chosen every playerSpeed frames, while pixel
            // movement below runs every frame.
            frameSkip++;

            if (frameSkip >= playerSpeed) {
                tactic.setPosition(pixelX - Camera.cameraX, pixelY - Camera.cameraY);
                tactic.advance();

                // A Player2 chooses a new target only after reaching the current one. Other units
                // pass regardless, but here they only switch animation.
                if ((pixelX == targetX && pixelY == targetY || !(this instanceof Player2)) && facing >= 1) {
                    if (tactic.animIndex != facing - 1) {
                        tactic.setActionAt(facing - 1, pixelX - Camera.cameraX, pixelY - Camera.cameraY);
                    }

                    moveStep = 16;

                    switch (facing) {
                        case 1:
                            if (this instanceof Player2) {
                                // A tile step is taken only where Camera.canMoveTo allows the
                                // destination.
                                if (Camera.canMoveTo(pixelX, pixelY - moveStep)) {
                                    targetY = pixelY - moveStep;
                                }
                            }

                            break;
                        case 2:
                            if (this instanceof Player2) {
                                if (Camera.canMoveTo(pixelX, pixelY + moveStep)) {
                                    targetY = pixelY + moveStep;
                                }
                            }

                            break;
                        case 3:
                            if (this instanceof Player2) {
                                if (Camera.canMoveTo(pixelX - moveStep, pixelY)) {
                                    targetX = pixelX - moveStep;
                                }
                            }

                            break;
                        case 4:
                            if (this instanceof Player2) {
                                if (Camera.canMoveTo(pixelX + moveStep, pixelY)) {
                                    targetX = pixelX + moveStep;
                                }
                            }

                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            if (tactic.animIndex != facing - 1) {
                                tactic.setActionAt(facing - 1, pixelX - Camera.cameraX, pixelY - Camera.cameraY);
                            }

                            break;
                    }
                }

                frameSkip = 0;
            }

            // For playerSpeed 1 to 8 the step divides 16, so a unit starting on a tile centre
            // lands exactly on the target; speed 1 crosses a tile in two frames.
            byte step = (byte)(moveStep / (playerSpeed * 2));

            if (pixelX < targetX) {
                pixelX += step;

                // Only a Player2 scrolls the camera, and only while the camera is within the map
                // edges and the unit has passed the half-screen point.
                if (this instanceof Player2 && Camera.cameraX < Camera.pixelWidth - Screen.width && pixelX > Screen.width / 2) {
                    Camera.cameraX += step;
                    Camera.scrollX += step;
                }
            } else if (pixelX > targetX) {
                pixelX -= step;

                if (this instanceof Player2 && Camera.cameraX > 0 && pixelX < Camera.pixelWidth - Screen.width / 2) {
                    Camera.cameraX -= step;
                    Camera.scrollX -= step;
                }
            }

            if (pixelY < targetY) {
                pixelY += step;

                if (this instanceof Player2 && Camera.cameraY < Camera.pixelHeight - Camera.viewHeight && pixelY > Camera.viewHeight / 2) {
                    Camera.cameraY += step;
                    Camera.scrollY += step;
                }
            } else if (pixelY > targetY) {
                pixelY -= step;

                if (this instanceof Player2 && Camera.cameraY > 0 && pixelY < Camera.pixelHeight - Camera.viewHeight / 2) {
                    Camera.cameraY -= step;
                    Camera.scrollY -= step;
                }
            }

            // Only the leader records a trail.
            if (this instanceof Player2) {
                recordPath();
            }
        }

    }

    public void configure() {
        // Entries are read as the animation path, the image path and the throw frame.
        String[] throwInfo = MainCanvas.playerInfo.getStrings(new StringBuffer().append("player").append(kind).append(".throw").toString());

        if (throwInfo.length > 1) {
            throwAnim = new Animation(throwInfo[0]);

            if (this instanceof Archer2) {
                // For example, weapon level 1 loads arrow0.png.
                int arrowIndex = effects[0].level - 1;
                throwImage = ImageCache.load(new StringBuffer().append("arrow").append(arrowIndex).append(".png").toString());
            } else {
                throwImage = ImageCache.load(throwInfo[1]);
            }

            throwFrame = Integer.parseInt(throwInfo[2]);
        }

    }

    public boolean addExp(short value) {
        exp += value;
        boolean leveled = false;

        // The threshold is level times expPlus, so level 3 with expPlus 100 needs 300. At most one
        // level is gained per call, and the surplus carries over.
        if (exp >= level * MainCanvas.playerInfo.getInt("expPlus")) {
            exp -= level * MainCanvas.playerInfo.getInt("expPlus");
            level++;
            // Each level adds 5 stat points and one talent point, then rebuilds stats in load's
            // order.
            statPoints = (short)(statPoints + 5);
            talentPoints++;
            computeStats();
            refreshStats();
            recalcStats();
            applyPassiveBonuses();
            leveled = true;
        }

        return leveled;
    }

    /**
     * Trims current hp and mp after the maximums drop.
     */
    public void clampStats() {
        if (hp > maxHp) {
            hp = maxHp;
        }

        if (mp > maxMp) {
            mp = maxMp;
        }
    }
}
