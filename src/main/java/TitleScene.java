/*
 * Shows two logo images in turn on a white screen, switching every 2000 ms, then leaves scene 0
 * for scene 2 (the menu) through GameFlow.enterScene. init must run before paint or update.
 * release unloads the images and drops the list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TitleScene
{

    private static byte index;
    private static Vector images;
    private static long lastSwitchTime;

    public static void init()
    {

        images = new Vector();
        images.addElement(CachedImage.load("dream.png", false));
        images.addElement(CachedImage.load("logoM.png", false));
        index = 0;
        lastSwitchTime = 0;

    }

    public static void paint(Graphics g)
    {

        g.setColor(0xFFFFFF);
        g.setClip(0, 0, Screen.width, Screen.height);
        g.fillRect(0, 0, Screen.width, Screen.height);

        if (images.size() > 0 && index <= images.size()) g.drawImage(((CachedImage) images.elementAt(index)).getImage(), Screen.width / 2, Screen.height / 2, g.HCENTER | g.VCENTER);

    }

    public static void update()
    {

        // The clock starts on the first update call, so the first image stays a full 2000 ms from
        // then.
        if (lastSwitchTime == 0) lastSwitchTime = System.currentTimeMillis();

        if (System.currentTimeMillis() - lastSwitchTime >= 2000)
        {

            ++index;

            lastSwitchTime = System.currentTimeMillis();

            if (images.size() <= index)
            {
                // Stepping the index back keeps paint drawing the last image while the next scene
                // starts.
                index--;
                GameFlow.enterScene(0, (byte) -1, 2, (byte) -1);

            }

        }

    }

    public static void release()
    {
        if (images != null)
        {
            for (int i = 0; i < images.size(); i++)
            {
                CachedImage.unload((CachedImage) images.elementAt(i));
            }
            images.removeAllElements();
            images = null;
        }
    }

}
