package com.fendedex.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the camera device's picture, as a Robolectric shadow: Robolectric's ShadowCamera
 * hands the JPEG callback an empty array, and this hands it the picture set with setPicture.
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {

	private static byte[] picture = new byte[0];

	@RealObject
	private Camera realCamera;

	/** The JPEG bytes that the next takePicture delivers. */
	public static void setPicture(byte[] jpeg) {
		picture = jpeg;
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		super.takePicture(shutter, raw, null);
		if (jpeg != null) {
			// Unlike the real Camera, the JPEG callback gets no captured image but the setPicture
			// bytes, empty until set.
			jpeg.onPictureTaken(picture, realCamera);
		}
	}

	@Resetter
	public static void reset() {
		picture = new byte[0];
	}
}
