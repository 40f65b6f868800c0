/*
 * Represents one map character whose data is read from MainCanvas.tacticInfo under keys built from
 * "npc" plus its id, and which the game loop drives through update() and then paint(). The
 * constructor reads the fixed data and then computes visibility and quest state at once. Sprite
 * and image files are loaded only on the first paint that actually draws. updateQuestState() turns
 * player progress in PlayerUnit and Quest into a small state code, which update() maps onto one of
 * four shared icon images and an icon frame for paintQuestIcon() to draw above the character.
 */
import javax.microedition.lcdui.Graphics;

public class Npc {
    public int npcId;
    public String name;
    public boolean hasTalk;
    /**
     * Holds pos[0], which paint() compares with GameMap.mapType, so it selects the map the character
     * appears on.
     */
    public int mapId;
    /**
     * Holds pos[1], used as the pixel x of the sprite centre: tileX*16+8, so 3 gives 56 before the
     * camera shift.
     */
    public int tileX;
    /**
     * Holds pos[2], used as the pixel y of the sprite centre: tileY*16+8, before the camera and
     * GameMap.offsetY are applied.
     */
    public int tileY;
    public Animation animation;
    public ImageCache image;
    public int playerDistance;
    /**
     * The action replayed each time a non-bird animation ends. It comes from the optional third
     * entry of the ".file" list and is 0 when that entry is absent.
     */
    private byte defaultAction;
    public byte[] blockMap;
    public boolean isBird;
    /**
     * 0 means idle on action 0, 1 means playing action 1, and 2 means that action has ended and
     * paint() no longer draws the bird.
     */
    public byte birdState;
    public boolean visible;
    public byte[] lifeConditions;
    private byte size;
    public byte[] questStarts;
    public byte[] questEnds;
    public String info;
    private Animation questIconAnimation;
    public String[] sellItems;
    /**
     * 0 means no icon, 1 means pending hand-in, 2 and 3 mean ready hand-in, 4 means locked start,
     * 5 and 6 mean available start, 7 means main-quest hand-in, and 8 means highlighted start.
     */
    public byte questState;
    /**
     * Shared by every NPC and indexed by questIconIndex 0 to 3. Each entry is loaded the first
     * time any NPC needs it.
     */
    private static ImageCache[] questIcons = new ImageCache[4];
    private byte questIconIndex;
    private short screenX;
    private short screenY;
    private ParticleEmitter questBubble;
    /**
     * Set from the ".HeapLevel" value. When true, updateVisibility() always hides the character.
     */
    public boolean highHeapLevel;

    public Npc(int npcId) {
        this.npcId = npcId;
        this.name = MainCanvas.tacticInfo.getString(new StringBuffer().append("npc").append(npcId).append(".name").toString());
        this.questStarts = MainCanvas.tacticInfo.getBytes(new StringBuffer().append("npc").append(npcId).append(".qStart").toString());
        this.questEnds = MainCanvas.tacticInfo.getBytes(new StringBuffer().append("npc").append(npcId).append(".qEnd").toString());
        this.info = MainCanvas.tacticInfo.getString(new StringBuffer().append("npc").append(npcId).append(".info").toString());
        this.sellItems = MainCanvas.tacticInfo.getStrings(new StringBuffer().append("npc").append(npcId).append(".sell").toString());
        // A first ".talk0" string of "-1" marks a character with no dialogue.
        if (MainCanvas.tacticInfo.getStrings(new StringBuffer().append("npc").append(npcId).append(".talk0").toString())[0].equals("-1")) {
            this.hasTalk = false;
        } else {
            this.hasTalk = true;
        }
        int[] pos = MainCanvas.tacticInfo.getInts(new StringBuffer().append("npc").append(npcId).append(".pos").toString());
        this.mapId = pos[0];
        this.tileX = pos[1];
        this.tileY = pos[2];
        this.size = (byte) MainCanvas.tacticInfo.getInt(new StringBuffer().append("npc").append(npcId).append(".size").toString());
        // A negative size from the data is clamped to 0 before it reaches MainCanvas.drawShadow.
        if (this.size < 0) {
            this.size = 0;
        }
        this.blockMap = MainCanvas.tacticInfo.getBytes(new StringBuffer().append("npc").append(npcId).append(".block").toString());
        // A one-byte block entry is replaced with the default map {0, 0, 1, 1}.
        if (this.blockMap.length == 1) {
            this.blockMap = new byte[]{0, 0, 1, 1};
        }
        // Either of two fixed names marks the bird behaviour used by update() and paint().
        if (this.name.equals("鸟") || this.name.equals("鳥")) {
            this.isBird = true;
            this.birdState = 0;
        } else {
            this.isBird = false;
        }
        this.playerDistance = 1024;
        this.lifeConditions = MainCanvas.tacticInfo.getBytes(new StringBuffer().append("npc").append(npcId).append(".life").toString());
        // These calls must come after lifeConditions, questStarts and questEnds are read, because
        // both methods index those arrays.
        updateVisibility();
        updateQuestState();
        int heapLevel = MainCanvas.tacticInfo.getInt(new StringBuffer().append("npc").append(npcId).append(".HeapLevel").toString());
        // Only values above 2048 set the flag, since the check against 0 adds nothing once the
        // value exceeds 2048.
        if (heapLevel > 0 && 2048 < heapLevel) {
            this.highHeapLevel = true;
        }
    }

