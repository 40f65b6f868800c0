/*
 * Plays one scripted conversation. show reads speaker names from "/talk.info" and the lines for
 * one talk id from "/t<id>.talk", then pages through them. Each line gets its speaker's name as a
 * prefix, is counted in rows of charsPerLine characters, and handleInput consumes one row per key
 * press by raising scrollY, which update eases scrollShown toward. Speaker portraits load on first
 * use. Passing the last line releases them, ends every NPC's talk, and for GameMap.subState 8 or 9
 * opens the quest accept or complete dialog.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class TalkDialog {
    public static TalkDialog instance = new TalkDialog();
    public static byte talkId;
    /**
     * Index of the final line.
     */
    private static int lastLine;
    private static int lineIndex;
    private static String currentText;
    private static int charsPerLine;
    /**
     * Rows of the current line not yet scrolled past; zero or less moves to the next line.
     */
    private static int linesLeft;
    /**
     * Target scroll offset; scrollShown is the offset actually drawn and trails it.
     */
    private static int scrollY;
    private static int scrollShown;
    /**
     * Counts down from 5 and restarts, only while the text is not scrolling.
     */
    private static int blinkTimer;
    private static final int boxWidth;
    private static final int boxHeight;
    public static String[] speakerNames;
    public static byte totalTalks;
    public static byte[] speakerIds;
    public static String[] lines;
    public static byte[] lineFaces;
    /**
     * Pairs of speaker name and portrait animation path.
     */
    public static final String[][] portraitTable;
    private static boolean hasPortrait;
    /**
     * Taken from lineFaces; update turns it into an animation action.
     */
    private static byte portraitFrame;
    public static Animation currentPortrait;
    public static Tile currentScene;
    private static ImageCache tutorialImage;
    private static boolean pageChanged;
    private static byte entryCount;
    /**
     * Index into both speakerNames and portraits for the current line.
     */
    private static byte speakerIndex;
    private static Animation[] portraits;
    private static String talkKey;

    public static void show(byte id) {
        talkId = id;
        // e.g. id 13 gives "talk.13".
        talkKey = new StringBuffer().append("talk.").append(id).toString();
        loadTalkData(id);
        initPaging();
        // Case 13 places both players and then falls through to the camera centering, which runs
        // for every id while a map is active.
        switch(id) {
            case 13:
                MainCanvas.players[0].placeAt((byte)16, (byte)15, (byte)8);
                MainCanvas.players[1].placeAt((byte)15, (byte)14, (byte)8);
            default:
                if(Camera.mapId != -1) {
                    Camera.setView(MainCanvas.players[0].pixelX - Screen.width / 2, MainCanvas.players[0].pixelY - GameMap.viewHeight / 2, Screen.width, GameMap.viewHeight);
                }
        }
    }

    private static void loadTalkData(byte id) {
        String path = new StringBuffer().append("/t").append(id).append(".talk").toString();
        System.currentTimeMillis();

        try {
            InputStream infoInput = instance.getClass().getResourceAsStream("/talk.info");
            // talk.info holds a count byte, that many UTF names, then the totalTalks byte.
            DataInputStream infoStream = new DataInputStream(infoInput);
            byte nameCount = infoStream.readByte();
            speakerNames = new String[nameCount];

            for(int index = 0; index < nameCount; ++index) {
                speakerNames[index] = infoStream.readUTF();
            }

            totalTalks = infoStream.readByte();
            infoStream.close();
            infoInput.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            InputStream talkInput = instance.getClass().getResourceAsStream(path);
            DataInputStream talkStream = new DataInputStream(talkInput);
            // Each line record is a speaker byte, a UTF text and a face byte, in that order.
            byte lineCount = talkStream.readByte();
            speakerIds = new byte[lineCount];
            lines = new String[lineCount];
            lineFaces = new byte[lineCount];

            for(int index = 0; index < lineCount; ++index) {
                speakerIds[index] = talkStream.readByte();
                lines[index] = talkStream.readUTF();
                lineFaces[index] = talkStream.readByte();
            }

            talkStream.close();
            talkInput.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private static void initPaging() {
        // Example: width 176, charWidth 12 gives 170/12 - 1 = 13 characters per row.
        charsPerLine = (Screen.width - 3 * 2) / Screen.charWidth - 1;
        lastLine = lines.length - 1;
        lineIndex = 0;
        entryCount = (byte)speakerNames.length;
        // A fresh array per show, sized to the speaker list so speaker ids index it directly.
        portraits = new Animation[entryCount];
        resetState();
        loadCurrentLine();
    }

    private static void resetState() {
        currentText = null;
        linesLeft = 0;
        hasPortrait = false;
        portraitFrame = 0;
    }

    private static void loadCurrentLine() {
        currentText = lines[lineIndex];
        speakerIndex = speakerIds[lineIndex];
        String speaker = speakerNames[speakerIndex];
        hasPortrait = true;
        portraitFrame = lineFaces[lineIndex];
        // A portrait loads only the first time its speaker talks; a speaker missing from
        // portraitTable keeps a null entry, and render then skips it.
        if(portraits[speakerIndex] == null) {
            try {
                for(int index = 0; index < portraitTable.length; ++index) {
                    if(speaker.equals(portraitTable[index][0])) {
                        portraits[speakerIndex] = new Animation(portraitTable[index][1]);
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                hasPortrait = false;
            }
        }

        if(speaker.equals("教学")) {
            int tutorialIndex = -1;
            switch(lineIndex) {
                case 2:
                    tutorialIndex = 0;
                    break;
                case 3:
                    tutorialIndex = 1;
                    break;
                case 4:
                    tutorialIndex = 2;
                    break;
                case 5:
                    tutorialIndex = 3;
                    break;
                case 6:
                    tutorialIndex = 4;
                    break;
                case 8:
                    tutorialIndex = 5;
                    break;
                case 9:
                    tutorialIndex = 6;
                    break;
                case 10:
                    tutorialIndex = 7;
                    break;
                case 11:
                    tutorialIndex = 8;
            }

            tutorialImage = ImageCache.release(tutorialImage);
            if(tutorialIndex != -1) {
                tutorialImage = ImageCache.load(new StringBuffer().append("tutorial").append(tutorialIndex).append(".png").toString());
            }
        }

        currentText = new StringBuffer().append(speaker).append("：").append(currentText).toString();
        // Rounds the row count up. Example: 27 characters at 13 per row gives 2 with a remainder,
        // so 3 rows.
        if(currentText.length() % charsPerLine == 0) {
            linesLeft = currentText.length() / charsPerLine;
        } else {
            linesLeft = currentText.length() / charsPerLine + 1;
        }

        // Each new line starts unscrolled.
        scrollY = 0;
        scrollShown = 0;
    }

    public static void render(Graphics g) {
        MainCanvas.drawFramedPanel(g, 2, Screen.height - 2 - boxHeight, boxWidth, boxHeight);
        int textHeight = Screen.lineHeight * 2;
        if(currentText != null) {
            // The text is shifted up by scrollShown inside an area two lines tall, so scrolling
            // reveals later rows.
            MainCanvas.drawTextLayout(g, currentText, charsPerLine, 0, 3, Screen.height - 1 - textHeight - scrollShown, 0, 3, Screen.height - 1 - textHeight, Screen.width - 3 * 2, textHeight, 3558183, false, 0);
        }

        //绘制头像开始
        if(hasPortrait && portraits != null && portraits[speakerIndex] != null) {
            // Odd lines put the portrait at the left edge and even lines at the right edge.
            if(lineIndex % 2 == 1) {
                portraits[speakerIndex].drawAt(g, null, 0, Screen.height - 2 * 2 - boxHeight);
            } else {
                portraits[speakerIndex].drawAt(g, null,  Screen.width, Screen.height - 2 * 2 - boxHeight);
            }
        }
    }

    public static void update() {
        for(int index = 0; index < portraits.length; ++index) {
            if(portraits[index] != null && speakerIndex == index) {
                portraits[index].advance();
                byte action;
                if(lineIndex % 2 == 1) {
                    // Odd lines use action portraitFrame*2 and even lines portraitFrame*2+1,
                    // matching the side chosen in render.
                    action = (byte)(portraitFrame * 2);
                } else {
                    action = (byte)(portraitFrame * 2 + 1);
                }

                if(portraits[index].animIndex != action) {
                    portraits[index].setAction(action);
                }
            }
        }

        if(scrollShown < scrollY) {
            // Moves half the remaining distance each tick, at least one pixel. Example: target 16
            // from 0 goes 8, 12, 14, 15, 16.
            int step = (scrollY - scrollShown) / 2;
            if(step < 1) {
                step = 1;
            }

            scrollShown += step;
        } else if(scrollShown > scrollY) {
            int step = (scrollShown - scrollY) / 2;
            if(step < 1) {
                step = 1;
            }

            scrollShown -= step;
        } else {
            --blinkTimer;
            if(blinkTimer < 0) {
                blinkTimer = 5;
            }
        }

    }

    public static void handleInput() {
        // Key 4 or 2 scrolls one row and consumes one row of the current line.
        if(MainCanvas.pressedKeys.isPressed(4) || MainCanvas.pressedKeys.isPressed(2)) {
            scrollY += Screen.lineHeight;
            --linesLeft;
            if(linesLeft <= 0) {
                // Before the last line this only flags the page change; loading happens below.
                if(lineIndex < lastLine) {
                    ++lineIndex;
                    pageChanged = true;
                }
                else{
                    // 对话结束
                    switch(GameMap.subState){
                        case 8:
                            GameMap.openQuestAcceptMenu();
                            break;
                        case 9:
                            GameMap.openCompleteDialog();
                            break;
                    }
                    // Releases every loaded portrait so the next show starts without them.
                    if(portraits != null) {
                        for (byte index = 0; index < portraits.length; ++index) {
                            if (portraits[index] != null) {
                                portraits[index] = Animation.release(portraits[index]);
                            }
                        }
                    }
                    for (byte index = 0; index < GameMap.npcs.length; ++index) {
                        GameMap.npcs[index].endTalk();
                    }
                }
            }

            // Loads the next line, which also resets both scroll values.
            if(pageChanged) {
                resetState();
                loadCurrentLine();
                pageChanged = false;
            }
        }
    }

    static {
        // The box spans the screen minus a 2-pixel margin on each side and is two lines tall.
        boxWidth = Screen.width - 2 * 2;
        boxHeight = Screen.lineHeight * 2;
        portraitTable = new String[][]{{"林云", "/headPlayer.ani"}, {"小虎", "/headPanda.ani"}, {"胡媚", "/headHuMei.ani"}};
    }
}
