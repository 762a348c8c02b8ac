/*
 * Shows a camera preview on a SurfaceView with the legacy Camera API and passes each preview frame
 * to the native PaceDetectPaper.Detect to find a sheet's four corners, which it draws through
 * CornerOverlayView. On a detection (auto capture) or a tap (manual capture), it autofocuses and
 * takes a JPEG, which the native Warp call saves on a background task. Calls must come in order:
 * surfaceCreated opens the camera, then a landscape surfaceChanged runs configureSizes, which
 * picks the preview and picture sizes and starts the preview with this view as the frame callback.
 * The focusing flag is set when a focus-and-capture cycle begins and cleared by resetPreview or
 * the save task; it keeps frames and taps from starting a second cycle, and disabled stops both.
 * Results from the background task and camera callbacks reach the listeners through ResultHandler,
 * on the thread that built the view.
 */
package com.fendedex.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class PacePreview extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback, View.OnClickListener  {
	
	private Context context;
	/**
	 * Measured width from onMeasure; onPreviewFrame scales detected corners by viewWidth divided
	 * by the preview width.
	 */
	private int viewWidth;

	/**
	 * Set when no usable preview or picture size exists; while true, onPreviewFrame returns at
	 * once and triggerCapture refuses.
	 */
	private boolean disabled = false;
	
	/* camera preview variables */
	private SurfaceHolder holder;
	/**
	 * Package-visible so OpenCameraRunnable and CloseCameraRunnable can test it; null means no
	 * camera is held.
	 */
	Camera camera = null;
	/**
	 * One Parameters object, taken in openCamera and edited in place by the flash, focus and size
	 * code, then pushed back with setParameters; it stays null until a camera has opened.
	 */
	private Camera.Parameters parameters;
	/**
	 * Stays null until configureSizes finds one of its listed 4:3 sizes; onPreviewFrame divides by
	 * its width.
	 */
	private Camera.Size previewSize;
	private List<Camera.Size> supportedPreviewSizes;
	
	
	/* user variables */
	private String savePath;
	
	/**
	 * True while an autofocus-and-capture cycle runs; frames and taps do not start another until
	 * resetPreview or the save task clears it.
	 */
	private boolean focusing = false;
	/**
	 * Set by each preview frame that held a quadrilateral; after focus, auto capture fires only if
	 * it is still true.
	 */
	private boolean detected = false;
	/**
	 * Kept so openCamera applies the same flash mode again when the camera is reopened.
	 */
	private boolean flashOn = false;
	/**
	 * Combined in the autofocus callback: a picture is taken only when exactly one of
	 * manualCapture and autoCapture is on.
	 */
	private boolean manualCapture = false;
	private boolean autoCapture = true;
	
	private ResultHandler handler = null;
	private CornerOverlayView cornerListener;
	private PaceDetectionListener.DetectedResult detectedResultListener;
	private PaceDetectionListener.ErrorResult errorListener;
	private PaceDetectionListener.FocusState focusListener;
	
	/**
	 * Last landscape surface size from surfaceChanged; both stay 0 until then, so
	 * OpenCameraRunnable's width > height test fails and it skips configureSizes.
	 */
	int surfaceWidth = 0;
	int surfaceHeight = 0;

	
	public final void setSavePath(String path)
	{
		savePath = path;
	}
		
	public final void setFlashOn(boolean on)
	{
		flashOn = on;
		// Torch mode keeps the light on during the preview; with no camera open, the flag is only
		// stored for openCamera.
		if(camera != null && parameters != null) {
			if(flashOn) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			}
			else {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			camera.setParameters(parameters);
		}
	}
	
	public final void setManualCapture(boolean capture)
	{
		manualCapture = capture;
	}
	
	public final void setAutoCapture(boolean capture)
	{
		autoCapture = capture;
	}
	
	public final void setCornerListener(CornerOverlayView view)
	{
		cornerListener = view;
	}
	
	public final void setDetectedResultListener(PaceDetectionListener.DetectedResult listener)
	{
		detectedResultListener = listener;
	}
	
	public final void setErrorListener(PaceDetectionListener.ErrorResult listener)
	{
		errorListener = listener;
	}
	
	public final void setFocusListener(PaceDetectionListener.FocusState listener) 
	{
		focusListener = listener;
	}

	
	private void setupSurface()
	{
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // A touch on the preview takes a manual picture once manual capture is switched on.
        setOnClickListener(this);
        // The no-argument Handler binds to the Looper of the thread running the constructor, so
        // messages from the save task and the focus callback are handled there.
        handler = new ResultHandler();
	}
	
	@Override 
	protected void onDetachedFromWindow() 
    {
		super.onDetachedFromWindow();
    }
	
	PacePreview(Context apiContext) {
		super(apiContext);
		context = apiContext;
		setupSurface();
	}
	
	public PacePreview(Context apiContext, AttributeSet atts)
	{
		super(apiContext, atts, 0);
		context = apiContext;
		setupSurface();
	}

	public PacePreview(Context apiContext, AttributeSet atts, int def)
	{
		super(apiContext, atts, def);
		context = apiContext;
		setupSurface();
	}
	
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) 
	{
		super.onMeasure(widthSpec, heightSpec);

		// resolveSize returns the spec size for EXACTLY, the smaller of the minimum and the spec
		// size for AT_MOST, and the minimum for UNSPECIFIED.
		final int width = resolveSize(getSuggestedMinimumWidth(), widthSpec);
		final int height = resolveSize(getSuggestedMinimumHeight(), heightSpec);
		setMeasuredDimension(width, height);
		viewWidth = width;
	}
	
	final void openCamera()
	{
		// Camera.open() with no argument opens the first back-facing camera and returns null if
		// there is none, which the next check handles.
		camera = Camera.open();
	    if (camera != null) {
	        try {
	        	focusing = false;
	        	detected = false;
	            // setPreviewDisplay can throw IOException; the catch releases the camera and
	            // leaves camera null, so a later open can try again.
	            camera.setPreviewDisplay(this.holder);    
		        parameters = camera.getParameters();

	        	if(flashOn) {
	        		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	        	}
	        	else {
	        		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	        	}

	        	// Focus area coordinates span -1000 to 1000 across the frame, so the fallback
	        	// rectangle (-50, -50, 50, 50) is the central 5% on each axis, and weight 1000 is
	        	// the highest weight.
	        	if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
		        	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		        }
		        else {
		        	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

	        		List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
	        		Rect focusRect = new Rect(-50, -50, 50, 50);
	        		focusAreas.add(new Camera.Area(focusRect, 1000));
	        		parameters.setFocusAreas(focusAreas);
		        }
	        	
            	android.hardware.Camera.CameraInfo info =
                        new android.hardware.Camera.CameraInfo();
                android.hardware.Camera.getCameraInfo(0, info);
                // context must be an Activity, or this cast throws ClassCastException, which the
                // IOException handler does not catch.
                WindowManager wm = ((Activity) context).getWindowManager();
                int rotation = wm.getDefaultDisplay().getRotation();
                int degrees = 0;
                switch (rotation) {
                    case Surface.ROTATION_0: degrees = 0; break;
                    case Surface.ROTATION_90: degrees = 90; break;
                    case Surface.ROTATION_180: degrees = 180; break;
                    case Surface.ROTATION_270: degrees = 270; break;
                }

                int displayOrientation;

                // Example: a back camera mounted at 90 with display rotation 90 gives (90 - 90 +
                // 360) % 360 = 0; a front camera at 270 with rotation 0 gives 270, mirrored to
                // (360 - 270) % 360 = 90.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // compensate the mirror
                    displayOrientation = (info.orientation + degrees) % 360;
                    displayOrientation = (360 - displayOrientation) % 360;
                } else {  // back-facing
                    displayOrientation = (info.orientation - degrees + 360) % 360;
                }
                camera.setDisplayOrientation(displayOrientation);
                // The JPEG rotation is set to the same angle as the display, so saved pictures
                // match the preview's orientation.
                parameters.setRotation(displayOrientation);
                
                parameters.setJpegQuality(100);
                camera.setParameters(parameters);
	            
	        } catch (IOException exception) {
	            camera.release();
	            camera = null;
	        }
	    }
	}
	
	/** Reopens the camera after onPause (PaceCameraPreview.onResume). */
	final void restartCamera()
	{
		// run is called directly, so opening happens on the caller's thread rather than being
		// posted.
		new OpenCameraRunnable(this).run();
	}

	/** Releases the camera (PaceCameraPreview.onPause). */
	final void stopCamera()
	{
		new CloseCameraRunnable(this).run();
	}

	final void closeCamera()
	{
		if(camera != null) {
        	// The preview stops and the frame callback is cleared before release, so no frame
        	// reaches onPreviewFrame after release; nulling camera lets openCamera run again.
        	camera.stopPreview();
			camera.setPreviewCallback(null);
		    camera.release();
		    camera = null;
		}
	}
	
	public void surfaceCreated(SurfaceHolder apiHolder) {
		((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		requestLayout();
		if(camera == null) {
			openCamera();
		}
	}
	
	public void surfaceChanged(SurfaceHolder apiHolder, int format, int width, int height) {
		Log.i("PACE_LOG_AFFINE", "surfaceChanged width: " + width + ",  height: " + height);
		// Only landscape dimensions are stored; a portrait callback leaves the old values and
		// starts nothing.
		if(width > height) {
			surfaceWidth = width;
			surfaceHeight = height;
			if(camera != null) {
				configureSizes();
			}
		}
	}
	
	public void surfaceDestroyed(SurfaceHolder apiHolder) {
		// The camera is released whenever the surface goes away; surfaceCreated opens it again.
		closeCamera();
	}
	
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		if(disabled) {
			return;
		}
		
		// The size is read from the camera because Detect needs the frame's actual dimensions.
		final Camera.Parameters params = camera.getParameters();
        int width = params.getPreviewSize().width;
        int height = params.getPreviewSize().height;
        Log.i("PACE_LOG_AFFINE", "Preview width: " + width + ",  height: " + height);
        
        int[] lefttop = new int[2];
        int[] righttop = new int[2];
        int[] rightbottom = new int[2];
        int[] leftbottom = new int[2];

        // Detect fills four two-element corner arrays; the code treats a return of 1 as a found
        // quadrilateral.
        int res = PaceDetectPaper.Detect(width, height, 0, data, 6, lefttop, righttop, rightbottom, leftbottom);
        if(res == 1) {
			Log.i("PACE_LOG_AFFINE", "lefttop: " + lefttop[0] + ", " + lefttop[1] +
					"\nrighttop: " + righttop[0] + ", " + righttop[1] +
					"\nrightbottom: " + rightbottom[0] + ", " + rightbottom[1] +
					"\nleftbottom: " + leftbottom[0] + ", " + leftbottom[1]);
        	
			// Corners arrive in preview pixels and are scaled to view pixels by one ratio for both
			// axes; for example, a view width of 1280 over a preview width of 640 gives 2.0, so a
			// corner at (100, 50) becomes (200, 100); int *= double truncates each product back to
			// int.
			double ratio = (double)viewWidth / (double)previewSize.width;
			lefttop[0] *= ratio;
			lefttop[1] *= ratio;
			
			righttop[0] *= ratio;
			righttop[1] *= ratio;
			
			rightbottom[0] *= ratio;
			rightbottom[1] *= ratio;
			
			leftbottom[0] *= ratio;
			leftbottom[1] *= ratio;

        	cornerListener.setQuadPoints(lefttop, righttop, rightbottom, leftbottom);
			detected = true;
			
            // While a cycle runs or auto capture is off, only the overlay is updated.
            if(focusing || !autoCapture)
            	return;
 
        	// Switches from continuous-picture to auto focus with the center area before autoFocus
        	// is called; resetPreview restores continuous mode afterward.
        	if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
	        	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        		List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
        		Rect focusRect = new Rect(-50, -50, 50, 50);
        		focusAreas.add(new Camera.Area(focusRect, 1000));
        		parameters.setFocusAreas(focusAreas);
        		camera.setParameters(parameters);
	        }
	        takeAutoFocusPicture();
        }
		else {
			detected = false;
			// With no quadrilateral, the overlay still receives the arrays as Detect left them.
			cornerListener.setQuadPoints(lefttop, righttop, rightbottom, leftbottom);
		}
	}

    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };
    
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };
    
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
        	// The preview stops here; only configureSizes and resetPreview(true) start it again.
        	camera.stopPreview();
			new PictureSaveTask().execute(data);
			Log.d("PACE_LOG_AFFINE", "onPictureTaken - jpeg");
        }
    };
    
    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
	}

    private final class PictureSaveTask extends AsyncTask<byte[], Void, Void> {
		
		@Override
		protected Void doInBackground(byte[]... origBytes) {
			// focusing is cleared only after the save and its messages finish, so no new capture
			// can start mid-save.
			saveWarpedPicture(origBytes[0]);
			focusing = false;
			return null;
		}
		
		private void saveWarpedPicture(byte[] origBytes) {
			Log.i("PACE_LOG_AFFINE", "----------------------  start warp");

			// A return of 1 means success, as with Detect; the result file goes under savePath.
			int res = PaceDetectPaper.Warp(origBytes.length, 0, 0, origBytes, 7, 1020, 632, 100, savePath + "/pace_detectedResult.jpg");
			
			Log.i("PACE_LOG_AFFINE", "----------------------  finish warp");

			// On success the handler receives DETECT_FINISH_OK then WARP_FINISH_OK with the result
			// path; on failure it receives DETECT_FINISH_FAIL then WARP_FINISH_FAIL, in that
			// order.
			Message msg = handler.obtainMessage();
			msg.what = (res == 1) ? ResultHandler.MSG_DETECT_FINISH_OK : ResultHandler.MSG_DETECT_FINISH_FAIL;
			handler.sendMessage(msg);
			if(res == 1) {
				msg = handler.obtainMessage();
				msg.obj = savePath + "/pace_detectedResult.jpg";
				msg.what = ResultHandler.MSG_WARP_FINISH_OK;
				handler.sendMessage(msg);
            }
			else {
				FileOutputStream fos = null;
				// On warp failure the raw JPEG is kept and its path is sent; if this write fails,
				// the error's text is sent instead.
				String message = savePath + "/pace_tmp_picture.jpg";
				try {
					fos = new FileOutputStream(savePath + "/pace_tmp_picture.jpg");
					fos.write(origBytes);
					fos.flush();
				} catch(Exception e) {
					message = e.toString();
				} finally {
					// A failed close is ignored because the reply text has already been decided.
					if(fos != null) {
						try {
							fos.close();
						} catch(IOException e) {
						}
					}
				}
				msg = handler.obtainMessage();
				msg.obj = message;
				msg.what = ResultHandler.MSG_WARP_FINISH_FAIL;
				handler.sendMessage(msg);
			}
		}
    }

	final void configureSizes()
	{  
		supportedPreviewSizes = parameters.getSupportedPreviewSizes();

        // Keeps the first supported size that is one of five listed 4:3 sizes, in the camera's
        // list order rather than the order checked here; for example, the list [640x480,
        // 1440x1080] gives 640x480. The exact double comparison holds because both sides round the
        // same quotient.
        for (Camera.Size size : supportedPreviewSizes)
        {
        	if((double)size.width / (double)size.height == 4.0/3.0) {
	        	if(size.width==1440) {
	        		if(size.height==1080) {
	        			previewSize = size;
	        			break;
	        		}
	        	} else
	        	if(size.width==1024) {
	        		if(size.height==768) {
	        			previewSize = size;
	        			break;
	        		}
	        	} else
	        	if(size.width==960) {
	        		if(size.height==720) {
	        			previewSize = size;
	        			break;
	        		}
	        	} else
	           	if(size.width==720) {
	           		if(size.height==540) {
	           			previewSize = size;
	           			break;
	           		}
	           	} else
	           	if(size.width==640) {
	           		if(size.height==480) {
	           			previewSize = size;
	           			break;
	           		}
	           	}
        	}
        }
        
        // If no listed size is found, error -98 reports missing 4:3 support, and the method
        // returns before startPreview.
        if(previewSize == null) {
        	if(errorListener != null) {
        		disabled = true;
    			errorListener.onMessage(-98, "이 단말기는 4:3 카메라 비율을 지원하지 않습니다.");
            }
        	// no usable 4:3 preview size, the preview cannot be configured
        	return;
        }
        
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        
        // Always 4:3 here, since previewSize only ever takes 4:3 sizes, so the exact-size search
        // below runs.
        double preview_ratio = (double)previewSize.width / (double)previewSize.height;
        boolean find_picture_size = false;
        int max_pixel = 0;

        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
        
        // The camera's current picture size is kept if no same-ratio size turns up.
        int picture_width = parameters.getPictureSize().width;
        int picture_height = parameters.getPictureSize().height;
        
        for (Camera.Size size : supportedPictureSizes)
        {
           	if(preview_ratio == 4.0/3.0) { // If preview ratio is 4:3, picture ratio should be 4:3
           		if(size.width==3264 && size.height==2448) {
           			find_picture_size = true;
           			picture_width = size.width; 
           			picture_height = size.height;
           			break;
           		}
           	}
        }

        if(!find_picture_size) {
            // Picks the largest same-ratio size by pixel count; for example, 4000x3000
            // (12,000,000) wins over 2592x1944.
            for (Camera.Size size : supportedPictureSizes) {
            	if(preview_ratio == (double)size.width / (double)size.height) {
            		if(size.width * size.height > max_pixel) {
	            		max_pixel = size.width * size.height;
	            		picture_width = size.width; 
	            		picture_height = size.height;
            		}
            		find_picture_size = true;
            	}
            }
        }
        
        // 3264 x 2448 is 7,990,272 pixels; a size smaller on either side, or no same-ratio size at
        // all, disables detection and reports -99, yet the picture size is still set and the
        // preview still starts.
        if(!find_picture_size || picture_width < 3264 || picture_height < 2448)
        {
        	// Detection stops whether or not an error listener is there to be told.
        	disabled = true;
        	if(errorListener != null) {
				errorListener.onMessage(-99, "문서 촬영은 8M 픽셀을 지원하는 폰에서만 지원합니다.");
			}
        }
        
        parameters.setPictureSize(picture_width, picture_height);

        camera.setParameters(parameters);  

        // From here on, frames flow to onPreviewFrame.
        camera.setPreviewCallback(this);
        camera.startPreview();
	}
	
	
	private void takeAutoFocusPicture()
	{
		if(camera != null) {
			Log.w("PACE_LOG_AFFINE", "takeAutoFocusPicture");
			// focusing is set before autoFocus so frames and taps arriving meanwhile do not start
			// another cycle.
			focusing = true;
			try {
				handler.sendEmptyMessage(ResultHandler.MSG_FOCUS_START);
				camera.autoFocus(new Camera.AutoFocusCallback() {
					@Override 
					public void onAutoFocus(boolean success, Camera camera) {
						PacePreview.this.camera.cancelAutoFocus();
						Message msg = handler.obtainMessage();
						msg.what = ResultHandler.MSG_FOCUS_END;
						msg.obj = success;
						handler.sendMessage(msg);
						
						Log.w("PACE_LOG_AFFINE", "m_camera.autoFocus " + success);
						focusing = true;
						// Capture needs focus success and exactly one mode: manual-only captures
						// regardless of detection, auto-only only if the last frame found a
						// quadrilateral, and with both on nothing is taken; otherwise
						// resetPreview(false) clears the flags while the preview keeps running.
						if(success && ((manualCapture && !autoCapture) || (!manualCapture && autoCapture && detected))) {
							msg = handler.obtainMessage();
							msg.what = ResultHandler.MSG_CAPTURE_START;
							handler.sendMessage(msg);
							
							camera.takePicture(shutterCallback, rawCallback, jpegCallback);
						}
						else {
							resetPreview(false);
						}
					}
				} );
			} 
			catch(Exception e) {
				// If autoFocus throws, the failure is reported as an unsuccessful focus and the
				// state is reset, so a capture can be tried again.
				camera.cancelAutoFocus();
				Message msg = handler.obtainMessage();
				msg.what = ResultHandler.MSG_FOCUS_END;
				msg.obj = false;
				handler.sendMessage(msg);

				resetPreview(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		triggerCapture();
	}

	public final boolean triggerCapture()
	{
		// Returns true only when a cycle was started: a camera must be held, detection not
		// disabled, no cycle running and manual capture on; during a save, for example, it returns
		// false.
		if(camera != null && !disabled) {
			if(!focusing && manualCapture) {
				focusing = true;
				
				Log.w("PACE_LOG_AFFINE", "onClick");
	        	if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
	        		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

	        		List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
	        		Rect focusRect = new Rect(-50, -50, 50, 50);
	        		focusAreas.add(new Camera.Area(focusRect, 1000));
	        		parameters.setFocusAreas(focusAreas);
	        		camera.setParameters(parameters);
		        }
				
		        takeAutoFocusPicture();
		        return true;
			}
		}
		return false;
	}

	
	/**
	 * Turns message codes into listener calls on the view's thread; with no
	 * detectedResultListener, every message, focus ones included, is dropped.
	 */
	private final class ResultHandler extends Handler {
		
		public final static int MSG_CAPTURE_START = 1;
		public final static int MSG_DETECT_FINISH_OK = 2;
		public final static int MSG_DETECT_FINISH_FAIL = 3;
		public final static int MSG_WARP_FINISH_OK = 4;
		public final static int MSG_WARP_FINISH_FAIL = 5;
		
		public final static int MSG_FOCUS_START = 6;
		public final static int MSG_FOCUS_END = 7;
		
		
		
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(detectedResultListener == null) {
				return;
			}
			
			switch(msg.what) {
				case MSG_CAPTURE_START: {
					detectedResultListener.onStart();
					break;
				}
				case MSG_DETECT_FINISH_OK: {
					detectedResultListener.onFinish(true);
					break;
				}
				case MSG_DETECT_FINISH_FAIL: {
					detectedResultListener.onFinish(false);
					break;
				}
				case MSG_WARP_FINISH_OK: {
					final String path = (String)msg.obj;
					// Completion callbacks are posted 100 ms later through a new Handler on the
					// same thread.
					new Handler().postDelayed(new Runnable(){
					    public void run() {
					    	detectedResultListener.onCompleted(true, path);
					    }
					}, 100);
					break;
				}
				case MSG_WARP_FINISH_FAIL: {
					final String message = (String)msg.obj;
					new Handler().postDelayed(new Runnable(){
					    public void run() {
					    	detectedResultListener.onCompleted(false, message);
					    }
					}, 100);
					break;
				}
				case MSG_FOCUS_START: {
					Log.w("PACE_LOG_AFFINE", "MSG_FOCUS_START");
					if(focusListener != null) {
						focusListener.onFocusStart();
			        }
					break;
				}
				case MSG_FOCUS_END: {
					// obj carries the Boolean autofocus result set by takeAutoFocusPicture.
					boolean success = (Boolean)msg.obj;
					Log.w("PACE_LOG_AFFINE", "MSG_FOCUS_END " + success);
					if(focusListener != null) {
						focusListener.onFocusEnd(success);
			        }
					break;
				}
			}
		}
	}

	/**
	 * Clears detected and focusing and restores the focus mode openCamera chose; passing true also
	 * reattaches the frame callback and restarts the preview, which is needed after a capture
	 * because jpegCallback stopped it.
	 */
	public final void resetPreview(boolean set_preview_callback)
	{
		if(camera != null) {
			detected = false;
	        focusing = false;

        	if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        		// Clearing the areas drops the center area set for autoFocus, so continuous mode
        		// uses the camera's default areas.
        		parameters.setFocusAreas(null);
	        	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
	        }
	        else {
	        	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        		List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
        		Rect focusRect = new Rect(-50, -50, 50, 50);
        		focusAreas.add(new Camera.Area(focusRect, 1000));
        		parameters.setFocusAreas(focusAreas);
	        }

	        camera.setParameters(parameters);
	        if(set_preview_callback) {
	        	camera.setPreviewCallback(this);
	        	camera.startPreview();
	        }
		}
	}
	
}