    public void release() {
        if (this.animation != null) {
            // Each held graphic is replaced by the result of Animation.release or
            // ImageCache.release. Null references are left as they are.
            this.animation = Animation.release(this.animation);
        }
        if (this.image != null) {
            this.image = ImageCache.release(this.image);
        }
    }

    public void reset() {
        updateQuestState();
    }

    public void endTalk() {
        updateQuestState();
    }

    public void paint(Graphics graphics) {
        int drawable = 1;
        // Any one failed condition clears drawable: the character is on another map, it is hidden,
        // or it is a bird whose fly-off has ended.
        if (GameMap.mapType != this.mapId) {
            drawable = 0;
        }
        if (!this.visible) {
            drawable = 0;
        }
        if (this.isBird && this.birdState == 2) {
            drawable = 0;
        }
        if (drawable != 0) {
            if (!this.isBird) {
                // Birds are drawn without a shadow.
                MainCanvas.drawShadow(graphics, this.tileX * 16 + 8 - Camera.cameraX, this.tileY * 16 + 8 - Camera.cameraY + GameMap.offsetY, this.size);
            }
            // Graphics are loaded lazily on first draw
            if (this.animation == null || this.image == null) {
                int[] fileIds = MainCanvas.tacticInfo.getInts(new StringBuffer().append("npc").append(this.npcId).append(".file").toString());
                this.animation = new Animation(MainCanvas.tacticInfo.getString(new StringBuffer().append("npcAni").append(fileIds[0]).toString()));
                // A character with this one fixed name gets its image through
                // ImageCache.loadRecolored instead of ImageCache.load.
                if (this.name.equals("法阵")) {
                    this.image = ImageCache.loadRecolored(MainCanvas.tacticInfo.getString(new StringBuffer().append("npcPng").append(fileIds[1]).toString()));
                } else {
                    this.image = ImageCache.load(MainCanvas.tacticInfo.getString(new StringBuffer().append("npcPng").append(fileIds[1]).toString()));
                }
                if (fileIds.length > 2) {
                    this.defaultAction = (byte) fileIds[2];
                } else {
                    this.defaultAction = 0;
                }
            }
            // Uses the same pixel centre as the shadow, so the sprite and the shadow stay aligned.
            this.animation.drawAt(graphics, this.image.image, this.tileX * 16 + 8 - Camera.cameraX, this.tileY * 16 + 8 - Camera.cameraY + GameMap.offsetY);
            paintQuestIcon(graphics);
        }
    }

    private void paintQuestIcon(Graphics graphics) {
        if (this.questState != 0) {
            // The icon animation is created only here, so update() cannot cycle icon frames until
            // after the first paint that draws a quest icon.
            if (this.questIconAnimation == null) {
                this.questIconAnimation = new Animation("questIcon.ani");
            }
            if (questIcons[this.questIconIndex] == null) {
                questIcons[this.questIconIndex] = ImageCache.load(new StringBuffer().append("/questIcon").append(this.questIconIndex).append(".png").toString());
            }
            this.questIconAnimation.drawAt(graphics, questIcons[this.questIconIndex].image, this.screenX - Camera.cameraX, this.screenY - Camera.cameraY + GameMap.offsetY);
            if (this.questBubble != null) {
                // The emitter's areas are set again on every frame from the stored anchor: an 8x8
                // spawn box and a 60x60 bound, both centred on screenX and screenY.
                this.questBubble.setArea(new Rect(this.screenX - 4, this.screenY - 4, 8, 8), true, new Rect(this.screenX - 30, this.screenY - 30, 60, 60), true);
                this.questBubble.paint(graphics);
            }
        }
    }

