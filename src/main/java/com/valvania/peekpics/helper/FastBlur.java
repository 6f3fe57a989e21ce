package com.valvania.peekpics.helper;

import android.graphics.Bitmap;

/**
 * Box blur: one horizontal and one vertical pass of a running average over 2 * radius + 1
 * pixels, per channel (alpha included). Edges repeat the border pixel.
 */
public class FastBlur {

	/**
	 * Blurs the bitmap. With canReuseInBitmap the source is blurred in place (it must then be
	 * mutable), else a copy is blurred. A radius below 1 returns the bitmap unchanged.
	 */
	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(sentBitmap.getConfig(), true);
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		blurPass(pix, tmp, w, h, radius, 1, w);
		blurPass(tmp, pix, h, w, radius, w, 1);
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Blurs lines of length len; step is the distance between neighbours on a line and
	 * lineStep the distance between the starts of two lines.
	 */
	private static void blurPass(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
		int div = 2 * radius + 1;
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[start + clamp(i, len) * step];
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int i = 0; i < len; i++) {
				out[start + i * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				int pOut = in[start + clamp(i - radius, len) * step];
				int pIn = in[start + clamp(i + radius + 1, len) * step];
				a += (pIn >>> 24) - (pOut >>> 24);
				r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				b += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}

	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
}
