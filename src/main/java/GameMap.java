/*
 * Runs the walking map scene. loadMap sets up music, camera, NPCs, exit labels, sprites and
 * effects for a map id, and unload frees them again. Each frame, update and handleInput or
 * handleHeldKeys move the scene forward, and paintMap draws it. All state is static, so only one
 * map is live at a time. menuState chooses between walking (0) and a panel (1), and subState picks
 * the NPC or quest panel that is painted and takes keys. Quest panels write into PlayerUnit.units
 * and PlayerUnit.finishedQuests, then refresh each NPC's quest state.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class GameMap {
    /**
     * Instance reference to itself; every other member of the class is static.
     */
    public GameMap selfRef = this;
    /**
     * 0 means walking: soft key, gate bar and float texts are painted and map input is read. 1
     * routes painting and input through subState. 2 adds nothing in paintMap and reads no input.
     */
    public static byte menuState;
    /**
     * Map id last passed to loadMap. -1 stops tile drawing and map name animation. It also picks
     * the row of Camera.eventFlags used for chests.
     */
    public static byte mapType;
    /**
     * Last lead-unit tile seen by checkStepEvent; a change from this tile counts as one step.
     */
    private static byte savedX;
    private static byte savedY;
    private static byte stepCounter;
    /**
     * Step count that triggers an encounter; drawn by MainCanvas.randomInt(21, 29) on each map
     * load.
     */
    private static byte encounterSteps;
    /**
     * Entry tile of the map; loadMap leaves it unchanged while the current scene is 5 or 6.
     */
    public static int startX;
    public static int startY;
    /**
     * Loaded on first use by paintTriangle; holds 7-pixel-wide frames side by side, one per arrow
     * direction.
     */
    private static ImageCache triangleImage;
    /**
     * Four slots in the order up, down, left, right; a slot stays null when that side has no exit.
     */
    private static String[] exitNames;
    /**
     * Built once from the config keys npc0.name, npc1.name and so on, then reused on each load
     * until unload sets it to null.
     */
    public static Npc[] npcs;
    public static Animation questPosAnim;
    public static ImageCache questPosImage;
    /**
     * Pixel position of the quest marker in map coordinates; drawn only on map 0, shifted by the
     * camera.
     */
    public static int questPosX;
    public static int questPosY;
    public static AudioPlayer bgmPlayer;
    public static Animation talkBubbleAnim;
    public static ImageCache talkBubbleImage;
    /**
     * Nearest talkable NPC, chosen by updateNpcStates. The talk bubble is drawn over it, and the
     * NPC menu, shop and battle all act on it.
     */
    public static Npc talkingNpc;
    public static Animation goldAnim;
    /**
     * Screen height rounded down to whole 16-pixel tiles, e.g. 200 becomes 192.
     */
    public static int viewHeight;
    /**
     * Vertical margin that centres viewHeight on screen, e.g. (200 - 192) / 2 = 4.
     */
    public static int offsetY;
    /**
     * Level read from the config key mapN.level; chest items roll their level around it.
     */
    public static byte mapLevel;
    /**
     * Trial level kept across maps by updateTrialLevel and shown as playerLevel + 1 in exit
     * labels.
     */
    public static byte playerLevel;
    public static Animation gateAnim;
    /**
     * Banner state: width grows first, then Y climbs off the top; resetMapName restarts both.
     */
    public static short mapNameY;
    public static short mapNameWidth;
    public static ImageCache mapNameImage;
    /**
     * Panel index: 0 NPC menu, 1 quest list, 2 accept, 3 log full, 4 accepted, 5 return list, 6
     * complete, 7 bag full, 8 and 9 talk.
     */
    public static byte subState;
    /**
     * NPC info text split into pages by MainCanvas.splitText; only the page at textScroll is
     * drawn.
     */
    private static String[] textLines;
    public static short panelWidth;
    public static short panelHeight;
    private static byte textScroll;
    /**
     * Number of rows that the up and down keys wrap over in the quest list, return list and reward
     * menus.
     */
    private static byte optionCount;
    /**
     * Four flags in the order quest, shop, smith, battle, matching the selectedIndex dispatch in
     * updateNpcMenu.
     */
    private static boolean[] npcActionEnabled;
    private static byte selectedIndex;
    /**
     * Keys are Byte 0 to size - 1, so panels can fetch entries in order with get(new Byte(i)).
     */
    private static Hashtable questList;
    private static Hashtable returnQuestList;
    private static Quest currentQuest;
    /**
     * Pool of 16 float-text slots; a null slot is free.
     */
    private static StringBuffer[] floatTexts;
    /**
     * Per slot: [0] colour, [1] age. Age 0 is waiting, 1 to 20 is rising, and past 20 the slot is
     * freed.
     */
    private static int[][] floatTextInfo;
    /**
     * Ticks since the last float text was released; a new one starts rising only once this reaches
     * 6.
     */
    private static byte gainCounter;
    /**
     * Exists only while map 1 is loaded; update and paint skip it when null.
     */
    private static ParticleEmitter cloudEffect;
    private static SpriteInfo[] spriteList;
    /**
     * Created on the first chest drawn and shared by all chests.
     */
    private static Animation chestAnim;
    private static ImageCache worldImage;
    /**
     * Battle bytes of the NPC chosen in startNpcBattle, read from the config key npcN.battle.
     */
    public static byte[] battleData;

    /**
     * Passes -1 as the start tile, so loadMap looks up the tile in Camera.exitPoints[entryPoint].
     */
    public static void enterMap(byte mapId, byte entryPoint) {
        loadMap(mapId, (byte) -1, entryPoint);
    }

    /**
     * Puts the text in the first free slot with age 0, so it waits for updateGainCounter to
     * release it. When all 16 slots are taken, the text is dropped. loadMap must run once first,
     * since it allocates both arrays.
     */
    public static void addFloatText(String text, int color) {
        for (int i = 0; i < floatTexts.length; i++) {
            if (floatTexts[i] != null) {
                continue;
            }

            floatTexts[i] = new StringBuffer(text);
            floatTextInfo[i][0] = color;
            floatTextInfo[i][1] = 0;
            break;
        }
    }

    /**
     * startLocation is a tile x, or -1. With -1, someState is an entry index into
     * Camera.exitPoints; otherwise it is the tile y. Memory is freed before each large load. The
     * checkpoint calls mark progress between stages.
     */
    public static void loadMap(byte mapId, byte startLocation, byte someState) {
        if (floatTexts == null) {
            floatTexts = new StringBuffer[16];
        }

        if (floatTextInfo == null) {
            floatTextInfo = new int[16][2];
        }

        mapType = mapId;
        menuState = 0;
        GameFlow.freeMemory();
        updateTrialLevel();
        MainCanvas.instance.checkpoint("t1");
        if (MainCanvas.updatesEnabled) {
            // Map 0 and map 1 have their own tracks; every other id shares a third.
            switch (mapId) {
                case 0:
                    bgmPlayer = new AudioPlayer("/strategyBGM.mid", "audio/midi", true, true);
                    break;
                case 1:
                    bgmPlayer = new AudioPlayer("/townBGM.mid", "audio/midi", true, true);
                    break;
                default:
                    bgmPlayer = new AudioPlayer("/tacticBGM.mid", "audio/midi", true, true);
            }

            bgmPlayer.play();
        }

        // In scene 6 the camera, NPCs and player placement stay as they are. unload also skips
        // freeing them when the next scene is 6, so both sides keep the same map.
        if (GameFlow.currentScene != 6) {
            MainCanvas.instance.checkpoint("t2");
            Camera.loadMap(mapId, (byte) 4);
            mapLevel = (byte) MainCanvas.tacticInfo
                    .getInt(new StringBuffer().append("map").append(mapId).append(".level").toString());
            if (Camera.mapId == 0) {
                questPosAnim = new Animation("questPos.ani");
                questPosImage = ImageCache.load("questPos.png");
            }

            MainCanvas.instance.checkpoint("t3");
            loadNpcs();
            if (startLocation == -1) {
                // Row someState of the exit table gives the entry tile as x, y.
                startLocation = (byte) Camera.exitPoints[someState][0];
                someState = (byte) Camera.exitPoints[someState][1];
            }

            MainCanvas.instance.checkpoint("t4");
            if (GameFlow.currentScene != 5 && GameFlow.currentScene != 6) {
                startX = startLocation;
                startY = someState;
            }

            MainCanvas.instance.checkpoint("t4.1");
            savedX = startLocation;
            savedY = someState;
            stepCounter = 0;
            // The step budget is redrawn on every load, so a partly counted encounter does not
            // carry over to the next map.
            encounterSteps = (byte) MainCanvas.randomInt(21, 29);
            MainCanvas.instance.checkpoint("t4.2");
            // Every party unit is put on the same entry tile.
            for (int i = 0; i < MainCanvas.players.length; i++) {
                MainCanvas.players[i].placeAt(startLocation, someState, (byte) 6);
            }

            MainCanvas.instance.checkpoint("t4.3");
            // Screen width rounded down to whole tiles, e.g. 180 becomes 176; the camera is
            // centred on the lead unit with this width and viewHeight.
            int width = (Screen.width / 16) * 16;
            viewHeight = (Screen.height / 16) * 16;
            offsetY = (Screen.height - viewHeight) / 2;
            MainCanvas.instance.checkpoint("t5");
            if (Camera.mapId != -1) {
                Camera.setView(
                        MainCanvas.players[0].pixelX - width / 2,
                        MainCanvas.players[0].pixelY - viewHeight / 2,
                        width,
                        viewHeight
                );
            }

            menuState = 0;
            // false gives map-sized particle areas; the effect id is the camera's map id.
            playEffect(Camera.mapId, false);
            loadExitNames();
            resetMapName();
            MainCanvas.instance.checkpoint("t6");
            if (goldAnim == null) {
                goldAnim = new Animation("/gold.ani");
            }

            GameFlow.freeMemory();
            if (MainCanvas.infoTableE == null) {
                MainCanvas.infoTableE = new ConfigFile("/skill.info");
            }

            if (gateAnim == null) {
                gateAnim = new Animation("iconGate.ani");
            }

            // Scene 7 saves the game to the current slot once the map is loaded.
            if (GameFlow.currentScene == 7 && Camera.mapId != -1) {
                MainCanvas.saveGame(MainCanvas.saveSlot);
            }
        }

        GameFlow.freeMemory();
        MainCanvas.instance.checkpoint("t7");
        // Sprites load even in scene 6, since paintMap needs spriteList on every map.
        loadSprites();
        switch (mapId) {
            case 1:
                cloudEffect = new ParticleEmitter(
                        ImageCache.loadRecolored("/cloud.png"),
                        (byte) 1,
                        (byte) 6,
                        new Rect(-240, 0, 1, Camera.pixelHeight),
                        false,
                        new Rect(Camera.pixelWidth, 0, 1, Camera.pixelHeight),
                        true,
                        (byte) 2,
                        (byte) 1,
                        0,
                        0,
                        true,
                        1,
                        true
                );

                cloudEffect.loadAnimation("/cloud.ani");
                cloudEffect.start();
                break;
            default:
        }

        MainCanvas.instance.checkpoint("t8");
        // On map 0 with this screen option, one prebuilt image replaces tile drawing in paintMap.
        if (Screen.useWorldImage && mapId == 0) {
            worldImage = ImageCache.load("/world.png");
        }

        MainCanvas.instance.checkpoint("t9");
        // Scene 4 starts with quest 31 and opens its accept talk at once. menuState 1 is set so
        // paint and input go to TalkDialog through subState 8.
        if (GameFlow.currentScene == 4) {
            currentQuest = new Quest(31, true);
            menuState = 1;
            openAcceptTalk();
        }
    }

    /**
     * Counts consecutive config keys sp0.file, sp1.file and so on up to the first missing one. The
     * array is only built while null, so later maps reuse the same SpriteInfo objects.
     */
    private static void loadSprites() {
        int count;
        if (spriteList == null) {
            for (count = 0; MainCanvas.tacticInfo
                    .getString(new StringBuffer().append("sp").append(count).append(".file").toString()) != null; count++) {
                ;
            }

            spriteList = new SpriteInfo[count];

            for (byte i = 0; i < spriteList.length; i++) {
                if (true) {
                    spriteList[i] = new SpriteInfo(i);
                }
            }
        }
    }

    /**
     * Runs after mapType already holds the new id. In scene 7, nextParam 14 with mapType 15 seeds
     * playerLevel from the lead unit. Each later move where nextParam and mapType are both 15 to
     * 17 adds one, e.g. a level 10 unit gives 10, and then 15 to 16 gives 11.
     */
    private static void updateTrialLevel() {
        if (GameFlow.currentScene == 7) {
            if (GameFlow.nextParam == 14 && mapType == 15) {
                playerLevel = MainCanvas.players[0].level;
            }

            boolean fromRestricted = false;
            boolean toRestricted = false;
            switch (GameFlow.nextParam) {
                case 15:
                case 16:
                case 17:
                    fromRestricted = true;
                    break;
                default:
            }

            switch (mapType) {
                case 15:
                case 16:
                case 17:
                    toRestricted = true;
                    break;
                default:
            }

            if (fromRestricted && toRestricted) {
                playerLevel++;
            }
        }
    }

    /**
     * The banner starts a quarter of the way down the screen with zero visible width.
     */
    private static void resetMapName() {
        mapNameWidth = 0;
        mapNameY = (short) (Screen.height / 4);
    }

    public static void showTalk(byte talkId) {
        TalkDialog.show(talkId);
    }

    /**
     * Reads the int arrays mapN.up, mapN.down, mapN.left and mapN.right for the camera's map. An
     * array of two or more entries is labelled with map 0's name. A single id names that map, and
     * -1 leaves the slot null. On maps 15 to 17, exits to one particular map get a level suffix of
     * playerLevel + 1.
     */
    private static void loadExitNames() {
        exitNames = new String[4];
        String[] directions = new String[]{"up", "down", "left", "right"};

        for (int i = 0; i < 4; i++) {
            int[] exitInfo = MainCanvas.tacticInfo.getIntArray(
                    new StringBuffer().append("map").append(Camera.mapId).append(".").append(directions[i]).toString()
            );
            if (exitInfo.length > 1 && exitInfo[0] != -1) {
                exitNames[i] = MainCanvas.tacticInfo.getString("map0.name");
            } else if (exitInfo[0] != -1) {
                exitNames[i] = MainCanvas.tacticInfo
                        .getString(
                                new StringBuffer().append("map").append(exitInfo[0]).append(".name").toString()
                        );

                switch (mapType) {
                    case 15:
                    case 16:
                    case 17:
                        if (exitNames[i].equals("试炼谷")) {
                            exitNames[i] = new StringBuffer()
                                    .append(exitNames[i])
                                    .append("(Lv.")
                                    .append(playerLevel + 1)
                                    .append(")")
                                    .toString();
                        }
                        break;
                    default:
                }
            }
        }
    }

    /**
     * The NPC list is built once, but every load resets each NPC and clears birdState. Bubble
     * assets are loaded only if missing.
     */
    private static void loadNpcs() {
        int count;
        if (npcs == null) {
            for (count = 0; MainCanvas.tacticInfo
                    .getString(new StringBuffer().append("npc").append(count).append(".name").toString()) != null; count++) {
                ;
            }

            npcs = new Npc[count];

            for (int i = 0; i < npcs.length; i++) {
                npcs[i] = new Npc(i);
            }
        }

        for (int i = 0; i < npcs.length; i++) {
            npcs[i].reset();
            npcs[i].birdState = 0;
        }

        if (talkBubbleAnim == null) {
            talkBubbleAnim = new Animation("talkBubble.ani");
        }

        if (talkBubbleImage == null) {
            talkBubbleImage = ImageCache.load("talkBubble.png");
        }
    }

    /**
     * Effect ids share presets. Ids 1 and 14 switch between a screen-sized area (forScrollMap) and
     * a map-sized area. Ids 5 to 10, 15 to 17, 20 and 21 scale the second argument with maxPlayers
     * squared, e.g. maxPlayers 2 gives 6 * 4 = 24 for ids 5 and 6. Other ids configure nothing.
     */
    public static void playEffect(byte effectType, boolean forScrollMap) {
        if (Screen.effectsEnabled) {
            switch (effectType) {
                case 1:
                case 14:
                    if (forScrollMap) {
                        WeatherEffects.configure(
                                (byte) 10,
                                40,
                                true,
                                true,
                                0,
                                19,
                                Screen.width * 3 / 2,
                                0,
                                0,
                                0,
                                Screen.width,
                                Screen.height
                        );
                    } else {
                        WeatherEffects.configure(
                                (byte) 10,
                                80,
                                true,
                                true,
                                0,
                                0,
                                Camera.pixelWidth * 3 / 2,
                                0,
                                0,
                                0,
                                Camera.pixelWidth,
                                Camera.pixelHeight
                        );
                    }
                    break;
                case 2:
                case 3:
                    WeatherEffects.configure(
                            (byte) 2,
                            150,
                            true,
                            false,
                            0,
                            0,
                            Screen.width * 3 / 2,
                            0,
                            0,
                            0,
                            Screen.width,
                            Screen.height
                    );
                    break;
                case 4:
                case 11:
                case 12:
                case 13:
                case 18:
                case 19:
                default:
                    break;
                case 5:
                case 6:
                    WeatherEffects.configure(
                            (byte) 9,
                            6 * (MainCanvas.maxPlayers * MainCanvas.maxPlayers),
                            true,
                            true,
                            0,
                            Camera.pixelHeight,
                            Camera.pixelWidth,
                            0,
                            0,
                            0,
                            Camera.pixelWidth,
                            Camera.pixelHeight
                    );
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 20:
                case 21:
                    WeatherEffects.configure(
                            (byte) 11,
                            10 * (MainCanvas.maxPlayers * MainCanvas.maxPlayers),
                            false,
                            false,
                            0,
                            0,
                            Screen.width,
                            Screen.height,
                            0,
                            0,
                            Screen.width,
                            Screen.height
                    );
                    break;
                case 15:
                case 16:
                case 17:
                    WeatherEffects.configure(
                            (byte) 4,
                            10 * (MainCanvas.maxPlayers * MainCanvas.maxPlayers),
                            false,
                            false,
                            0,
                            0,
                            Screen.width,
                            Screen.height,
                            0,
                            0,
                            Screen.width,
                            Screen.height
                    );
            }
        }
    }

    /**
     * Music is released in every case. Camera, NPCs, portrait and quest marker are kept when the
     * next scene is 6, matching the scene 6 skip in loadMap. The banner image, world image and
     * sprite resources are always released, and clouds only when mapType is 1.
     */
    public static void unload() {
        if (MainCanvas.updatesEnabled && bgmPlayer != null) {
            bgmPlayer.release();
            bgmPlayer = null;
        }

        if (GameFlow.nextScene != 6) {
            Camera.unloadMap();
            WeatherEffects.reloadImages();
            if (TalkDialog.currentPortrait != null) {
                TalkDialog.currentPortrait = Animation.release(TalkDialog.currentPortrait);
            }

            TalkDialog.currentScene = null;
            if (npcs != null) {
                for (int i = 0; i < npcs.length; i++) {
                    if (npcs[i] != null) {
                        npcs[i].release();
                    }
                }

                npcs = null;
            }

            if (questPosAnim != null) {
                questPosAnim = Animation.release(questPosAnim);
            }

            if (questPosImage != null) {
                questPosImage = ImageCache.release(questPosImage);
            }
        }

        if (mapNameImage != null) {
            mapNameImage = ImageCache.release(mapNameImage);
        }

        switch (mapType) {
            case 1:
                if (cloudEffect != null) {
                    cloudEffect.release();
                    cloudEffect = null;
                }
                break;
            default:
        }

        if (worldImage != null) {
            worldImage = ImageCache.release(worldImage);
        }

        if (spriteList != null) {
            for (byte i = 0; i < spriteList.length; i++) {
                spriteList[i].release();
            }
        }
    }

    /**
     * Draw order is back to front: black fill, tiles or world image, then row by row sprites,
     * units, NPCs and chests, so lower rows cover higher ones. Weather, clouds, quest marker, exit
     * labels, talk bubble, menu and map banner follow.
     */
    public static void paintMap(Graphics g) {
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0);
        g.fillRect(0, 0, Screen.width, Screen.height);
        boolean canDrawMap = true;
        if (mapType == -1) {
            canDrawMap = false;
        }

        if (Screen.useWorldImage && mapType == 0) {
            canDrawMap = false;
        }

        // Half the width left over after whole tiles, used as the left edge, e.g. 180 % 16 = 4
        // gives 2.
        int extOffset = Screen.width % 16 / 2;
        if (canDrawMap) {
            if (Screen.useMapBuffer) {
                Camera.drawScrolling(g, extOffset, offsetY);
            } else {
                // Without the map buffer, layer 0 is drawn with a 16-pixel margin on each side so
                // partly visible edge tiles are filled; layer 1 is drawn only on map 0.
                Camera.drawLayer(
                        g,
                        (byte) 0,
                        Camera.cameraX - 16,
                        Camera.cameraY - 16,
                        Screen.width + 32,
                        Screen.height + 32,
                        -16,
                        -16
                );
                if (Camera.mapId == 0) {
                    Camera.drawLayer(
                            g,
                            (byte) 1,
                            Camera.cameraX - 16,
                            Camera.cameraY - 16,
                            Screen.width + 32,
                            Screen.height + 32,
                            -16,
                            -16
                    );
                }
            }
        }

        if (Screen.useWorldImage && mapType == 0) {
            g.setClip(extOffset, offsetY, Camera.viewWidth, Camera.viewHeight);
            g.drawImage(worldImage.image, extOffset - Camera.cameraX, offsetY - Camera.cameraY, 0);
        }

        if (Camera.mapId != -1) {
            // Rows run from 3 above to 6 below the view and columns 2 beyond each side, so objects
            // taller or wider than a tile still draw near the edges. For example, cameraY 100 and
            // viewHeight 192 give rows 3 to 23.
            int starty = Camera.cameraY / 16 - 3;
            int endy = (Camera.cameraY + Camera.viewHeight) / 16 + 6;
            int startx = Camera.cameraX / 16 - 2;
            int endx = (Camera.cameraX + Camera.viewWidth) / 16 + 2;

            for (int y = starty; y < endy; y++) {
                if (y >= 0 && y < Camera.mapRows) {
                    for (int x = startx; x < endx; x++) {
                        if (x >= 0 && x < Camera.mapCols) {
                            // A sprite is drawn centred on a cell when it belongs to the current
                            // tile set and its blockId is in one of the cell's slots; the break
                            // stops it drawing twice for one cell.
                            for (byte i = 0; i < spriteList.length; i++) {
                                if (spriteList[i] != null && spriteList[i].mapName.equals(Camera.tileSetName)) {
                                    Tile cell = Camera.tiles[Camera.getTile((byte) 0, x, y)];

                                    for (byte j = 0; j < cell.slots.length; j++) {
                                        if (spriteList[i].blockId == cell.slots[j]) {
                                            spriteList[i].draw(g, x * 16 + 8 - Camera.cameraX, y * 16 + 8 - Camera.cameraY + offsetY);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Units on this row are drawn from last to first, so the lead unit ends on
                    // top. In ride mode only the lead unit is drawn.
                    for (int i = MainCanvas.players.length - 1; i >= 0; i--) {
                        if (MainCanvas.players[i].tileY == y) {
                            if (!PlayerUnit.rideMode) {
                                MainCanvas.players[i].paintSelf(g);
                            } else if (PlayerUnit.rideMode && i == 0) {
                                MainCanvas.players[i].paintSelf(g);
                            }
                        }
                    }

                    for (int i = 0; i < npcs.length; i++) {
                        // NPCs are culled by column with 3 tiles of margin on the left and 2 on
                        // the right.
                        if (npcs[i].tileY == y && npcs[i].tileX + 3 >= Camera.cameraX / 16 && npcs[i].tileX - 2 <= (Camera.cameraX + Camera.viewWidth) / 16) {
                            npcs[i].paint(g);
                        }
                    }

                    for (byte i = 0; i < Camera.chestCells.length; i++) {
                        // A chest cell of (0, 0) marks an empty slot. eventFlags 1 selects action
                        // 1 for an opened chest, otherwise action 0.
                        if ((
                                Camera.chestCells[i][0] != 0 || Camera.chestCells[i][1] != 0) && Camera.chestCells[i][1] == y && Camera.chestCells[i][0] >= Camera.cameraX / 16 && Camera.chestCells[i][0] <= (Camera.cameraX + Camera.viewWidth) / 16
                        ) {
                            if (chestAnim == null) {
                                chestAnim = new Animation("/chest.ani");
                            }

                            chestAnim.setPosition(Camera.chestCells[i][0] * 16 + 8 - Camera.cameraX, Camera.chestCells[i][1] * 16 + 8 - Camera.cameraY + offsetY);
                            byte action;
                            if (Camera.eventFlags[mapType][i] == 1) {
                                action = 1;
                            } else {
                                action = 0;
                            }

                            chestAnim.drawFrames(g, null, action);
                        }
                    }
                }
            }
        }

        // Weather is skipped on map 0 and when no map is loaded, matching the same test in update.
        if (Screen.effectsEnabled && Camera.mapId != 0 && Camera.mapId != -1) {
            WeatherEffects.draw(g);
        }

        if (cloudEffect != null) {
            cloudEffect.paint(g);
        }

        paintQuestPos(g);
        paintExitNames(g);
        if (talkingNpc != null) {
            int bubbleX = talkingNpc.tileX * 16 + 8 - Camera.cameraX;
            // The bubble sits 30 pixels above the centre of the NPC's tile.
            int bubbleY = talkingNpc.tileY * 16 + 8 - Camera.cameraY - 30 + offsetY;
            talkBubbleAnim.drawAt(g, talkBubbleImage.image, bubbleX, bubbleY);
        }

        // menuState 1 draws the panel for subState; the map name banner is drawn after the switch,
        // in every menu state.
        switch (menuState) {
            case 0:
                MainCanvas.drawLowSoftKey(g);
                paintGate(g);
                paintFloatTexts(g);
                break;
            case 1:
                paintMenu(g);
            case 2:
        }

        paintMapName(g);
    }

    /**
     * Only texts with age above 0 are drawn. They rise 2 pixels per age above a point 40 pixels
     * over the lead unit, e.g. age 10 draws 60 pixels up.
     */
    private static void paintFloatTexts(Graphics g) {
        for (byte i = 0; i < floatTexts.length; i++) {
            if (floatTexts[i] != null && floatTextInfo[i][1] > 0) {
                MainCanvas.drawText(
                        g,
                        floatTexts[i].toString(),
                        99,
                        33,
                        MainCanvas.players[0].pixelX - Camera.cameraX,
                        MainCanvas.players[0].pixelY - Camera.cameraY + offsetY - 40 - 2 * floatTextInfo[i][1],
                        0,
                        floatTextInfo[i][0],
                        true,
                        0
                );
            }
        }
    }

    /**
     * Each panel index has a painter; 8 and 9 both hand painting to TalkDialog.
     */
    private static void paintMenu(Graphics g) {
        switch (subState) {
            case 0:
                paintNpcMenu(g);
                break;
            case 1:
                paintQuestList(g);
                break;
            case 2:
                paintAcceptDialog(g);
                break;
            case 3:
                paintTaskFull(g);
                break;
            case 4:
                paintTaskAccepted(g);
                break;
            case 5:
                paintQuestLog(g);
                break;
            case 6:
                paintCompleteDialog(g);
                break;
            case 7:
                paintNoBagSpace(g);
                break;
            case 8:
            case 9:
                TalkDialog.render(g);
        }
    }

    private static void paintTaskFull(Graphics g) {
        MainCanvas.drawDialog(g, "任务已满");
        MainCanvas.drawLeftSoftKey(g);
    }

    private static void paintTaskAccepted(Graphics g) {
        MainCanvas.drawDialog(g, "成功接受任务");
        MainCanvas.drawLeftSoftKey(g);
    }

    private static void paintNoBagSpace(Graphics g) {
        // A centred panel six characters wide and two lines tall; the message wraps at six
        // characters per line.
        int w = Screen.charWidth * 6;
        int h = Screen.lineHeight * 2;
        int x = Screen.width / 2 - w / 2;
        int y = Screen.height / 2 - h / 2;
        MainCanvas.drawFramedPanel(g, x, y, w, h);
        MainCanvas.drawTextSimple(
                g,
                "背包空位不足无法完成任务",
                6,
                0,
                x + 1,
                y + 1,
                0,
                12582912,
                false,
                0
        );

        MainCanvas.drawLeftSoftKey(g);
    }

    private static void paintAcceptDialog(Graphics g) {
        currentQuest.draw(g, true);
        MainCanvas.drawLabel(g, "接受任务", true);
        MainCanvas.drawLabel(g, "取消", false);
    }

    private static void paintCompleteDialog(Graphics g) {
        currentQuest.draw(g, false);
        MainCanvas.drawLabel(g, "完成任务", true);
        MainCanvas.drawLabel(g, "取消", false);
    }

    /**
     * Height is one line for the title plus one per quest, plus 2 pixels. The selected row is
     * drawn as a tag and the others as plain text.
     */
    private static void paintQuestList(Graphics g) {
        int w = 128;
        int h = (questList.size() + 1) * Screen.lineHeight + 2;
        int x = Screen.width / 2 - w / 2;
        int y = Screen.height / 2 - h / 2;
        MainCanvas.drawWindow(g, x, y, w, h);
        int yy = y;
        MainCanvas.drawText(
                g,
                MainCanvas.systemInfo.getString("questGetable"),
                99,
                17,
                x + w / 2,
                yy,
                0,
                0,
                false,
                0
        );

        yy += Screen.lineHeight + 1;

        for (byte i = 0; i < questList.size(); i++) {
            String name = ((Quest) questList.get(new Byte(i))).title;
            if (selectedIndex == i) {
                MainCanvas.drawTextTag(g, name, x + 1, yy, subState, (byte) 1, true, false, true);
            } else {
                MainCanvas.drawText(g, name, 99, 0, x + 1, yy, 0, 3558183, false, 0);
            }

            yy += Screen.lineHeight;
        }

        MainCanvas.drawRightSoftKey(g);
    }

    /**
     * Action rows are laid out from the bottom edge upward, from index 3 down to 0, so enabled
     * ones stack with the lowest index on top. The separator is drawn only when at least one
     * action is enabled.
     */
    private static void paintNpcMenu(Graphics g) {
        short w = panelWidth;
        short h = panelHeight;
        int x = Screen.width / 2 - w / 2;
        int y = Screen.height / 2 - h / 2;
        MainCanvas.drawWindow(g, x, y, w, h);
        int yy = y;
        if (talkingNpc != null) {
            MainCanvas.drawText(g, talkingNpc.name, 99, 17, x + w / 2, yy, 0, 0, false, 0);
        }

        yy += Screen.lineHeight + 1;
        int lineChars = w / Screen.charWidth;
        MainCanvas.drawTextSimple(
                g,
                textLines[textScroll],
                lineChars,
                (byte) 0,
                x + 1,
                yy,
                0,
                3558183,
                false,
                0
        );

        yy = y + h - 1;

        for (byte i = 3; i >= 0; i--) {
            if (npcActionEnabled[i]) {
                String text = MainCanvas.systemInfo.getStringArray("NPCAct")[i];
                if (selectedIndex == i) {
                    MainCanvas.drawTextTag(
                            g,
                            text,
                            x + w / 2 - MainCanvas.font.stringWidth(text) / 2,
                            yy - Screen.lineHeight,
                            subState,
                            (byte) 0,
                            true,
                            false,
                            true
                    );
                } else {
                    MainCanvas.drawText(
                            g,
                            text,
                            99,
                            17,
                            x + w / 2,
                            yy - Screen.lineHeight,
                            0,
                            3558183,
                            false,
                            0
                    );
                }

                yy -= Screen.lineHeight;
            }
        }

        if (npcActionEnabled[0] || npcActionEnabled[1] || npcActionEnabled[2] || npcActionEnabled[3]) {
            yy -= 2;
            MainCanvas.drawHighlightLine(g, x + 1, yy, x + w - 1, yy);
        }

        MainCanvas.drawRightSoftKey(g);
    }

    /**
     * The label sits one line above the list, which is drawn upward from the bottom edge; the
     * separator is placed above the label.
     */
    private static void paintQuestLog(Graphics g) {
        short w = panelWidth;
        short h = panelHeight;
        int x = Screen.width / 2 - w / 2;
        int y = Screen.height / 2 - h / 2;
        MainCanvas.drawWindow(g, x, y, w, h);
        int yy = y;
        MainCanvas.drawText(g, talkingNpc.name, 99, 17, x + w / 2, yy, 0, 0, false, 0);
        yy += Screen.lineHeight + 1;
        int lineChars = w / Screen.charWidth;
        MainCanvas.drawTextSimple(
                g,
                textLines[textScroll],
                lineChars,
                (byte) 0,
                x + 1,
                yy,
                0,
                3558183,
                false,
                0
        );

        yy = y + h - 1;
        MainCanvas.drawText(
                g,
                "可还任务:",
                99,
                0,
                x + 1,
                yy - Screen.lineHeight - Screen.lineHeight * returnQuestList.size(),
                0,
                3558183,
                false,
                0
        );

        for (byte i = (byte) (returnQuestList.size() - 1); i >= 0; i--) {
            String name = ((Quest) returnQuestList.get(new Byte(i))).title;
            if (selectedIndex == i) {
                MainCanvas.drawTextTag(g, name, x + 1, yy - Screen.lineHeight, subState, (byte) 5, true, false, true);
            } else {
                MainCanvas.drawText(g, name, 99, 0, x + 1, yy - Screen.lineHeight, 0, 3558183, false, 0);
            }

            yy -= Screen.lineHeight;
        }

        yy -= Screen.lineHeight;
        yy -= 2;
        MainCanvas.drawHighlightLine(g, x + 1, yy, x + w - 1, yy);
        MainCanvas.drawRightSoftKey(g);
    }

    /**
     * The clip widens with mapNameWidth to reveal text and banner from the centre out. Drawing
     * stops once mapNameY is a full image height above the top.
     */
    private static void paintMapName(Graphics g) {
        if (Camera.mapId != -1) {
            if (mapNameImage == null) {
                mapNameImage = ImageCache.load("/mapName.png");
            }

            if (mapNameY > 0 - mapNameImage.image.getHeight()) {
                MainCanvas.drawTextInRect(
                        g,
                        Camera.mapName,
                        99,
                        33,
                        Screen.width / 2,
                        mapNameY - 1,
                        (byte) 0,
                        Screen.width / 2 - mapNameWidth / 2,
                        0,
                        mapNameWidth,
                        Screen.height,
                        16777215,
                        true,
                        0
                );

                g.setClip(Screen.width / 2 - mapNameWidth / 2, 0, mapNameWidth, Screen.height);
                g.drawImage(mapNameImage.image, Screen.width / 2, mapNameY, 17);
            }
        }
    }

    private static void paintGate(Graphics g) {
        // On map 0, a non-zero Camera.currentMapId shows a bottom bar with the gate icon and that
        // destination's name.
        if (mapType == 0 && Camera.currentMapId != 0) {
            MainCanvas.drawButton(g, 2, Screen.height - 2 - Screen.lineHeight, Screen.width - 4, Screen.lineHeight, false);
            gateAnim.drawAt(g, null, 3, Screen.height - 3);
            MainCanvas.drawText(
                    g,
                    Camera.currentMapName,
                    99,
                    36,
                    16,
                    Screen.height - 3,
                    0,
                    3558183,
                    false,
                    0
            );
        }
    }

    private static void paintQuestPos(Graphics g) {
        if (Camera.mapId == 0) {
            // Needs questPosAnim and questPosImage, which loadMap loads only when the camera map
            // id is 0.
            questPosAnim.drawAt(g, questPosImage.image, questPosX - Camera.cameraX, questPosY - Camera.cameraY + offsetY);
        }
    }

    /**
     * The 7x7 clip shows one frame; the image is shifted 7 pixels left per direction. direction 0
     * is up, 1 down, 2 left, 3 right, as set in paintExitNames, e.g. 2 draws the image at x - 17.
     */
    public static void paintTriangle(Graphics g, int x, int y, int direction) {
        g.setClip(x - 3, y - 3, 7, 7);
        if (triangleImage == null) {
            triangleImage = ImageCache.load("/mapTri.png");
        }

        g.drawImage(triangleImage.image, x - 3 - direction * 7, y - 3, 0);
    }

    /**
     * A label is drawn only while its exit tile centre is outside the view. The point is pulled 3
     * to 4 pixels inside the nearest edge, an arrow is drawn there, and the text is set beside the
     * arrow.
     */
    private static void paintExitNames(Graphics g) {
        for (int i = 0; i < 4; i++) {
            if (exitNames[i] != null && Camera.exitSums != null) {
                int width = MainCanvas.font.stringWidth(exitNames[i]);
                int x = Camera.exitSums[i][0] * 16 + 8;
                int y = Camera.exitSums[i][1] * 16 + 8;
                boolean outside = true;

                switch (mapType) {
                    default:
                        if (x > Camera.cameraX && x < Camera.cameraX + Camera.viewWidth && y > Camera.cameraY && y < Camera.cameraY + Camera.viewHeight) {
                            outside = false;
                        }

                        if (outside) {
                            // Anchor values match the Graphics constants HCENTER 1, LEFT 4, RIGHT
                            // 8, TOP 16 and BOTTOM 32.
                            int anchor = 1;
                            byte direction = 0;
                            if (x < Camera.cameraX + 3) {
                                x = Camera.cameraX + 3;
                                anchor = 4;
                                direction = 2;
                            } else if (x > Camera.cameraX + Camera.viewWidth - 4 - width / 2) {
                                x = Camera.cameraX + Camera.viewWidth - 4;
                                anchor = 8;
                                direction = 3;
                            }

                            // A vertical clamp overrides the horizontal arrow direction. An exit
                            // that is off to the side but within view height anchors at the
                            // bottom.
                            if (y < Camera.cameraY + 3) {
                                y = Camera.cameraY + 3;
                                anchor |= 16;
                                direction = 0;
                            } else if (y > Camera.cameraY + Camera.viewHeight - 4) {
                                y = Camera.cameraY + Camera.viewHeight - 4;
                                anchor |= 32;
                                direction = 1;
                            } else {
                                anchor |= 32;
                            }

                            paintTriangle(g, x - Camera.cameraX, y - Camera.cameraY + offsetY, direction);
                            // The text is moved past the arrow, away from the edge it points to.
                            switch (direction) {
                                case 0:
                                    y += 4;
                                    break;
                                case 1:
                                    y -= 4;
                                    break;
                                case 2:
                                    x += 7;
                                    break;
                                case 3:
                                    x -= 7;
                            }

                            MainCanvas.drawText(
                                    g,
                                    exitNames[i],
                                    99,
                                    anchor,
                                    x - Camera.cameraX,
                                    y - Camera.cameraY + offsetY,
                                    0,
                                    9955447,
                                    true,
                                    0
                            );
                        }
                }
            }
        }
    }

    private static void updateSprites() {
        for (byte i = 0; i < spriteList.length; i++) {
            if (spriteList[i] != null) {
                spriteList[i].updateAnim();
            }
        }
    }

    /**
     * Per-frame order: gold, encounter steps, map transition, NPCs and bubble, banner, sprites,
     * quest marker, units, talk dialog, weather, gate icon, clouds and float texts.
     */
    public static void update() {
        updateGold();
        checkStepEvent();
        Camera.updateMapTransition();
        updateNpcStates();
        updateMapName();
        updateSprites();
        if (Camera.mapId == 0) {
            questPosAnim.advance();
            // When an animation reports an action other than 0, it is set back to 0, so it stays
            // on that action.
            if (questPosAnim.animIndex != 0) {
                questPosAnim.setAction(0);
            }
        }

        for (int i = 0; i < MainCanvas.players.length; i++) {
            MainCanvas.players[i].updateOnMap();
        }

        // Only subStates 8 and 9 need a per-frame tick; the fall-through cases do nothing more.
        switch (menuState) {
            case 1:
                switch (subState) {
                    case 8:
                    case 9:
                        TalkDialog.update();
                    default:
                }
            case 0:
        }

        if (Screen.effectsEnabled && Camera.mapId != 0 && Camera.mapId != -1) {
            WeatherEffects.update();
        }

        gateAnim.advance();
        if (gateAnim.animIndex != 0) {
            gateAnim.setAction(0);
        }

        if (cloudEffect != null) {
            cloudEffect.updateParticles();
        }

        updateGainCounter();
    }

    /**
     * Opens at most one chest per call: the first unopened one in the 3x3 tiles around the lead
     * unit. The item type is rolled from 0 to 7 with 5 and 6 rerolled. The level is mapLevel plus
     * or minus 1, kept within 1 to 25, e.g. mapLevel 1 can roll 0, which becomes 1. Type 7 also
     * gets an amount from 1 to 10. A full bag leaves the chest unopened.
     */
    private static void checkChestPickup() {
        for (byte i = 0; i < Camera.chestCells.length; i++) {
            if ((
                    Camera.chestCells[i][0] > 0 || Camera.chestCells[i][1] > 0) && Camera.eventFlags[mapType][i] == 0
            ) {
                byte heroGridX = MainCanvas.players[0].tileX;
                byte heroGridY = MainCanvas.players[0].tileY;
                if (Camera.chestCells[i][0] >= heroGridX - 1 && Camera.chestCells[i][0] <= heroGridX + 1 && Camera.chestCells[i][1] >= heroGridY - 1 && Camera.chestCells[i][1] <= heroGridY + 1) {
                    if (Item.freeSlots() > 0) {
                        byte type;
                        do {
                            type = (byte) MainCanvas.randomInt(0, 7);
                        } while (type == 5 || type == 6);

                        byte itemLevel = mapLevel;
                        byte level = (byte) MainCanvas.randomInt(itemLevel - 1, itemLevel + 1);
                        if (level < 1) {
                            level = 1;
                        } else if (level > 25) {
                            level = 25;
                        }

                        Item newItem;
                        if (type == 7) {
                            int amount = MainCanvas.randomInt(1, 10);
                            newItem = new Item(type, amount, level, false);
                        } else {
                            newItem = new Item(type, level, false);
                        }

                        Item.add(newItem);
                        addFloatText(newItem.getName(), newItem.getColor(false, true, true));
                        Camera.eventFlags[mapType][i] = 1;
                    } else {
                        GameMap.addFloatText("物品已满", 16777215);
                    }

                    return;
                }
            }
        }
    }

    /**
     * Runs only while the screen state is the dungeon scene. It releases one waiting text every 6
     * ticks. gainCounter resets on each release, so a second text queued in the same tick starts 6
     * ticks later. A released text rises from age 1 to 20, and its slot is freed on the tick after
     * that.
     */
    private static void updateGainCounter() {
        if (MainCanvas.screenState == MainCanvas.SCREEN_DUNGEONSCENE) {
            if (gainCounter < 6) {
                gainCounter++;
            }

            for (byte i = 0; i < floatTexts.length; i++) {
                if (floatTexts[i] != null) {
                    if (floatTextInfo[i][1] > 0 && floatTextInfo[i][1] < 20) {
                        floatTextInfo[i][1]++;
                    } else if (floatTextInfo[i][1] == 0) {
                        if (gainCounter >= 6) {
                            floatTextInfo[i][1] = 1;
                            gainCounter = 0;
                        }
                    } else {
                        floatTexts[i] = null;
                    }
                }
            }
        }
    }

    /**
     * Width grows 6 pixels per tick until it reaches twice the wider of text and image, then the
     * banner moves up 6 pixels per tick. For example, a widest size of 60 takes 20 ticks to open
     * to 120.
     */
    private static void updateMapName() {
        if (mapType != -1) {
            short textWidth;
            short imageWidth;
            if (mapNameImage == null) {
                mapNameImage = ImageCache.load("/mapName.png");
            }

            textWidth = (short) MainCanvas.font.stringWidth(Camera.mapName);
            imageWidth = (short) mapNameImage.image.getWidth();
            short maxWidth = textWidth > imageWidth ? textWidth : imageWidth;
            if (mapNameWidth < maxWidth * 2) {
                mapNameWidth += 6;
            } else if (mapNameY > 0 - mapNameImage.image.getHeight()) {
                mapNameY -= 6;
            }
        }
    }

    public static void updateGold() {
        goldAnim.advance();
        if (goldAnim.animIndex != 0) {
            // Resets to action 0 whenever the animation leaves it, using the screen size as
            // position.
            goldAnim.setActionAt(0, Screen.width, Screen.height);
        }
    }

    /**
     * Distances are written to every NPC on the current map. Only visible NPCs with a talk count
     * as candidates, and only within 32 pixels, two tiles.
     */
    private static void updateNpcStates() {
        int minDistance = 32;
        int closestNpcIdx = -1;

        // 查找最近的可交互 NPC
        for (int i = 0; i < npcs.length; i++) {
            if (npcs[i] == null) continue;
            if (npcs[i].mapId == Camera.mapId) {
                npcs[i].playerDistance = MainCanvas.approxDistance(
                        npcs[i].tileX * 16 + 8,
                        npcs[i].tileY * 16 + 8,
                        MainCanvas.players[0].pixelX,
                        MainCanvas.players[0].pixelY
                );

                if (npcs[i].visible && npcs[i].playerDistance < minDistance && npcs[i].hasTalk) {
                    minDistance = npcs[i].playerDistance;
                    closestNpcIdx = i;
                }
            }
        }

        // 更新气泡动画
        if (talkBubbleAnim != null) {
            talkBubbleAnim.advance();
        }

        // 气泡状态机
        if (closestNpcIdx > -1) {
            boolean npcChanged = (talkingNpc == null) || (talkingNpc != npcs[closestNpcIdx]);
            if (npcChanged) {
                // 切换到新 NPC
                talkingNpc = npcs[closestNpcIdx];
                talkBubbleAnim.setAction(0);
            } else {
                // 同一 NPC，确保气泡保持常亮
                if (talkBubbleAnim.animIndex == -1) {
                    talkBubbleAnim.setAction(1);
                }
            }
        } else {
            // 无可交互 NPC，关闭气泡
            if (talkingNpc != null) {
                if (talkBubbleAnim.animIndex == 1) {
                    talkBubbleAnim.setAction(2); // 播放收缩动画
                } else if (talkBubbleAnim.animIndex == -1) {
                    talkingNpc = null;
                }
            }
        }

        for (int i = 0; i < npcs.length; i++) {
            if (npcs[i] != null) {
                npcs[i].update();
            }
        }
    }

    /**
     * Steps count only while Camera.direction is positive and the map has enemy types. When the
     * count equals encounterSteps, it resets and scene 7 starts with parameter 5 at the lead
     * unit's tile. The direction is copied to lastGameAction on every call.
     */
    private static void checkStepEvent() {
        if (Camera.direction > 0 && Camera.enemyTypes[Camera.mapId][0] > 0) {
            if (MainCanvas.players[0].tileX != savedX || MainCanvas.players[0].tileY != savedY) {
                stepCounter++;
                savedX = MainCanvas.players[0].tileX;
                savedY = MainCanvas.players[0].tileY;
            }

            if (stepCounter == encounterSteps) {
                stepCounter = 0;
                GameFlow.enterSceneAt(
                        (byte) 7,
                        Camera.mapId,
                        (byte) 5,
                        (byte) -1,
                        MainCanvas.players[0].tileX,
                        MainCanvas.players[0].tileY
                );
            }
        }

        MainCanvas.lastGameAction = Camera.direction;
    }

    /**
     * While walking, keys go to the map and the lead unit; with a panel open, keys go to that
     * panel.
     */
    public static void handleInput() {
        switch (menuState) {
            case 0:
                updateMapInput();
                break;
            case 1:
                updateSubMenu();
        }
    }

    /**
     * Each panel index has an input handler; 8 and 9 both pass keys to TalkDialog.
     */
    private static void updateSubMenu() {
        switch (subState) {
            case 0:
                updateNpcMenu();
                break;
            case 1:
                updateQuestList();
                break;
            case 2:
                updateAcceptQuest();
                break;
            case 3:
                updateTaskFull();
                break;
            case 4:
                updateTaskAccepted();
                break;
            case 5:
                updateQuestLog();
                break;
            case 6:
                updateCompleteQuest();
                break;
            case 7:
                updateNoBag();
                break;
            case 8:
            case 9:
                TalkDialog.handleInput();
        }
    }

    /**
     * Any of keys 0, 1 or 2 closes the notice and returns to walking.
     */
    private static void updateTaskFull() {
        if (MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(2) || MainCanvas.pressedKeys.isPressed(1)) {
            menuState = 0;
        }
    }

    private static void updateNoBag() {
        if (MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(2) || MainCanvas.pressedKeys.isPressed(1)) {
            menuState = 0;
        }
    }

    private static void updateTaskAccepted() {
        if (MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(2) || MainCanvas.pressedKeys.isPressed(1)) {
            menuState = 0;
        }
    }

    /**
     * Key 1 goes back to the NPC dialog. Keys 0 and 2 complete the quest only if free slots cover
     * every reward item, otherwise they show the bag-full notice. Completion shows float texts,
     * gives points to each unit, adds funds, gives items and finishes kill and talk entries. It
     * then removes the first log slot with this quest id and refreshes every NPC's quest state.
     */
    private static void updateCompleteQuest() {
        if (MainCanvas.pressedKeys.isPressed(1)) {
            openNpcDialog();
        } else if (MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(2)) {
            if (Item.freeSlots() >= currentQuest.rewardItems.length) {
                // Completing quest 11 turns hints on and saves the settings.
                if (currentQuest.questId == 11) {
                    MainCanvas.hintsEnabled = true;
                    MainCanvas.saveSettings();
                }

                addFloatText(currentQuest.title + "完成!", 16777215);
                // Only non-repeatable quests set their finished bit, so repeatable ones can be
                // offered again by openQuestSelect.
                if (currentQuest.repeatable == 0) {
                    PlayerUnit.finishedQuests.setBit(currentQuest.questId, (byte) 1);
                }

                byte i = 0;
                addFloatText("经验+" + currentQuest.rewardPoints, 12320672);

                for (i = 0; i < MainCanvas.players.length; i++) {
                    if (MainCanvas.players[i].addExp(currentQuest.rewardPoints)) {
                        addFloatText(MainCanvas.players[i].name + "升级", 10985727);
                    }
                }

                MainCanvas.funds += currentQuest.bonusPoints;
                addFloatText("银币+" + currentQuest.bonusPoints, 15922920);

                for (i = 0; i < currentQuest.rewardItems.length; i++) {
                    Item.add(currentQuest.rewardItems[i]);
                    addFloatText(
                            "获得 " + currentQuest.rewardItems[i].getName(),
                            currentQuest.rewardItems[i].getColor(false, true, true)
                    );
                }

                for (i = 0; i < currentQuest.entries.length; i++) {
                    if (currentQuest.entries[i] instanceof EnemyHunt) {
                        ((EnemyHunt) currentQuest.entries[i]).finish();
                    } else if (currentQuest.entries[i] instanceof NpcTalk) {
                        ((NpcTalk) currentQuest.entries[i]).finish();
                    }
                }

                for (i = 0; i < PlayerUnit.units.length; i++) {
                    if (PlayerUnit.units[i] != null && PlayerUnit.units[i].questId == currentQuest.questId) {
                        PlayerUnit.units[i] = null;
                        break;
                    }
                }

                for (i = 0; i < npcs.length; i++) {
                    npcs[i].updateQuestState();
                }

                menuState = 0;
            } else {
                subState = 7;
            }
        }
    }

    /**
     * Confirming puts the quest in the first empty log slot; with no empty slot the log-full
     * notice opens. Key 1 goes back to the quest list.
     */
    private static void updateAcceptQuest() {
        currentQuest.moveSelection(currentQuest.textLines);
        if (MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(2)) {
            boolean logFull = true;

            for (byte i = 0; i < PlayerUnit.units.length; i++) {
                if (PlayerUnit.units[i] == null) {
                    logFull = false;
                    acceptQuest(i);
                    break;
                }
            }

            if (logFull) {
                subState = 3;
            }
        } else if (MainCanvas.pressedKeys.isPressed(1)) {
            openQuestSelect();
        }
    }

    /**
     * Delivery items of talk entries are handed over when the quest is accepted, before NPC quest
     * states are refreshed.
     */
    private static void acceptQuest(byte idx) {
        PlayerUnit.units[idx] = currentQuest;

        for (int i = 0; i < currentQuest.entries.length; i++) {
            if (currentQuest.entries[i] instanceof NpcTalk) {
                ((NpcTalk) currentQuest.entries[i]).giveDeliveryItem();
            }
        }

        for (int i = 0; i < npcs.length; i++) {
            npcs[i].updateQuestState();
        }

        subState = 4;
    }

    /**
     * Up and down wrap, e.g. with 3 quests, up from 0 goes to 2. With none, the index can go to
     * -1, so confirming checks optionCount first. Key 1 goes back to the NPC dialog.
     */
    private static void updateQuestList() {
        if (MainCanvas.pressedKeys.isPressed(3)) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = (byte) (optionCount - 1);
            }
        } else if (MainCanvas.pressedKeys.isPressed(4)) {
            selectedIndex++;
            if (selectedIndex > optionCount - 1) {
                selectedIndex = 0;
            }
        } else if (MainCanvas.pressedKeys.isPressed(2)) {
            if (optionCount > 0) {
                currentQuest = (Quest) questList.get(new Byte(selectedIndex));
                // Quests with a positive accept talk id play that talk before the accept panel;
                // the rest open it directly.
                if (currentQuest.acceptTalkId > 0) {
                    openAcceptTalk();
                } else {
                    openQuestAcceptMenu();
                }
            }
        } else if (MainCanvas.pressedKeys.isPressed(1)) {
            openNpcDialog();
        }
    }

    private static void openAcceptTalk() {
        showTalk(currentQuest.acceptTalkId);
        // subState 8 hands painting, update and input to TalkDialog.
        subState = 8;
    }

    private static void openCompleteTalk() {
        showTalk(currentQuest.completeTalkId);
        subState = 9;
    }

    /**
     * Same wrapping as the quest list. Key 1 closes the menu entirely rather than going back to
     * the NPC dialog.
     */
    private static void updateQuestLog() {
        if (MainCanvas.pressedKeys.isPressed(3)) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = (byte) (optionCount - 1);
            }
        } else if (MainCanvas.pressedKeys.isPressed(4)) {
            selectedIndex++;
            if (selectedIndex > optionCount - 1) {
                selectedIndex = 0;
            }
        } else if (MainCanvas.pressedKeys.isPressed(2)) {
            if (optionCount > 0) {
                currentQuest = (Quest) returnQuestList.get(new Byte(selectedIndex));
                if (currentQuest.completeTalkId > 0) {
                    openCompleteTalk();
                } else {
                    openCompleteDialog();
                }
            }
        } else if (MainCanvas.pressedKeys.isPressed(1)) {
            menuState = 0;
        }
    }

    /**
     * Up and down skip disabled actions with do-while loops; the outer check keeps them from
     * looping forever when all four are off. Key 1 closes the menu whether or not any action is
     * enabled.
     */
    private static void updateNpcMenu() {
        if (npcActionEnabled[0] || npcActionEnabled[1] || npcActionEnabled[2] || npcActionEnabled[3]) {
            if (MainCanvas.pressedKeys.isPressed(3)) {
                do {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 3;
                    }
                } while (!npcActionEnabled[selectedIndex]);
            } else if (MainCanvas.pressedKeys.isPressed(4)) {
                do {
                    selectedIndex++;
                    if (selectedIndex > 3) {
                        selectedIndex = 0;
                    }
                } while (!npcActionEnabled[selectedIndex]);
            } else if (MainCanvas.pressedKeys.isPressed(2)) {
                if (selectedIndex == 0) {
                    openQuestSelect();
                } else if (selectedIndex == 1) {
                    openNpcShop();
                } else if (selectedIndex == 2) {
                    openNpcSmith();
                } else if (selectedIndex == 3) {
                    startNpcBattle();
                }
            }
        }

        if (MainCanvas.pressedKeys.isPressed(1)) {
            menuState = 0;
        }
    }

    /**
     * The NPC is handed to ShopPanel before the scene switch with parameter 8.
     */
    private static void openNpcShop() {
        menuState = 0;
        ShopPanel.setNpc(talkingNpc);
        GameFlow.enterSceneAt(
                (byte) 7,
                Camera.mapId,
                (byte) 8,
                (byte) -1,
                MainCanvas.players[0].tileX,
                MainCanvas.players[0].tileY
        );
    }

    private static void openNpcSmith() {
        menuState = 0;
        GameFlow.enterSceneAt(
                (byte) 7,
                Camera.mapId,
                (byte) 9,
                (byte) -1,
                MainCanvas.players[0].tileX,
                MainCanvas.players[0].tileY
        );
    }

    /**
     * Battle bytes go into battleData before the scene switch with parameter 5.
     */
    private static void startNpcBattle() {
        menuState = 0;
        byte[] bytes = MainCanvas.tacticInfo
                .getByteArray(
                        new StringBuffer().append("npc").append(talkingNpc.npcId).append(".battle").toString()
                );

        battleData = bytes;
        GameFlow.enterSceneAt(
                (byte) 7,
                Camera.mapId,
                (byte) 5,
                (byte) -1,
                MainCanvas.players[0].tileX,
                MainCanvas.players[0].tileY
        );
    }

    /**
     * Held keys are read only while walking; in either panel state they are ignored.
     */
    public static void handleHeldKeys() {
        switch (menuState) {
            case 0:
                updatePlayerAction();
                break;
            case 1:
            case 2:
        }
    }

    /**
     * With a gate destination selected, key 0 or 2 fades into that map using its config key
     * mapN.enterDir. Otherwise key 0 enters scene 7 with parameter 6 at the lead unit's tile. Key
     * 2 opens the nearby NPC's dialog and then tries a chest.
     */
    private static void updateMapInput() {
        MainCanvas.players[0].handleKeyPress();
        Camera.readDirection();
        if (Camera.currentMapId != 0) {
            if (MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(2)) {
                GameFlow.enterSceneFaded(
                        (byte) 7,
                        mapType,
                        (byte) 7,
                        Camera.currentMapId,
                        (byte) MainCanvas.tacticInfo
                                .getInt(new StringBuffer().append("map").append(Camera.currentMapId).append(".enterDir").toString())
                );
            }
        } else if (MainCanvas.pressedKeys.isPressed(0)) {
            GameFlow.enterSceneAt(
                    (byte) 7,
                    Camera.mapId,
                    (byte) 6,
                    (byte) -1,
                    MainCanvas.players[0].tileX,
                    MainCanvas.players[0].tileY
            );
        } else if (MainCanvas.pressedKeys.isPressed(2)) {
            if (talkingNpc != null) {
                openNpcDialog();
            }

            checkChestPickup();
            System.out.println(PlayerUnit.finishedQuests.toString());
        } else if (MainCanvas.pressedKeys.isPressed(1)) {
        }
    }

    /**
     * Quest states 2, 3 and 7 open the return list: logged quests that this NPC ends and that are
     * complete. Other states open the action menu. The text area shrinks by one line per list row
     * or enabled action. For example, panelHeight 160, lineHeight 16 and two enabled actions give
     * 160 - 16 - 16 - 16 = 112.
     */
    private static void openNpcDialog() {
        byte count;
        int i;
        switch (talkingNpc.questState) {
            case 2:
            case 3:
            case 7:
                returnQuestList = new Hashtable();
                count = 0;

                for (i = 0; i < talkingNpc.questEnds.length; i++) {
                    if (talkingNpc.questEnds[i] > 0) {
                        for (int j = 0; j < PlayerUnit.units.length; j++) {
                            if (PlayerUnit.units[j] != null && talkingNpc.questEnds[i] == PlayerUnit.units[j].questId && PlayerUnit.units[j].isComplete()) {
                                Quest quest = PlayerUnit.units[j];
                                returnQuestList.put(new Byte(count), quest);
                                count++;
                            }
                        }
                    }
                }

                selectedIndex = 0;
                optionCount = (byte) returnQuestList.size();
                // One line each for title, label and every quest, plus 4 pixels, e.g. two quests
                // give 160 - 64 - 4 = 92.
                int h = panelHeight - Screen.lineHeight * (1 + returnQuestList.size() + 1) - 4;
                textLines = MainCanvas.splitText(talkingNpc.info, panelWidth, h);
                textScroll = 0;
                menuState = 1;
                subState = 5;
                break;
            default:
                h = panelHeight - Screen.lineHeight;
                // Quest states 5, 6 and 8 enable the quest action; a first sell item of "-1"
                // disables the shop.
                if (talkingNpc.questState == 5 || talkingNpc.questState == 8 || talkingNpc.questState == 6) {
                    npcActionEnabled[0] = true;
                    h -= Screen.lineHeight;
                } else {
                    npcActionEnabled[0] = false;
                }

                if (!talkingNpc.sellItems[0].equals("-1")) {
                    npcActionEnabled[1] = true;
                    h -= Screen.lineHeight;
                } else {
                    npcActionEnabled[1] = false;
                }

                if (MainCanvas.tacticInfo
                        .getInt(new StringBuffer().append("npc").append(talkingNpc.npcId).append(".smith").toString()) == 1) {
                    npcActionEnabled[2] = true;
                    h -= Screen.lineHeight;
                } else {
                    npcActionEnabled[2] = false;
                }

                byte[] battleData = MainCanvas.tacticInfo
                        .getByteArray(new StringBuffer().append("npc").append(talkingNpc.npcId).append(".battle").toString());
                // A negative first battle byte means the NPC has no battle.
                if (battleData[0] >= 0) {
                    npcActionEnabled[3] = true;
                    h -= Screen.lineHeight;
                } else {
                    npcActionEnabled[3] = false;
                }

                selectedIndex = 0;

                // Moves the selection to the first enabled action. With none enabled it ends at 4,
                // and the check in updateNpcMenu keeps it from being used as an index.
                for (i = 0; i < 4 && !npcActionEnabled[selectedIndex]; i++) {
                    selectedIndex++;
                }

                textLines = MainCanvas.splitText(talkingNpc.info, panelWidth, h);
                textScroll = 0;
                menuState = 1;
                subState = 0;
        }
    }

    /**
     * Lists quests this NPC starts that have a positive id, are not finished, are not already in
     * the log, and whose prerequisite is finished. A missing NPC or start list closes the menu.
     */
    private static void openQuestSelect() {
        if (talkingNpc == null) {
            menuState = 0;
        } else if (talkingNpc.questStarts == null) {
            menuState = 0;
        } else {
            questList = new Hashtable();
            byte count = 0;

            for (byte i = 0; i < talkingNpc.questStarts.length; i++) {
                if (talkingNpc.questStarts[i] > 0
                        && !PlayerUnit.finishedQuests.isSet(talkingNpc.questStarts[i])
                        && !PlayerUnit.hasQuest(talkingNpc.questStarts[i])
                        && PlayerUnit.finishedQuests.isSet(Quest.readPrerequisite(talkingNpc.questStarts[i]))) {
                    Quest quest = new Quest(talkingNpc.questStarts[i], true);
                    questList.put(new Byte(count), quest);
                    count++;
                }
            }

            selectedIndex = 0;
            optionCount = (byte) questList.size();
            subState = 1;
        }
    }

    /**
     * Resets the selection to the first reward item before showing the accept panel.
     */
    public static void openQuestAcceptMenu() {
        selectedIndex = 0;
        optionCount = (byte) currentQuest.rewardItems.length;
        subState = 2;
    }

    public static void openCompleteDialog() {
        selectedIndex = 0;
        optionCount = (byte) currentQuest.rewardItems.length;
        subState = 6;
    }

    /**
     * Each held-key tick releases the lead unit's key state and clears the camera direction.
     */
    private static void updatePlayerAction() {
        MainCanvas.players[0].handleKeyRelease();
        Camera.resetDirection();
    }

    static {
        // optionCount starts at 4, so npcActionEnabled gets one slot for each action that
        // updateNpcMenu dispatches.
        exitNames = new String[4];
        optionCount = 4;
        npcActionEnabled = new boolean[optionCount];
    }
}