    public byte updateQuestState() {
        this.questState = 0;
        int pendingQuest = 0;
        // Looks for quests that end at this NPC and are already held by the player: a unit in
        // PlayerUnit.units whose id matches a questEnds entry.
        for (int questIdx = 0; questIdx < this.questEnds.length; questIdx++) {
            for (int logSlot = 0; logSlot < PlayerUnit.units.length; logSlot++) {
                if (PlayerUnit.units[logSlot] != null && PlayerUnit.units[logSlot].questId == this.questEnds[questIdx]) {
                    // When isComplete() is true, the quest can be handed in. Type 1 gives state
                    // 3 and any other type gives state 2, but neither overwrites 7.
                    if (PlayerUnit.units[logSlot].isComplete()) {
                        if (PlayerUnit.units[logSlot].repeatable == 1) {
                            if (this.questState != 7) {
                                this.questState = 3;
                            }
                        } else if (this.questState != 7) {
                            this.questState = 2;
                        }
                        // A main quest forces state 7 whatever was found before, so main-quest
                        // icons take priority.
                        if (PlayerUnit.units[logSlot].highlight == 1) {
                            this.questState = 7;
                        }
                        break;
                    }
                    // A quest that is held but not yet ready only records a pending hand-in. It
                    // sets state 1 later, and only if nothing better was found.
                    pendingQuest = 1;
                }
            }
        }
        int locked = 0;
        if (this.questState == 0) {
            for (byte q = 0; q < this.questStarts.length; q++) {
                // Only quests with positive ids that are neither finished (in finishedQuests) nor held
                // (hasQuest) are start candidates.
                if (this.questStarts[q] > 0 && !PlayerUnit.finishedQuests.contains(this.questStarts[q]) && !PlayerUnit.hasQuest(this.questStarts[q])) {
                    // A candidate is available once finishedQuests contains its prerequisite quest. The
                    // first available candidate decides between 8 (highlighted), 6 (repeatable)
                    // and 5, and the loop stops there.
                    if (PlayerUnit.finishedQuests.contains(Quest.readPrerequisite(this.questStarts[q]))) {
                        if (Quest.readHighlight(this.questStarts[q]) == 1) {
                            this.questState = 8;
                        }
                        if (Quest.readRepeatable(this.questStarts[q]) == 1) {
                            if (this.questState != 8) {
                                this.questState = 6;
                            }
                            break;
                        }
                        if (this.questState != 8) {
                            this.questState = 5;
                        }
                        break;
                    }
                    // A candidate whose level is not yet reached marks the NPC as locked. This
                    // gives state 4 only when no other state applies.
                    locked = 1;
                }
            }
        }
        if (this.questState == 0 && pendingQuest != 0) {
            this.questState = 1;
        }
        if (this.questState == 0 && locked != 0) {
            this.questState = 4;
        }
        this.screenX = (short) (this.tileX * 16 + 8);
        // The icon anchor sits 44 pixels above the sprite centre. For example, tileY 5 gives
        // 5*16+8-44 = 44.
        this.screenY = (short) (this.tileY * 16 + 8 - 44);
        switch (this.questState) {
            case 7:
            case 8:
                // A new emitter is built and started on every call that yields state 7 or 8, so
                // calling this again restarts the effect.
                this.questBubble = new ParticleEmitter(ImageCache.load("/questMainP.png"), 5, 20, new Rect(this.screenX - 4, this.screenY - 4, 8, 8), false, new Rect(this.screenX - 30, this.screenY - 30, 60, 60), true, 1, 0, 18, 6, true, 1, true);
                this.questBubble.start();
                break;
            default:
                // Any other state drops the emitter, so paintQuestIcon() and update() skip the
                // particles.
                if (this.questBubble != null) {
                    this.questBubble = null;
                }
                break;
        }
        return this.questState;
    }

