/*
 * Runs a story roll: lines of text from /storyRoll.info appear one at a time, each fading in,
 * holding and fading out over a scrolling two-layer backdrop with five animated figures, and the
 * scene changes after the last line. start loads the text, images, animations and optional music
 * into static fields, update advances the fade phase and scroll positions each frame, paint draws
 * from those fields, and release frees them. All state is static, so start must run before update
 * or paint.
 */
import javax.microedition.lcdui.Graphics;

public class RollScreen
{

    private static int rollType;
    private static int phase;
    private static int lineIndex;
    private static ImageCache titleImage;
    private static String[] lines;
    private static int alpha;
    private static int holdTimer;
    /**
     * Number of frames a line stays fully shown. The input handlers set it to 24 or 1, and start
     * never resets it, so a changed value carries into later rolls.
     */
    private static int holdTime = 44;
    public static AudioPlayer bgm;
    private static ImageCache backImage;
    private static ImageCache frontImage;
    /**
     * The two x fields of each layer are the left edges of two side-by-side copies of that layer's
     * image, which leapfrog each other in update to tile the scroll.
     */
    private static short backX;
    private static short frontX;
    private static short backX2;
    private static short frontX2;
    private static Animation[] figures;
    private static ImageCache[] figureImages;
    private static int figureOffset;
    /**
     * One row per figure: starting x, y below the top of the backdrop, and the animation action
     * the figure should show.
     */
    private static short[][] figureLayout;

    public static void start(int type)
    {
        phase = 0;
        lineIndex = 0;
        // rollType is set to 0 before the branch below, so the rollStart resources are the ones
        // loaded.
        rollType = 0;
        MainCanvas.storyRollInfo = new ConfigFile("/storyRoll.info");
        if (rollType == 0)
        {
            RollScreen.loadRoll("rollStart");
            GameFlow.bumpProgress();
        }
        else if (rollType == 1)
        {
            RollScreen.loadRoll("rollEnd");
            GameFlow.bumpProgress();
        }

        if (MainCanvas.updatesEnabled)
        {
            bgm = new AudioPlayer("/rollBGM.mid", "audio/midi", true, false);
            bgm.play();
        }
        GameFlow.bumpProgress();
    }

    private static void loadRoll(String prefix)
    {
        if (rollType == 1)
        {
            titleImage = ImageCache.load(new StringBuffer().append("/").append(prefix).append(".png").toString());
        }

        // The count comes from the key prefix plus .sum, and the lines come from keys numbered
        // from 1. For example, a sum of 3 reads rollStart1 to rollStart3 into lines[0] to
        // lines[2].
        lines = new String[MainCanvas.storyRollInfo.getInt(new StringBuffer().append(prefix).append(".sum").toString())];
        for (int i = 0; i < lines.length; i++)
        {
            lines[i] = MainCanvas.storyRollInfo.getString(new StringBuffer().append(prefix).append(i + 1).toString());
        }

        if (rollType == 0)
        {
            backImage = ImageCache.load("/rollStartBack.png");
            frontImage = ImageCache.load("/rollStartFront.png");
            backX = 0;
            frontX = 0;
            backX2 = (short) (backImage.image.getWidth());
            frontX2 = (short) (frontImage.image.getWidth());
            figures = new Animation[5];
            for (byte i = 0; i < 5; i++)
            {
                figures[i] = new Animation(new StringBuffer().append("/rollStart").append(i).append(".ani").toString());
            }

            figureImages = new ImageCache[5];
            for (byte i = 0; i < 5; i++)
            {
                figureImages[i] = ImageCache.load(new StringBuffer().append("/rollStart").append(i).append(".png").toString());
            }

            // Figure i starts at x = 240 * (i + 1), so at figureOffset 0 the first stands at 240
            // and the fifth at 1200, and they enter from the right as the offset falls.
            figureLayout = new short[][]
                    {
                        {
                            (240), (92), 0
                        },
                        {
                            (240) * 2, (92), 0
                        },
                        {
                            (240) * 3, (92), 0
                        },
                        {
                            (240) * 4, (92), 0
                        },
                        {
                            (240) * 5, (92), 0
                        }
                    };


        }
    }

    public static void release()
    {
        titleImage = ImageCache.release(titleImage);
        lines = null;
        if (MainCanvas.updatesEnabled)
        {
            bgm.release();
            bgm = null;
        }
        MainCanvas.storyRollInfo = null;
        // Layer and figure resources exist only for rollType 0. The null checks skip any slot that
        // was never loaded.
        if (rollType == 0)
        {
            backImage = ImageCache.release(backImage);
            frontImage = ImageCache.release(frontImage);
            if (figures != null)
            {
                for (byte i = 0; i < figures.length; i++)
                {
                    if (figures[i] != null)
                    {
                        figures[i] = Animation.release(figures[i]);
                    }
                }
            }
            figures = null;
            if (figureImages != null)
            {
                for (byte i = 0; i < figureImages.length; i++)
                {
                    if (figureImages[i] != null)
                    {
                        figureImages[i] = ImageCache.release(figureImages[i]);
                    }
                }
            }
            figureImages = null;
        }
    }

