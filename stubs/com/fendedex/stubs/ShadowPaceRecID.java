package com.fendedex.stubs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Plain stand-in for the vendor's native ID-card reader librecidcard (com.fendedex.lib.PaceRecID),
 * as a Robolectric shadow. It reads no text from pixels: Recog takes the card's printed fields from
 * a UTF-8 file beside the image, named as the image plus ".txt", with lines "type=N" and
 * "F=text" (F the field number). Open is the engine's licence check and refuses unless a test
 * itself calls setLicensed(true).
 */
@Implements(className = "com.fendedex.lib.PaceRecID", isInAndroidSdk = false)
public class ShadowPaceRecID {

	private static final Charset EUC_KR = Charset.forName("EUC-KR");

	private static boolean licensed = false;
	private static long lastHandle = 0;
	private static final Map<Long, Engine> engines = new HashMap<>();

	/** One open engine: the image set on it and the fields that Recog read. */
	private static final class Engine {
		String imagePath;
		BufferedImage image;
		final Map<Integer, String> fields = new HashMap<>();
	}

	/** For tests only: whether Open accepts the licence. */
	public static void setLicensed(boolean accepted) {
		licensed = accepted;
	}

	@Resetter
	public static void reset() {
		licensed = false;
		engines.clear();
	}

	@Implementation
	protected static void __staticInitializer__() {
		// keeps System.loadLibrary("recidcard") from running
	}

	@Implementation
	protected static long Open(String licenseFilename) {
		if (!licensed) {
			return 0;
		}
		engines.put(++lastHandle, new Engine());
		return lastHandle;
	}

	@Implementation
	protected static int Close(long h) {
		engines.remove(h);
		return 1;
	}

	@Implementation
	protected static int SetImageByFile(long h, int nScanObjectType, String srcImagePath) {
		Engine engine = engines.get(h);
		try {
			engine.image = ImageIO.read(new File(srcImagePath));
		} catch (IOException e) {
			engine.image = null;
		}
		engine.imagePath = srcImagePath;
		return engine.image == null ? 0 : 1;
	}

	@Implementation
	protected static int Recog(long h) {
		Engine engine = engines.get(h);
		engine.fields.clear();
		int type = 0;
		try {
			for (String line : Files.readAllLines(new File(engine.imagePath + ".txt").toPath(), StandardCharsets.UTF_8)) {
				int eq = line.indexOf('=');
				if (eq <= 0) {
					continue;
				}
				String key = line.substring(0, eq).trim();
				String value = line.substring(eq + 1);
				if (key.equals("type")) {
					type = Integer.parseInt(value.trim());
				} else {
					engine.fields.put(Integer.parseInt(key), value);
				}
			}
		} catch (IOException | NumberFormatException e) {
			return 0;
		}
		return type;
	}

	@Implementation
	protected static int GetResult(long h, int nField, int[] rect, byte[] buf, int nBufLen) {
		Engine engine = engines.get(h);
		String text = engine.fields.get(nField);
		if (text == null) {
			return 0;
		}
		byte[] encoded = text.getBytes(EUC_KR);
		int length = Math.min(Math.min(encoded.length, nBufLen), buf.length);
		Arrays.fill(buf, (byte) 0);
		System.arraycopy(encoded, 0, buf, 0, length);
		int[] bounds = {0, 0, engine.image.getWidth(), engine.image.getHeight()};
		System.arraycopy(bounds, 0, rect, 0, Math.min(4, rect.length));
		return 1;
	}

	@Implementation
	protected static int FreeImage(long h) {
		Engine engine = engines.get(h);
		if (engine == null || engine.image == null) {
			return 0;
		}
		engine.image = null;
		return 1;
	}

	/** The card image scaled to width x height, as JPEG bytes of the given quality. */
	@Implementation
	protected static byte[] SaveResultImageMemory(long h, int code, int mode, int quality, int width, int height) {
		BufferedImage image = engines.get(h).image;
		int right = image.getWidth() - 1;
		int bottom = image.getHeight() - 1;
		int[][] whole = {{0, 0}, {right, 0}, {right, bottom}, {0, bottom}};
		return ShadowPaceDetectPaper.warpJpeg(image, whole, width, height, quality);
	}

	@Implementation
	protected static int SetCheckIDResult(long h, int nCheckID) {
		return 1;
	}

	@Implementation
	protected static int SetCheckBWCopy(long h, int nCheck) {
		return 1;
	}
}
