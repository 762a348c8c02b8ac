/*
 * Draws one 640 x 480 scene, dark grey with an optional white quad. It hands the scene out as a
 * JPEG for captures and as an NV21 frame for preview callbacks, so detection and capture see the
 * same corners.
 */
package com.fendedex.lib;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Pictures made for the tests: a white quad on a dark background. */
final class TestImages {

	/** The quad's corners: top-left, top-right, bottom-right, bottom-left. */
	static final int[][] QUAD = {{160, 100}, {500, 120}, {480, 380}, {140, 360}};

	private TestImages() {
	}

	static BufferedImage quadImage(int width, int height, boolean withQuad) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// Grey 30 against white 255 is far above the contrast of 64 that ShadowPaceDetectPaper
		// requires.
		g.setColor(new Color(30, 30, 30));
		g.fillRect(0, 0, width, height);
		if (withQuad) {
			g.setColor(Color.WHITE);
			g.fillPolygon(new int[] {QUAD[0][0], QUAD[1][0], QUAD[2][0], QUAD[3][0]},
					new int[] {QUAD[0][1], QUAD[1][1], QUAD[2][1], QUAD[3][1]}, 4);
		}
		g.dispose();
		return image;
	}

	static byte[] jpeg(boolean withQuad) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(quadImage(640, 480, withQuad), "jpeg", out);
		return out.toByteArray();
	}

	/** An NV21 frame: the image's luminance as the Y plane, then neutral chroma. */
	static byte[] nv21(boolean withQuad) {
		BufferedImage image = quadImage(640, 480, withQuad);
		// 640 * 480 luma bytes plus half as many for interleaved chroma makes 460800. The 128 fill
		// is neutral chroma, and the Y part is overwritten below.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < 480; y++) {
			for (int x = 0; x < 640; x++) {
				// The low byte is blue, which equals the luminance because the scene is grey.
				frame[y * 640 + x] = (byte) (image.getRGB(x, y) & 0xff);
			}
		}
		return frame;
	}
}
