/*
 * Robolectric shadow in which Detect reads only the first width * height bytes, the Y plane, while
 * Warp decodes a JPEG and computes its luminance; both get their corners from findQuad. Warp and
 * WarpManual then share write, which samples the quad into the output size through warpJpeg and
 * saves the JPEG to path. Every method returns 1 on success and 0 on any failure.
 */
package com.fendedex.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the vendor's native libdetectpaper (com.fendedex.lib.PaceDetectPaper), as a
 * Robolectric shadow. It finds the document as the region clearly brighter than its background,
 * takes its four extreme points as the corners, and warps with a bilinear map of those corners.
 */
@Implements(className = "com.fendedex.lib.PaceDetectPaper", isInAndroidSdk = false)
public class ShadowPaceDetectPaper {

	/** Least difference between the brightest and darkest pixel that counts as a document. */
	private static final int MIN_CONTRAST = 64;
	/** Least share of the image, in percent, that the bright region must cover. */
	private static final int MIN_AREA_PERCENT = 2;

	@Implementation
	protected static void __staticInitializer__() {
		// keeps System.loadLibrary("detectpaper") from running
	}

	/** Finds the document in the Y plane of an NV21 frame; corners are {x, y} in frame pixels. */
	@Implementation
	protected static int Detect(int width, int height, int imgMode, byte[] frame, int mode,
			int[] lefttop, int[] righttop, int[] rightbottom, int[] leftbottom) {
		if (frame == null || frame.length < width * height) {
			return 0;
		}
		int[] luma = new int[width * height];
		for (int i = 0; i < luma.length; i++) {
			luma[i] = frame[i] & 0xff;
		}
		int[][] quad = findQuad(luma, width, height);
		if (quad == null) {
			return 0;
		}
		int[][] out = {lefttop, righttop, rightbottom, leftbottom};
		for (int i = 0; i < 4; i++) {
			out[i][0] = quad[i][0];
			out[i][1] = quad[i][1];
		}
		return 1;
	}

	/** Decodes the JPEG, finds the document and writes it, straightened, as a JPEG at path. */
	@Implementation
	protected static int Warp(int byteCount, int unused1, int unused2, byte[] jpeg, int mode,
			int outWidth, int outHeight, int quality, String path) {
		BufferedImage image = decode(jpeg);
		if (image == null) {
			return 0;
		}
		int[][] quad = findQuad(luminance(image), image.getWidth(), image.getHeight());
		if (quad == null) {
			return 0;
		}
		return write(image, quad, outWidth, outHeight, quality, path);
	}

	/** As Warp, with the corners given: top-left, top-right, bottom-right, bottom-left. */
	@Implementation
	protected static int WarpManual(int byteCount, int unused1, int unused2, byte[] image, int mode,
			int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3,
			int outWidth, int outHeight, int quality, String path) {
		BufferedImage decoded = decode(image);
		if (decoded == null) {
			return 0;
		}
		int[][] quad = {{x0, y0}, {x1, y1}, {x2, y2}, {x3, y3}};
		return write(decoded, quad, outWidth, outHeight, quality, path);
	}

	private static BufferedImage decode(byte[] bytes) {
		try {
			return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Maps the quad (top-left, top-right, bottom-right, bottom-left) bilinearly onto an
	 * outWidth x outHeight image and encodes it as a JPEG of the given quality (0-100).
	 */
	static byte[] warpJpeg(BufferedImage src, int[][] quad, int outWidth, int outHeight, int quality) {
		BufferedImage out = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < outHeight; y++) {
			float v = outHeight > 1 ? (float) y / (outHeight - 1) : 0f;
			for (int x = 0; x < outWidth; x++) {
				float u = outWidth > 1 ? (float) x / (outWidth - 1) : 0f;
				float sx = (1 - u) * (1 - v) * quad[0][0] + u * (1 - v) * quad[1][0]
						+ u * v * quad[2][0] + (1 - u) * v * quad[3][0];
				float sy = (1 - u) * (1 - v) * quad[0][1] + u * (1 - v) * quad[1][1]
						+ u * v * quad[2][1] + (1 - u) * v * quad[3][1];
				int px = Math.min(src.getWidth() - 1, Math.max(0, Math.round(sx)));
				int py = Math.min(src.getHeight() - 1, Math.max(0, Math.round(sy)));
				out.setRGB(x, y, src.getRGB(px, py));
			}
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(bytes)) {
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(Math.min(100, Math.max(0, quality)) / 100f);
			writer.setOutput(stream);
			writer.write(null, new IIOImage(out, null, null), param);
		} catch (IOException e) {
			return null;
		} finally {
			writer.dispose();
		}
		return bytes.toByteArray();
	}

	private static int write(BufferedImage image, int[][] quad, int outWidth, int outHeight,
			int quality, String path) {
		byte[] jpeg = warpJpeg(image, quad, outWidth, outHeight, quality);
		if (jpeg == null) {
			return 0;
		}
		try (FileOutputStream fos = new FileOutputStream(path)) {
			fos.write(jpeg);
			return 1;
		} catch (IOException e) {
			return 0;
		}
	}

	private static int[] luminance(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
		for (int i = 0; i < rgb.length; i++) {
			int c = rgb[i];
			rgb[i] = (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
		}
		return rgb;
	}

	/**
	 * The corners of the region brighter than the midpoint of the darkest and brightest pixel:
	 * top-left has the least x + y, top-right the most x - y, bottom-right the most x + y and
	 * bottom-left the most y - x. Null when the contrast is too low or the region too small.
	 */
	private static int[][] findQuad(int[] luma, int width, int height) {
		int min = 255;
		int max = 0;
		for (int l : luma) {
			min = Math.min(min, l);
			max = Math.max(max, l);
		}
		if (max - min < MIN_CONTRAST) {
			return null;
		}
		int threshold = (min + max) / 2;
		int[][] quad = new int[4][2];
		int[] best = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
		long count = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (luma[y * width + x] <= threshold) {
					continue;
				}
				count++;
				int[] score = {x + y, x - y, x + y, y - x};
				for (int i = 0; i < 4; i++) {
					if (i == 0 ? score[i] < best[i] : score[i] > best[i]) {
						best[i] = score[i];
						quad[i][0] = x;
						quad[i][1] = y;
					}
				}
			}
		}
		if (count * 100 < (long) width * height * MIN_AREA_PERCENT) {
			return null;
		}
		return quad;
	}
}