    public void update() {
        // Visibility is checked again on every tick because the finishedQuests and quest-log checks it
        // depends on can change during play.
        updateVisibility();
        if (this.visible) {
            if (this.isBird) {
                if (this.animation != null) {
                    this.animation.advance();
                    switch (this.birdState) {
                        case 0:
                            if (this.animation.animIndex != 0) {
                                this.animation.setAction(0);
                            }
                            // Once playerDistance drops to 32 or below, the bird switches to action 1 and
                            // enters state 1. It does this only once, because state 0 is never
                            // re-entered.
                            if (this.playerDistance <= 32) {
                                this.birdState = 1;
                                this.animation.setAction(1);
                            }
                            break;
                        case 1:
                            // An animIndex of -1 is taken to mean the action has finished, which
                            // moves the bird to state 2 so that paint() hides it.
                            if (this.animation.animIndex == -1) {
                                this.birdState = 2;
                            }
                            break;
                    }
                }
            } else if (this.animation != null) {
                this.animation.advance();
                // A finished non-bird action is restarted on defaultAction, so the sprite loops
                // forever.
                if (this.animation.animIndex == -1) {
                    this.animation.setAction(this.defaultAction);
                }
            }
        }
        // The icon animation advances even while the NPC is hidden, since this block sits outside
        // the visibility check.
        if (this.questIconAnimation != null) {
            this.questIconAnimation.advance();
            if (this.questState != 0) {
                int frame = 0;
                // States pair up on icon images. States 1 and 4 use image 0, states 2 and 5 use
                // image 2, states 3 and 6 use image 3, and states 7 and 8 use image 1. Frame 0
                // marks hand-in or pending states and frame 1 marks start-related states.
                switch (this.questState) {
                    case 1:
                        this.questIconIndex = 0;
                        frame = 0;
                        break;
                    case 2:
                        this.questIconIndex = 2;
                        frame = 0;
                        break;
                    case 3:
                        this.questIconIndex = 3;
                        frame = 0;
                        break;
                    case 4:
                        this.questIconIndex = 0;
                        frame = 1;
                        break;
                    case 5:
                        this.questIconIndex = 2;
                        frame = 1;
                        break;
                    case 6:
                        this.questIconIndex = 3;
                        frame = 1;
                        break;
                    case 7:
                        this.questIconIndex = 1;
                        frame = 0;
                        break;
                    case 8:
                        this.questIconIndex = 1;
                        frame = 1;
                        break;
                }
                // The action is set only when it changes, so the current icon animation is not
                // restarted on every tick.
                if (this.questIconAnimation.animIndex != frame) {
                    this.questIconAnimation.setAction(frame);
                }
            }
        }
        if (this.questBubble != null) {
            this.questBubble.updateParticles();
        }
    }

    public void updateVisibility() {
        // Life conditions are stored as (type, id) pairs; a single -1 means always visible
        if (this.lifeConditions.length == 1 && this.lifeConditions[0] == -1) {
            this.visible = true;
        } else {
            // Pairs are read in order and the first failing pair hides the character. A trailing
            // odd byte is ignored because length/2 rounds down. For example, {1,5,0,9} stays
            // visible only while quest 5 is held and finishedQuests lacks 9.
            for (byte pairIndex = 0; pairIndex < this.lifeConditions.length / 2; pairIndex = (byte) (pairIndex + 1)) {
                // Type 0 hides when finishedQuests contains the id, type 1 when the quest is not held,
                // type 2 when finishedQuests lacks the id, and type 3 when finishedQuests contains the id or
                // the quest is held and complete.
                switch (this.lifeConditions[pairIndex * 2]) {
                    case 0:
                        if (PlayerUnit.finishedQuests.contains(this.lifeConditions[(pairIndex * 2) + 1])) {
                            this.visible = false;
                            return;
                        }
                        break;
                    case 1:
                        if (!PlayerUnit.hasQuest(this.lifeConditions[(pairIndex * 2) + 1])) {
                            this.visible = false;
                            return;
                        }
                        break;
                    case 2:
                        if (!PlayerUnit.finishedQuests.contains(this.lifeConditions[(pairIndex * 2) + 1])) {
                            this.visible = false;
                            return;
                        }
                        break;
                    case 3:
                        if (PlayerUnit.finishedQuests.contains(this.lifeConditions[(pairIndex * 2) + 1])) {
                            this.visible = false;
                            return;
                        } else if (PlayerUnit.hasQuest(this.lifeConditions[(pairIndex * 2) + 1]) && PlayerUnit.isQuestComplete(this.lifeConditions[(pairIndex * 2) + 1])) {
                            this.visible = false;
                            return;
                        }
                        break;
                }
            }
            this.visible = true;
        }
        // This override is reached only when no pair has already hidden the character, and it then
        // hides the character anyway.
        if (this.highHeapLevel) {
            this.visible = false;
        }
    }
}
