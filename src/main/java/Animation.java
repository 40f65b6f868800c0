/*
 * Plays frame animations loaded through AnimData. Each action is a list of parts, and each part
 * holds a hold count and a sequence index. Each sequence is a list of pieces cut from source
 * regions of an image. setAction or setActionAt starts an action, and advance steps it once per
 * call, setting animIndex to -1 when the parts run out. draw or drawAt paints the current part's
 * sequence piece by piece through drawPart. An optional overlay image, per-region remaps and a
 * scale let a piece be taken from another column or row of the image, or be hidden.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Plays frame animations built from image regions of loaded animation data
public class Animation {

    public AnimData data;
    /**
     * -1 means no action is playing, so draw, drawAt and advance do nothing.
     */
    public byte animIndex = -1;
    /**
     * Sum of the hold counts of the current action's parts, kept in a byte, so totals above 127
     * wrap.
     */
    public byte totalFrames;
    public byte action;
    public byte partIndex;
    public byte tick;
    public byte drawIndex;
    /**
     * Calls of advance left before the next part is entered.
     */
    public byte holdTicks;
    public byte scale;
    public short offsetX, offsetY;
    public Image image;
    public byte[] overlayParts;
    /**
     * Each entry is {regionIndex, axis}, where axis 0 shifts along x and axis 1 along y.
     */
    public byte[][] remaps;

    public Animation(String name) {
        data = AnimData.load(name);
    }

    // Scale factor 1..N indicates the amount of columns. 0 means hide that piece entirely
    public Animation(String name, Image image, byte[] overlayIndices, byte[][] offsets, byte scaleFactor) {
        data = AnimData.load(name);
        this.image = image;
        overlayParts = overlayIndices;
        remaps = offsets;
        // For example, scaleFactor 3 gives scale 2, so a remapped piece on axis 0 is read two
        // region widths to the right. scaleFactor 0 gives -1, which hides the piece.
        scale = (byte) (scaleFactor - 1);
    }

    /**
     * Returns null so callers clear their reference in one assignment, as in anim =
     * Animation.release(anim).
     */
    public static Animation release(Animation anim) {
        if (anim != null) {
            // Free the shared sheet
            if (anim.data.sheet != null) {
                anim.data.sheet = ImageCache.release(anim.data.sheet);
            }

            // Remove the animation data from the cache so new instances load again
            AnimData.cache.remove(anim.data.path);
        }

        return null;
    }

    // Set the top-left offset used for drawing
    public void setPosition(int x, int y) {
        offsetX = (short) x;
        offsetY = (short) y;
    }

    public void setAction(int actionId) {
        action = (byte) actionId;
        animIndex = (byte) actionId;
        partIndex = 0;
        // Starts at hold minus one because advance decrements in the same call that enters a part,
        // so every part lasts its hold count of advance calls. With hold 2, holdTicks is 1, the
        // first advance leaves 0 and the second moves on.
        holdTicks = (byte) (data.actions[action][partIndex][0] - 1);
        tick = 0;
        totalFrames = 0;

        for (int i = 0; i < data.actions[action].length; i++) {
            totalFrames += data.actions[action][i][0];
        }
    }

    public void setActionAt(int actionId, int x, int y) {
        action = (byte) actionId;
        offsetX = (short) x;
        offsetY = (short) y;
        animIndex = (byte) actionId;
        partIndex = 0;
        holdTicks = (byte) (data.actions[action][partIndex][0] - 1);
        tick = 0;
        totalFrames = 0;

        for (int i = 0; i < data.actions[action].length; i++) {
            totalFrames += data.actions[action][i][0];
        }
    }

    // Draw at the stored position
    public void draw(Graphics g, Image image) {
        if (animIndex != -1) {
            // Element 1 of the current part picks the sequence whose pieces are drawn.
            drawIndex = data.actions[action][partIndex][1];
            drawFrames(g, image, drawIndex);
        }
    }

    // Update position and draw
    public void drawAt(Graphics g, Image image, int x, int y) {
        if (animIndex != -1) {
            setPosition(x, y);
            drawIndex = data.actions[action][partIndex][1];
            drawFrames(g, image, drawIndex);
        }
    }

    public void drawFrames(Graphics g, Image image, int action) {
        for (int i = 0; i < data.sequenceLengths[action]; i++) {
            drawPart(g, image, action, i);
        }
    }

    public void drawPart(Graphics g, Image image, int action, int partIndex) {
        // frameValues gives {region, transform} for each piece, and frameExtras gives its {x, y}
        // offset from the stored position. regions gives the {sx, sy, width, height} source
        // rectangle.
        byte regionIndex = data.frameValues[action][partIndex][0];
        int x = offsetX + data.frameExtras[action][partIndex][0];
        int y = offsetY + data.frameExtras[action][partIndex][1];
        int sx = data.regions[regionIndex][0];
        int sy = data.regions[regionIndex][1];
        short width = data.regions[regionIndex][2];
        short height = data.regions[regionIndex][3];
        int visible = 1;

        // Handle overlay scaling
        if (remaps != null) {
            // Only the first remap entry for the region applies.
            for (int i = 0; i < remaps.length; i++) {
                if (regionIndex == remaps[i][0]) {
                    if (scale >= 0) {
                        switch (remaps[i][1]) {
                            case 0:
                                sx += scale * width;
                                break;
                            case 1:
                                sy += scale * height;
                                break;
                        }

                        break;
                    }

                    visible = 0;
                    break;
                }
            }
        }

        if (visible != 0) {
            byte transform = data.frameValues[action][partIndex][1];

            switch (transform) {
                // MIDP Sprite transforms 4 to 7 turn the region by 90 or 270 degrees, so the drawn
                // piece is height wide and width tall.
                case 4:
                case 5:
                case 6:
                case 7:
                    g.setClip(x, y, height, width);
                    break;
                default:
                    g.setClip(x, y, width, height);
            }

            // A loaded sheet takes precedence over the image passed in.
            if (data.sheet != null) {
                drawRegionPart(g, data.sheet.image, transform, sx, sy, width, height, x, y);
            } else {
                drawRegionPart(g, image, transform, sx, sy, width, height, x, y);
            }

            // A region listed in overlayParts is painted a second time from the overlay image,
            // over the base piece.
            if (this.image != null) {
                for (int i = 0; i < overlayParts.length; i++) {
                    if (regionIndex == overlayParts[i]) {
                        drawRegionPart(g, this.image, transform, sx, sy, width, height, x, y);
                        return;
                    }
                }
            }
        }
    }

    public static void drawRegionPart(Graphics g, Image image,
            int transform, int sx, int sy, int width, int height, int dx, int dy) {
        // With no transform, the whole image is drawn shifted so the region lands at dx, dy, and
        // the clip set in drawPart cuts it down to the region.
        if (transform == 0) {
            g.drawImage(image, dx - sx, dy - sy, 0);
        } else {
            g.drawRegion(image, sx, sy, width, height, transform, dx, dy, 0);
        }
    }

    // Call every frame to update animation
    public void advance() {
        if (animIndex != -1) {
            if (holdTicks < 1) {
                partIndex++;

                if (partIndex < data.partCounts[action]) {
                    holdTicks = data.actions[action][partIndex][0];
                } else {
                    animIndex = -1;
                }
            }

            holdTicks--;
            tick++;
        }
    }
}
