/*
 * Caches loaded images in one static table, so each file is read only once. Plain images are keyed
 * by their path with a leading slash, and recoloured ones by the same path prefixed with ~. Each
 * entry keeps its key in path, so release removes the right one.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * 图片加载类，使得图片加载效率更高 不必每次读新的相同的图片
 */
public class ImageCache {
	public String path;
	public Image image;
	/**
	 * Shared by both loaders; keys look like /a.png or ~/a.png.
	 */
	public static Hashtable cache = new Hashtable();

	/**
	 * 加载原图，不做修改。
	 */
	public static ImageCache load(String fileName) {
		if (cache == null) {
			cache = new Hashtable();
		}
		// Adds the leading slash so that a.png and /a.png share one entry.
		if (!fileName.startsWith("/")) {
			fileName = new StringBuffer().append("/").append(fileName)
					.toString();
		}
		ImageCache info = (ImageCache) cache.get(fileName);
		if (info == null) {
			// A failed load still stores an entry whose image is null, so later calls return it
			// without trying again.
			cache.put(fileName, createPlain(fileName));
			info = (ImageCache) cache.get(fileName);
		}
		return info;
	}
	/**
	 * 加载色彩饱和的图片。处理色彩，去除黑边。
	 */
	public static ImageCache loadRecolored(String fileName) {
		if (cache == null) {
			cache = new Hashtable();
		}
		if (!fileName.startsWith("/")) {
			fileName = new StringBuffer().append("/").append(fileName)
					.toString();
		}
		ImageCache info = (ImageCache) cache.get("~" + fileName);
		if (info == null) {
			//生成新的图片，存放在cache里
			cache.put("~" + fileName, createRecolored(fileName));
			//取新图片
			info = (ImageCache) cache.get("~" + fileName);
		}
		return info;
	}

	public static ImageCache release(ImageCache imageInfo) {
		if (imageInfo != null) {
			cache.remove(imageInfo.path);
		}
		// Returns null so a caller can clear its field in one line, as in x = release(x).
		return null;
	}
	/**
	 * 加载处理色彩的图片，色彩更加饱和。
	 */
	private static ImageCache createRecolored(String fileName) {
		ImageCache imageInfo = new ImageCache();
		try {
			// Holds the cache key rather than the file path, so release finds this entry.
			imageInfo.path = "~" + fileName;
			imageInfo.image = ImageLoader.loadImage(fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageInfo;
	}
	/**
	 * 加载原图，不做处理
	 */
	private static ImageCache createPlain(String fileName) {
		ImageCache imageInfo = new ImageCache();
		try {
			imageInfo.path = fileName;
			imageInfo.image = Image.createImage(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imageInfo;
	}

}
