/*
 * Drives PaceCameraPreview end to end under Robolectric. Fake surface callbacks open a shadow
 * camera, NV21 frames from TestImages go through detection, and an autofocus callback starts the
 * capture, whose JPEG comes from ShadowPictureCamera. The view's listeners append to events and
 * errors and store the result path, and each test checks these against the files in the cache
 * directory. Children are found by index: the PacePreview at 0, the corner overlay at 1, the guide
 * text at 2 and the status text at 3.
 */
package com.fendedex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.fendedex.stubs.ShadowPictureCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class PaceCameraPreviewTest {

	private static final String PREVIEW_4_3 = "320x240,640x480";
	private static final String PICTURE_8M = "640x480,3264x2448";

	private Activity activity;
	private PaceCameraPreview view;
	private PacePreview preview;
	/**
	 * Filled by the listeners set in setUp, in call order, as "start", "finish <success>" and
	 * "completed <success>".
	 */
	private final List<String> events = new ArrayList<>();
	private final List<Integer> errors = new ArrayList<>();
	private String resultPath;

	@Before
	public void setUp() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// A back camera mounted at 90 degrees, registered as camera 0 before any view asks for it.
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);

		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new PaceCameraPreview(activity);
		view.setOnDetectedResult(new PaceDetectionListener.DetectedResult() {
			@Override
			public void onStart() {
				events.add("start");
			}

			@Override
			public void onFinish(boolean success) {
				events.add("finish " + success);
			}

			@Override
			public void onCompleted(boolean success, String message) {
				events.add("completed " + success);
				resultPath = message;
			}
		});
		view.setOnErrorResult((code, message) -> errors.add(code));
		activity.setContentView(view);
		preview = (PacePreview) view.getChildAt(0);
	}

	/** The surface comes up, the camera opens with these sizes and the preview starts. */
	private Camera openCamera(String previewSizes, String pictureSizes) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Iterates over a copy, so a callback that adds or removes holder callbacks while it runs
		// can't break the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		changeSurface(previewSizes, pictureSizes);
		return preview.camera;
	}

	private void changeSurface(String previewSizes, String pictureSizes) {
		// The size lists must be set before surfaceChanged fires, because the tests see the
		// preview choose its sizes, or report -98 or -99, at that point.
		Camera.Parameters parameters = preview.camera.getParameters();
		parameters.set("preview-size-values", previewSizes);
		parameters.set("picture-size-values", pictureSizes);
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 480);
	}

	/** Idles the main looper until the scan has reported its result. */
	private void awaitCompleted() throws InterruptedException {
		// Returns at the first "completed" event or after 20 s of wall time; it doesn't fail on
		// its own, so a timeout shows up as the next assertion failing.
		long deadline = System.currentTimeMillis() + 20000;
		while (events.stream().noneMatch(e -> e.startsWith("completed"))
				&& System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			// The short real sleep lets work that the looper doesn't drive make progress between
			// looper steps.
			Thread.sleep(10);
		}
	}

	/** The corners that CornerOverlayView was last handed. */
	private int[][] drawnCorners() {
		return ((CornerOverlayView) view.getChildAt(1)).getQuadPoints();
	}

	@Test
	public void automaticScanDrawsCornersAndWarpsTheDocument() throws Exception {
		ShadowPictureCamera.setPicture(TestImages.jpeg(true));
		Camera camera = openCamera(PREVIEW_4_3, PICTURE_8M);
		assertTrue(shadowOf(camera).isPreviewing());

		shadowOf(camera).invokePreviewCallback(TestImages.nv21(true));
		int[][] drawn = drawnCorners();
		// Frames are 640 px wide, so detected corners are scaled by the view's measured width over
		// 640; at a width of 1280, the top-left corner (160, 100) would be drawn at (320, 200),
		// give or take 3 px.
		double ratio = preview.getMeasuredWidth() / 640.0;
		for (int i = 0; i < 4; i++) {
			assertEquals(TestImages.QUAD[i][0] * ratio, drawn[i][0], 3);
			assertEquals(TestImages.QUAD[i][1] * ratio, drawn[i][1], 3);
		}
		// A frame that holds a document is what asks for focus, and the focus callback then takes
		// the picture.
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		awaitCompleted();
		assertEquals(Arrays.asList("start", "finish true", "completed true"), events);
		// The straightened document is 1020 x 632, and its corners were found again in the
		// captured JPEG.
		File result = new File(activity.getCacheDir(), "PaceResultImage/pace_detectedResult.jpg");
		assertEquals(result.getAbsolutePath(), resultPath);
		BufferedImage warped = ImageIO.read(result);
		assertEquals(1020, warped.getWidth());
		assertEquals(632, warped.getHeight());
		// the straightened document is white from corner to corner
		for (int[] p : new int[][] {{10, 10}, {1010, 10}, {510, 316}, {1010, 622}, {10, 622}}) {
			// The low byte is blue: above 200 on the white quad, near 30 on the background.
			assertTrue((warped.getRGB(p[0], p[1]) & 0xff) > 200);
		}
	}

	@Test
	public void scanWithoutDocumentKeepsTheRawPicture() throws Exception {
		// The capture holds no document while the frame that triggers it does, so warping fails
		// after focus.
		byte[] picture = TestImages.jpeg(false);
		ShadowPictureCamera.setPicture(picture);
		Camera camera = openCamera(PREVIEW_4_3, PICTURE_8M);

		// a frame with no document draws no corners and starts no focus
		shadowOf(camera).invokePreviewCallback(TestImages.nv21(false));
		assertEquals(0, drawnCorners()[2][0]);
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());

		shadowOf(camera).invokePreviewCallback(TestImages.nv21(true));
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		awaitCompleted();
		assertEquals(Arrays.asList("start", "finish false", "completed false"), events);
		File raw = new File(activity.getCacheDir(), "PaceResultImage/pace_tmp_picture.jpg");
		assertEquals(raw.getAbsolutePath(), resultPath);
		// The size equals the supplied picture's: on failure the captured bytes are kept as they
		// were.
		assertEquals(picture.length, raw.length());
		assertFalse(new File(raw.getParentFile(), "pace_detectedResult.jpg").exists());
	}

	@Test
	public void manualCaptureByCallAndByTouch() throws Exception {
		ShadowPictureCamera.setPicture(TestImages.jpeg(true));
		Camera camera = openCamera(PREVIEW_4_3, PICTURE_8M);
		// With automatic capture off, only a call or a touch may start focusing.
		view.enableAutoFocusTakePicture(false);

		// off by default: neither a call nor a touch takes a picture
		assertFalse(view.manualTakePicture());
		touch(preview);
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());

		// Once touch capture is on, manualTakePicture is accepted as well.
		view.enableMaualTakePictureOnTouch(true);
		assertTrue(view.manualTakePicture());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		awaitCompleted();
		assertEquals(Arrays.asList("start", "finish true", "completed true"), events);

		events.clear();
		// A finished capture leaves the preview stopped; startCamera restarts it so the touch can
		// act.
		view.startCamera();
		touch(preview);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		awaitCompleted();
		assertEquals(Arrays.asList("start", "finish true", "completed true"), events);
	}

	private static void touch(View target) {
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at one point make a tap; idling the looper runs whatever
		// the view posts in response.
		target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void cameraWithoutUsableSizesReportsErrors() {
		// With 320x240 and 1280x720 on offer, the preview reports -98 and doesn't start.
		Camera camera = openCamera("320x240,1280x720", PICTURE_8M);
		assertEquals(Arrays.asList(-98), errors);
		assertFalse(shadowOf(camera).isPreviewing());

		// The preview sizes are usable now, but picture sizes that top out at 1280x960 give -99.
		changeSurface(PREVIEW_4_3, "640x480,1280x960");
		assertEquals(Arrays.asList(-98, -99), errors);
		// a disabled preview detects nothing
		shadowOf(camera).invokePreviewCallback(TestImages.nv21(true));
		assertEquals(0, drawnCorners()[0][0]);
	}

	@Test
	public void flashGuideAndStatusMessages() throws Exception {
		Camera camera = openCamera(PREVIEW_4_3, PICTURE_8M);
		view.enableFlash(true);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		view.enableFlash(false);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

		view.setGuideMessage("guide");
		assertEquals("guide", ((TextView) view.getChildAt(2)).getText().toString());

		TextView status = (TextView) view.getChildAt(3);
		assertEquals(View.INVISIBLE, status.getVisibility());
		// Detection shows the status text. A failed focus replaces that text, the next detected
		// frame restores it, and a finished capture hides it.
		shadowOf(camera).invokePreviewCallback(TestImages.nv21(true));
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, status.getVisibility());
		String capturing = status.getText().toString();

		shadowOf(camera).invokeAutoFocusCallback(false, camera);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, status.getVisibility());
		assertFalse(capturing.equals(status.getText().toString()));

		shadowOf(camera).invokePreviewCallback(TestImages.nv21(true));
		ShadowLooper.idleMainLooper();
		assertEquals(capturing, status.getText().toString());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		awaitCompleted();
		assertEquals(View.INVISIBLE, status.getVisibility());

		// showManualMessage has its own text, which differs from the capturing one.
		view.showManualMessage();
		assertEquals(View.VISIBLE, status.getVisibility());
		assertFalse(capturing.equals(status.getText().toString()));
	}

	@Test
	public void lifecycleReleasesReopensAndCleansUp() throws Exception {
		Camera first = openCamera(PREVIEW_4_3, PICTURE_8M);

		view.onPause();
		// The camera is released between 400 and 500 ms after onPause, not at once; the looper's
		// clock is advanced rather than waited out.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertFalse(shadowOf(first).isReleased());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(shadowOf(first).isReleased());
		assertNull(preview.camera);

		view.onResume();
		// After onResume, the camera reopens between 900 and 1000 ms later.
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
		assertNull(preview.camera);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Camera second = preview.camera;
		assertNotNull(second);
		assertTrue(shadowOf(second).isPreviewing());

		// a capture stops the preview; startCamera restarts it
		ShadowPictureCamera.setPicture(TestImages.jpeg(true));
		shadowOf(second).invokePreviewCallback(TestImages.nv21(true));
		shadowOf(second).invokeAutoFocusCallback(true, second);
		awaitCompleted();
		assertFalse(shadowOf(second).isPreviewing());
		view.startCamera();
		assertTrue(shadowOf(second).isPreviewing());

		// a pause soon after a resume leaves the camera closed
		view.onResume();
		// A pause 200 ms after a resume, before the delayed reopen, still leaves no camera open 2
		// s later.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		view.onPause();
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertNull(preview.camera);

		File dir = new File(activity.getCacheDir(), "PaceResultImage");
		assertTrue(dir.isDirectory());
		// Detaching the view by replacing the content removes the result folder.
		activity.setContentView(new View(activity));
		assertFalse(dir.exists());
	}
}
