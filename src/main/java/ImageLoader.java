/*
 * Reads an image file, passes each ARGB pixel through recolor, and builds a new image that keeps
 * the resulting alpha. recolor scales each colour so its brightest channel reaches full, and turns
 * the pixel's brightness into its opacity.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 加载图片，并处理颜色，默认去掉黑色像素。
 */
public class ImageLoader {

	/**
	 * 读取图片，将图片色彩饱和度提高，去掉黑色像素，生成新的图片
	 */
	public static Image loadImage(String fileName) {
		if (!fileName.startsWith("/")) {
			fileName = new StringBuffer().append("/").append(fileName)
					.toString();
		}
		int width = 0;
		int height = 0;
		Image image = null;
		int[] imageInts = null;
		try {
			image = Image.createImage(fileName);
			width = image.getWidth();
			height = image.getHeight();
			imageInts = new int[width * height];
			image.getRGB(imageInts, 0, width, 0, 0, width, height);
			for (int i = 0; i < width * height; i++) {
				imageInts[i] = recolor(imageInts[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Image.createRGBImage(imageInts, width, height, true);
	}
	/**
	 * 去掉黑色像素，完善透明效果，提高色彩饱和度，rgb最大值饱和，亮度决定透明度。
	 */
	private static int recolor(int argb0) {
		// Opaque white is returned unchanged. Every other pixel's own alpha is replaced.
		if ((argb0 & 0xffffffff) != 0xffffffff) {		//非不透明白色像素
			int a;
			int r = (argb0 & 0x00ff0000) >> 16;
			int g = (argb0 & 0x0000ff00) >> 8;
			int b = (argb0 & 0x000000ff);
			// This one fixed colour is made fully transparent.
			if (argb0 == 0xff3a5a6b) {		//该颜色直接设为透明
				a = 0x00;
			} else {
				int max = 0;
				if (r > max)
					max = r;
				if (g > max)
					max = g;
				if (b > max)
					max = b;
				// Example: 0xff804020 has max 128 and rr 50, so r becomes 256 clamped to 255, g
				// 128, b 64 and a 127, giving 0x7fff8040. Black has rr 0, so its colour is kept
				// and it gets alpha 0.
				int rr = max * 100 / 255;
				if (rr > 0) {
					r = r * 100 / rr;
					g = g * 100 / rr;
					b = b * 100 / rr;
				}
				a = rr * 255 / 100;
				if (b > 255)
					b = 255;
				if (g > 255)
					g = 255;
				if (r > 255)
					r = 255;
				if (a > 255)
					a = 255;
			}
			return a << 24 | r << 16 | g << 8 | b;
		}
		return argb0;
	}
}
