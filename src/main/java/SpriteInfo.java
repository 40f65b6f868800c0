/*
 * Describes one tactic-screen sprite using MainCanvas.tacticInfo keys made from "sp" and the
 * index: a file list, a map name and a block id. The animation and image load on the first draw,
 * and release drops them.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteInfo
{
    public byte index;
    public Animation anim;
    public ImageCache sprite;
    public String mapName;
    public short blockId;
    public String[] fileNames;

    public SpriteInfo(byte index)
    {
        this.index = index;
        fileNames = MainCanvas.tacticInfo.getStringArray("sp" + index + ".file");
        mapName = MainCanvas.tacticInfo.getString("sp" + index + ".map");
        blockId = (short) MainCanvas.tacticInfo.getInt("sp" + index + ".block");
    }

    public void release()
    {
        if (anim != null)
        {
            anim = Animation.release(anim);
            sprite = ImageCache.release(sprite);
        }
    }

    public void draw(Graphics g, int x, int y)
    {
        if (anim == null)
        {
            anim = new Animation(fileNames[0]);
            sprite = ImageCache.load(fileNames[1]);
        }
        anim.drawAt(g, sprite.image, x, y);
    }

    public void updateAnim()
    {
        if (anim != null)
        {
            anim.advance();
            // The third file entry is parsed on every tick; a non-numeric entry throws
            // NumberFormatException.
            byte actionIndex = Byte.parseByte(fileNames[2]);
            if (anim.animIndex != actionIndex)
            {
                anim.setAction(actionIndex);
            }
        }
    }
}
