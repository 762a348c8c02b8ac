/*
 * Checks under Robolectric that launching ExampleActivity puts a PaceCameraPreview first in its
 * root layout.
 */
package com.fendedex.example;

import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.ViewGroup;

import com.fendedex.lib.PaceCameraPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

	@Test
	public void startsWithTheCameraView() {
		// Registers camera 0 with the shadow so the preview has a camera to open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// The content frame's first child is the FrameLayout passed to setContentView.
		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(root.getChildAt(0) instanceof PaceCameraPreview);
	}
}
