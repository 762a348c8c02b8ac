/*
 * Builds its whole screen in code: a FrameLayout holding the camera preview with a status TextView
 * above it. The preview reports each scan through its DetectedResult callback. A successful scan's
 * picture goes straight to recognize. A failed scan's picture is opened in a
 * PaceManualDetectionView, whose button warps the hand-placed corners into a cache file and
 * recognizes that file instead. Preview errors overwrite the status text with their code and
 * message.
 */
package com.fendedex.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fendedex.lib.PaceCameraPreview;
import com.fendedex.lib.PaceDetectionListener;
import com.fendedex.lib.PaceIdCardRecognition;
import com.fendedex.lib.PaceManualDetectionView;
import com.fendedex.lib.RecognitionResult;

/**
 * Scans an ID card with PaceCameraPreview and reads it with PaceIdCardRecognition; when no document
 * is found, the raw picture is shown in PaceManualDetectionView to set its corners by hand.
 */
public class ExampleActivity extends Activity {

	/** The engine's resource and configuration files in assets/. */
	static final String RSRC_NAME = "recidcard.rsrc";
	static final String CFG_NAME = "recidcard.cfg";

	private FrameLayout root;
	private PaceCameraPreview cameraPreview;
	private TextView resultView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = new FrameLayout(this);
		cameraPreview = new PaceCameraPreview(this);
		cameraPreview.setOnDetectedResult(new PaceDetectionListener.DetectedResult() {
			@Override
			public void onStart() {
				resultView.setText("촬영중");
			}

			@Override
			public void onFinish(boolean success) {
			}

			@Override
			public void onCompleted(boolean success, String message) {
				// message is a file path: the straightened document when success is true,
				// otherwise the unwarped capture, which is why a failure opens the manual editor
				// on it.
				showResult(success, message);
			}
		});
		cameraPreview.setOnErrorResult((code, message) -> resultView.setText(code + ": " + message));
		root.addView(cameraPreview);
		resultView = new TextView(this);
		root.addView(resultView);
		setContentView(root);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The preview is resumed after the activity and paused before it, so the camera is held
		// only while the activity is in the resumed state.
		cameraPreview.onResume();
	}

	@Override
	protected void onPause() {
		cameraPreview.onPause();
		super.onPause();
	}

	private void showResult(boolean success, String message) {
		if (success) {
			recognize(message);
			return;
		}
		final PaceManualDetectionView manualView = new PaceManualDetectionView(this);
		root.addView(manualView);
		manualView.loadImage(message);
		Button warpButton = new Button(this);
		warpButton.setText("보정");
		warpButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
		warpButton.setOnClickListener(v -> {
			// One fixed cache file, so each tap overwrites the previous result.
			String warped = getCacheDir().getAbsolutePath() + "/example_warped.jpg";
			if (manualView.doWarpTransform(warped)) {
				recognize(warped);
			} else {
				resultView.setText("보정 실패");
			}
		});
		root.addView(warpButton);
		// Views added later draw on top in a FrameLayout, so this lifts the status text back above
		// the editor and button just added.
		resultView.bringToFront();
	}

	private void recognize(String imagePath) {
		PaceIdCardRecognition recognition = new PaceIdCardRecognition(this);
		RecognitionResult result = new RecognitionResult();
		// The && skips recognition when init fails; release still runs on both paths.
		if (recognition.init(RSRC_NAME, CFG_NAME, imagePath) && recognition.recognition(result)) {
			resultView.setText("type " + result.type + "\n" + result.name + "\n" + result.idNumber);
		} else {
			resultView.setText("인식 실패 (라이선스 거부 또는 인식 불가)");
		}
		recognition.release();
	}
}
