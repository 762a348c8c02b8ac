/*
 * Reads card images through PaceIdCardRecognition under the ShadowPaceRecID shadow. A static flag
 * grants the licence, and the fields come from key=value lines in a text file named after the
 * image plus ".txt". The tests check that init is refused without the licence. They check how the
 * fields of a resident card (type 1) and a driver licence (type 3) land in RecognitionResult. They
 * also check that release removes the cache folder.
 */
package com.fendedex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fendedex.stubs.ShadowPaceRecID;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaceIdCardRecognitionTest {

	private static final String RSRC = "recidcard.rsrc";
	private static final String CFG = "recidcard.cfg";

	private Activity activity;
	private PaceIdCardRecognition recognition;
	private File card;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		recognition = new PaceIdCardRecognition(activity);
		card = new File(activity.getFilesDir(), "card.jpg");
		// A white quad on a dark 640 x 480 JPEG, written where init can read it by absolute path.
		Files.write(card.toPath(), TestImages.jpeg(true));
	}

	/** Behind the test's own licence, reads the card with these lines in its fields file. */
	private RecognitionResult read(String... lines) throws Exception {
		ShadowPaceRecID.setLicensed(true);
		// The fields file is rewritten on each call, so a test's lines replace any earlier ones.
		Files.write(new File(card.getPath() + ".txt").toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		assertTrue(recognition.init(RSRC, CFG, card.getAbsolutePath()));
		RecognitionResult result = new RecognitionResult();
		assertTrue(recognition.recognition(result));
		return result;
	}

	@Test
	public void initIsRefusedWithoutLicence() {
		assertFalse(recognition.init(RSRC, CFG, card.getAbsolutePath()));
		assertFalse(recognition.recognition(new RecognitionResult()));
		assertFalse(recognition.release());
	}

	@Test
	public void residentCardIsRead() throws Exception {
		// Spaces and the NUL byte are removed from each value: "900101 - 1234567" becomes
		// "900101-1234567" and "2015. 3. 2." becomes "2015.3.2.".
		RecognitionResult result = read("type=1", "1=900101 - 1234567", "2=홍 길\0동", "3=2015. 3. 2.", "7=A 1", "8=B 2");

		assertEquals(1, result.type);
		assertEquals("900101-1234567", result.idNumber);
		assertEquals("홍길동", result.name);
		assertEquals("2015.3.2.", result.publish);
		assertEquals("A1", result.idNumber1);
		assertEquals("B2", result.idNumber2);
		// The reported rectangle spans the whole 640 x 480 picture.
		assertArrayEquals(new int[] {0, 0, 640, 480}, result.rectIdNumber);
		// With no key 5 given, licenseNumber stays null.
		assertNull(result.licenseNumber);
		// arrCardImg holds the card as a 1020 x 632 JPEG.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(result.arrCardImg));
		assertEquals(1020, image.getWidth());
		assertEquals(632, image.getHeight());

		assertTrue(recognition.release());
		assertFalse(new File(activity.getCacheDir(), "PaceIdCardRecog").exists());
	}

	@Test
	public void driverLicenceIsRead() throws Exception {
		// Keys 4 to 6 fill licenseRenewal, licenseNumber and licenseCheckDigit; key 3 is given,
		// but publish stays null for type 3.
		RecognitionResult result = read("type=3", "1=900101-1234567", "2=김철수", "3=2015.3.2.", "4=2030. 12. 31.", "5=11-12-345678-90", "6=A1 B2");

		assertEquals(3, result.type);
		assertEquals("김철수", result.name);
		assertEquals("2030.12.31.", result.licenseRenewal);
		assertEquals("11-12-345678-90", result.licenseNumber);
		assertEquals("A1B2", result.licenseCheckDigit);
		assertNull(result.publish);
		assertTrue(recognition.release());
	}

	@Test
	public void cardWithoutFieldsOrAssetIsNotRead() throws Exception {
		ShadowPaceRecID.setLicensed(true);
		// No fields file was written, so init succeeds but recognition finds nothing.
		assertTrue(recognition.init(RSRC, CFG, card.getAbsolutePath()));
		assertFalse(recognition.recognition(new RecognitionResult()));
		assertTrue(recognition.release());

		// An asset name that doesn't exist fails init even with the licence granted.
		assertFalse(new PaceIdCardRecognition(activity).init("missing.rsrc", CFG, card.getAbsolutePath()));
	}
}
