/*
 * Loads an image and rebuilds it with alpha through fixPixel. Each non-white pixel's brightest
 * channel sets its alpha, and its colors are stretched toward 255; one specific color becomes
 * fully transparent.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageLoader2 {
	public static Image loadImage(String path) {
		if (!path.startsWith("/")) path = new StringBuffer("/").append(path)
				.toString();
		int width = 0;
		int height = 0;
		int[] pixels = null;
		try {
			Image image = Image.createImage(path);
			width = image.getWidth();
			height = image.getHeight();
			pixels = new int[width * height];
			image.getRGB(pixels, 0, width, 0, 0, width, height);
			for (int i = 0; i < width * height; i++)
				pixels[i] = fixPixel(pixels[i]);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Image.createRGBImage(pixels, width, height, true);
	}

	// opaque white stays; other pixels get an alpha from their brightest channel
	private static int fixPixel(int pixel) {
		if (pixel != -1) {
			int blue = pixel & 0xff;
			int green = (pixel & 0xff00) >> 8;
			int red = (pixel & 0xff0000) >> 16;
			int alpha;
			if (pixel == -12952981) {
				alpha = 0;
			} else {
				int maxChannel = 0;
				if (red > maxChannel) maxChannel = red;
				if (green > maxChannel) maxChannel = green;
				if (blue > maxChannel) maxChannel = blue;
				// Example: pixel (128, 64, 0) gives maxChannel 50. The channels become 256, 128
				// and 0, red is clamped to 255, and alpha is 127.
				maxChannel = maxChannel * 100 / 255;
				// Black gives maxChannel 0, so its channels stay as they are with alpha 0.
				if (maxChannel > 0) {
					red = red * 100 / maxChannel;
					green = green * 100 / maxChannel;
					blue = blue * 100 / maxChannel;
				}
				alpha = 255 * maxChannel / 100;
				if (blue > 255) blue = 255;
				if (green > 255) green = 255;
				if (red > 255) red = 255;
				if (alpha > 255) alpha = 255;
			}
			pixel = ((alpha << 24) | (red << 16) | (green << 8) | blue);
		}
		return pixel;
	}
}