    public static void paint(Graphics g)
    {
        g.setClip(0, 0, Screen.width, Screen.height);

        g.setColor(0x000000);

        g.fillRect(0, 0, Screen.width, Screen.height);
        if (RollScreen.rollType == 0)
        {

            g.setClip(0, 0, Screen.width, Screen.height);
            g.drawImage(backImage.image, backX, 34, 0);

            g.drawImage(backImage.image, backX2, 34, 0);

            // The figures are drawn between the back and front layers, so the front layer overlaps
            // them.
            for (byte i = 0; i < RollScreen.figureLayout.length; i++)
            {
                RollScreen.figures[i].drawAt(g, RollScreen.figureImages[i].image, RollScreen.figureOffset + RollScreen.figureLayout[i][0], 34 + RollScreen.figureLayout[i][1]);
            }

            g.setClip(0, 0, Screen.width, Screen.height);
            // The front layer is anchored at its bottom-left corner, so its bottom edge sits at y
            // 162 whatever the image height.
            g.drawImage(frontImage.image, frontX, 162, Graphics.BOTTOM | Graphics.LEFT);

            g.drawImage(frontImage.image, frontX2, 162, Graphics.BOTTOM | Graphics.LEFT);

            g.setClip(0, 0, Screen.width, Screen.height);
            g.setColor(0x000000);
            // Black 24-pixel bars cover both sides of the 130-pixel band that starts at y 34,
            // hiding the layers and figures as they scroll in and out.
            int d = 24;
            g.fillRect(0, 34, d, 130);
            g.fillRect(Screen.width - d, 34, d, 130);


        }

        // The current line is centred at y 172 with alpha as its fade value. The width argument is
        // the number of character cells that fit across the screen.
        MainCanvas.drawText(g, lines[lineIndex], Screen.width / Screen.charWidth, 17, Screen.width / 2, 172, 1, alpha, false, 0);
    }

    public static void update()
    {
        WeatherEffects.update();

        // Each line passes through phase 0 (fade in), 1 (hold) and 2 (fade out), and then phase 0
        // starts the next line.
        switch (RollScreen.phase)
        {
        case 0:
            RollScreen.updateFadeIn();
            break;
        case 1:
            RollScreen.updateHold();
            break;
        case 2:
            RollScreen.updateFadeOut();
        }

        if (rollType == 0)
        {
            // The back layer and figureOffset move 4 pixels per frame, so the figures keep pace
            // with the back layer, while the front layer moves 8.
            backX -= 4;
            backX2 -= 4;

            frontX -= 8;
            frontX2 -= 8;

            // A copy that has moved fully off the left edge jumps two widths to the right, landing
            // just after the other copy. With a 240-pixel image, backX reaches -244 after 61
            // frames and becomes 236, while backX2 is at -4.
            if (backX < ((0 - backImage.image.getWidth())))
            {
                backX += backImage.image.getWidth() * 2;
            }
            if (backX2 < ((0 - backImage.image.getWidth()) - 1))
            {
                backX2 += backImage.image.getWidth() * 2;
            }
            if (frontX < ((0 - frontImage.image.getWidth()) - 1))
            {
                frontX += frontImage.image.getWidth() * 2;
            }
            if (frontX2 < ((0 - frontImage.image.getWidth()) - 1))
            {
                frontX2 += frontImage.image.getWidth() * 2;
            }
            figureOffset -= 4;

            // After each advance, any figure whose animIndex differs from its layout action is set
            // back to that action.
            for (byte i = 0; i < figureLayout.length; i++)
            {
                figures[i].advance();
                if (figures[i].animIndex != figureLayout[i][2])
                {
                    figures[i].setAction(figureLayout[i][2]);
                }
            }


        }
    }

    private static void updateFadeIn()
    {
        // Each step adds 0x22 to every byte of alpha. Starting from 0, it reads 0xEEEEEE after 7
        // frames, and on the 8th it passes 0xFFFFFF, where it is clamped and the hold begins.
        alpha += 0x222222;
        if (alpha >= 0xffffff)
        {
            alpha = 0xffffff;
            holdTimer = 0;
            phase = 1;
        }
    }

    private static void updateHold()
    {
        holdTimer++;
        if (holdTimer >= holdTime)
        {
            phase = 2;
        }
    }

    private static void updateFadeOut()
    {
        // The fade-out mirrors the fade-in: 0xFFFFFF drops to 0x111111 after 7 frames and below 0
        // on the 8th.
        alpha -= 0x222222;
        if (alpha <= 0)
        {
            alpha = 0;
            phase = 0;
            // After the last line, lineIndex stays where it is and the scene chosen by rollType is
            // entered.
            if (lineIndex < lines.length - 1)
            {
                lineIndex++;
            }
            else
            {
                switch (rollType)
                {
                case 0:
                    GameFlow.enterSceneAt(4, (byte) -1, 7, (byte) 1, 16, 15);
                    break;
                case 1:
                    GameFlow.enterScene(4, (byte) -1, 2, (byte) -1);
                }
            }
        }
    }

    public static void handleInput()
    {
        Camera.readDirection();
        // Key bit 2 shortens the hold to 24 frames, and bit 4 cuts it to 1 frame, so lines pass
        // almost as fast as they fade.
        if (MainCanvas.pressedKeys.isBitSet(2))
        {
            holdTime = 24;
        }
        else if (MainCanvas.pressedKeys.isBitSet(4))
        {
            holdTime = 1;
        }
    }

    public static void handleSkip()
    {
        Camera.resetDirection();
        // Releasing bit 4 puts the hold back to 24 frames after the 1-frame hold set while it was
        // pressed.
        if (MainCanvas.releasedKeys.isBitSet(4))
        {
            holdTime = 24;
        }
    }
}
