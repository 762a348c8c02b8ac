/*
 * Tests PaceManualDetectionView on a view that is measured and laid out at 1000 x 600 and, except
 * in one test, never attached. Touches are built by hand, each 60 ms after the last. The result of
 * every gesture is read back by warping, then decoding the output's corner pixels into picture
 * coordinates. NATIVE graphics mode gives the real bitmap decoding and drawing that these pixel
 * checks rely on.
 */
package com.fendedex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The picture is a 640 x 480 gradient whose red channel tells x and green y, so the warped
 * document's pixels tell where in the picture the corners lay. In the 1000 x 600 view it is fitted
 * at 1.25 (800 x 600, 100 px from the left), so the handles start 64 px inside the picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaceManualDetectionViewTest {

	private Activity activity;
	private PaceManualDetectionView view;
	private File picture;
	private File out;
	/**
	 * Event time in ms, advanced by 60 per event; every event shares the down time 1000.
	 */
	private long time = 1000;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new PaceManualDetectionView(activity);
		view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1000, 600);

		BufferedImage gradient = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 480; y++) {
			for (int x = 0; x < 640; x++) {
				// Red is x scaled to 0..255 and green is y: x = 320 gives 320 * 255 / 639 = 127.
				gradient.setRGB(x, y, (x * 255 / 639) << 16 | (y * 255 / 479) << 8);
			}
		}
		picture = new File(activity.getCacheDir(), "gradient.png");
		ImageIO.write(gradient, "png", picture);
		out = new File(activity.getCacheDir(), "warped.jpg");
	}

	/** Warps and checks that the document's top-left and bottom-right come from these points. */
	private void assertWarpedFrom(int left, int top, int right, int bottom) throws Exception {
		assertTrue(view.doWarpTransform(out.getAbsolutePath()));
		BufferedImage warped = ImageIO.read(out);
		// Pixel (0, 0) of the 1020 x 632 output samples the top-left handle, and (1019, 631)
		// samples the bottom-right handle.
		assertPicturePoint(left, top, warped.getRGB(0, 0));
		assertPicturePoint(right, bottom, warped.getRGB(1019, 631));
	}

	private static void assertPicturePoint(int x, int y, int rgb) {
		// Inverts the gradient. One channel step is about 2.5 px, so 8 px allows for rounding and
		// JPEG loss: red 25 gives 25 * 639 / 255 = 62.
		assertEquals(x, ((rgb >> 16) & 0xff) * 639 / 255, 8);
		assertEquals(y, ((rgb >> 8) & 0xff) * 479 / 255, 8);
	}

	private MotionEvent event(int action, float[]... points) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		time += 60;
		return MotionEvent.obtain(1000, time, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void send(int action, float[]... points) {
		view.dispatchTouchEvent(event(action, points));
	}

	@Test
	public void loadImageFitsThePictureAndPlacesTheHandles() throws Exception {
		assertFalse(view.loadImage(new File(activity.getCacheDir(), "missing.jpg").getAbsolutePath()));
		assertTrue(view.loadImage(picture.getAbsolutePath()));
		// The scale is min(1000 / 640, 600 / 480) = 1.25. The handles sit 80 view px inside the
		// fitted picture, which is 80 / 1.25 = 64 picture px, so the far corner is 640 - 64 = 576
		// by 480 - 64 = 416.
		assertWarpedFrom(64, 64, 576, 416);

		// refitted to 500 x 600 (the picture at 0.78125, 500 x 375), the handles sit 102 px inside
		view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		// Measuring alone, with no new layout, refits the picture. The same 80 px inset is now 80
		// / 0.78125 = 102.4 picture px, giving 102 and 640 - 102 = 538, 480 - 102 = 378.
		assertWarpedFrom(102, 102, 538, 378);
	}

	@Test
	public void reattachedViewDrawsInItsColours() throws Exception {
		// Attaching, detaching and attaching again before the load checks that the view still
		// paints after a detach.
		activity.setContentView(view);
		activity.setContentView(new View(activity));
		activity.setContentView(view);
		ShadowLooper.idleMainLooper();
		assertTrue(view.loadImage(picture.getAbsolutePath()));

		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		// the middle of the picture shows through the light blue outline
		int middle = drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2);
		assertEquals(92, Color.red(middle), 8);
		assertEquals(70, Color.blue(middle), 8);
	}

	@Test
	public void dragMovesOneHandleOrTwoAtOnce() throws Exception {
		view.loadImage(picture.getAbsolutePath());
		// one finger: the bottom-right handle, at (100 + 720, 520), moves 50 px left and 25 up
		send(MotionEvent.ACTION_DOWN, new float[] {820, 520});
		send(MotionEvent.ACTION_MOVE, new float[] {770, 495});
		send(MotionEvent.ACTION_UP, new float[] {770, 495});
		assertWarpedFrom(64, 64, 536, 396);

		// two fingers: top-left (180, 80) and bottom-right (770, 495) together
		send(MotionEvent.ACTION_DOWN, new float[] {180, 80});
		// The second pointer, index 1, goes down on the bottom-right handle while the first
		// pointer holds the top-left handle.
		send(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[] {180, 80}, new float[] {770, 495});
		// Both handles move at once. +50 view px is +40 picture px, so 64 + 40 = 104; -30 is -24,
		// giving 536 - 24 = 512 and 396 - 24 = 372.
		send(MotionEvent.ACTION_MOVE, new float[] {230, 130}, new float[] {740, 465});
		send(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[] {230, 130}, new float[] {740, 465});
		send(MotionEvent.ACTION_UP, new float[] {230, 130});
		assertWarpedFrom(104, 104, 512, 372);
	}

	@Test
	public void doubleTapPutsTheHandlesBack() throws Exception {
		view.loadImage(picture.getAbsolutePath());
		send(MotionEvent.ACTION_DOWN, new float[] {180, 80});
		// Moving 100 view px shifts the top-left handle by 80 picture px, to 144.
		send(MotionEvent.ACTION_MOVE, new float[] {280, 180});
		send(MotionEvent.ACTION_UP, new float[] {280, 180});
		assertWarpedFrom(144, 144, 576, 416);

		// Two taps at the centre, away from every handle, each event 60 ms apart, well inside the
		// double-tap timeout.
		send(MotionEvent.ACTION_DOWN, new float[] {500, 300});
		send(MotionEvent.ACTION_UP, new float[] {500, 300});
		send(MotionEvent.ACTION_DOWN, new float[] {500, 300});
		send(MotionEvent.ACTION_UP, new float[] {500, 300});
		assertWarpedFrom(64, 64, 576, 416);
	}

	@Test
	public void warpNeedsAnImageAndWritesTheCorrectedDocument() throws Exception {
		assertFalse(view.doWarpTransform(out.getAbsolutePath()));
		assertFalse(out.exists());

		view.loadImage(picture.getAbsolutePath());
		assertTrue(view.doWarpTransform(out.getAbsolutePath()));
		BufferedImage warped = ImageIO.read(out);
		// The output is always 1020 x 632, and its centre pixel maps to the handles' centre: (320,
		// 240) for handles spanning 64..576 by 64..416.
		assertEquals(1020, warped.getWidth());
		assertEquals(632, warped.getHeight());
		// the middle of the document is the middle of the handles
		assertPicturePoint(320, 240, warped.getRGB(510, 316));

		// a file that is no picture replaces the loaded one and leaves nothing to warp
		File text = new File(activity.getCacheDir(), "note.txt");
		Files.write(text.toPath(), "no picture".getBytes(StandardCharsets.UTF_8));
		// A failed load also clears the earlier picture, so the next warp has nothing to work on.
		assertFalse(view.loadImage(text.getAbsolutePath()));
		assertFalse(view.doWarpTransform(out.getAbsolutePath()));
	}
}
