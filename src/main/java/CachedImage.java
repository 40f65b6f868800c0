/*
 * Keeps one CachedImage per resource path, adding a leading slash so "a.png" and "/a.png" share an
 * entry. Creation loads the image at once only when processed is true, running gc first if free
 * memory is 50000 bytes or less. Otherwise getImage loads it on first use. unload drops only the
 * image and keeps the entry, so the next getImage reloads it.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class CachedImage
{
	private String path;

	private Image image;

	private boolean processed;

	public static Hashtable cache = new Hashtable();

	public static CachedImage load(String imagePath, boolean processed)
	{
		if (cache == null)
			cache = new Hashtable();
		if (!imagePath.startsWith("/"))
			imagePath = new StringBuffer("/").append(imagePath).toString();
		CachedImage ci = (CachedImage) cache.get(imagePath);
		if (ci == null) {
                cache.put(imagePath, create(imagePath, processed));
                ci = (CachedImage) cache.get(imagePath);
        }
		return ci;
	}

	public static CachedImage unload(CachedImage ci)
	{
		if (ci != null)
			ci.image = null;
		return ci;
	}

	private static CachedImage create(String imagePath, boolean processed)
	{
		CachedImage ci = new CachedImage();
		try {
            ci.path = imagePath;
            ci.processed = false;
            if (processed) {
				if (Runtime.getRuntime().freeMemory() <= 50000L)
					System.gc();
				ci.image = Image.createImage(imagePath);
			}
		}
		catch (IOException e) {
            e.printStackTrace();
        }
		return ci;
	}

	private void ensureLoaded()
	{
		if (image == null)
			if (processed)
				image = ImageLoader2.loadImage(path);
			else
			{
				// A failed load is printed and leaves image null, so getImage can return null.
				try {
                    image = Image.createImage(path);
                }
				catch (Exception e) {
                    e.printStackTrace();
                }
			}
	}

	public Image getImage()
	{
		ensureLoaded();
		return image;
	}
}
