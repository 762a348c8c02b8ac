package com.fendedex.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

/**
 * 문서스캔 카메라 뷰
 * */
public class PaceCameraPreview extends FrameLayout implements PaceDetectionListener.FocusState {
	// ---------- Variables ----------
	private Context context;					// context
	/**
	 * Created once in setupViews, which every constructor calls; the later null checks are only
	 * defensive.
	 */
	private PacePreview preview;				// 카메라 프리뷰
	private CornerOverlayView guideOverlay;		// 4각 라인 드로잉
	private TextView guideView;					// 가이드 메세지 출력
	private TextView statusView;				// 카메라 상태 메세지 출력
	
	private String guideMessage = "카메라와 신분증이 가로방향으로 일치해야 합니다.\n신분증 색상과 대비되는 배경에서 촬영해 주시기 바랍니다";
	private String capturingMessage = "촬영중 입니다. 카메라를 고정 하시고 잠시만 기다려 주세요.";
	private String focusFailMessage = "포커스 조정에 실패했습니다. 다시 촬영해 주세요.";
	private String manualMessage = "우측 카메라 버튼을 눌러 수동 촬영해 주시기 바랍니다.";
	
	/**
	 * Set in setupViews to the shorter screen side times 4/3, with integer division; for example
	 * 1920x1080 gives 1080 * 4 / 3 = 1440.
	 */
	private int previewWidth = 0;
	private String resultImageDir;				// 분석 이미지 저장위치
	/** Runs the delayed restart and stop, so that onPause can cancel a restart still pending. */
	private Handler lifecycleHandler = new Handler();
	
	
	// ---------- Constructor ----------
    public PaceCameraPreview(Context context) {
        super(context);
        setupViews(context);
    }
    
    public PaceCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }
    
    public PaceCameraPreview(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        setupViews(context);
    }
    
    
    // ---------- PUBLIC Methods ----------
    /** 카메라 시작 */
    public void startCamera() {
    	preview.resetPreview(true);
	}
    
    /** 문서스캔 결과 리스너 */
    public void setOnDetectedResult(PaceDetectionListener.DetectedResult listener) {
    	if(preview != null) {
    		preview.setDetectedResultListener(listener);
    	}
	}
    
    /** 에러 결과 리스너 */
    public void setOnErrorResult(PaceDetectionListener.ErrorResult listener) {
    	if(preview != null) {
    		preview.setErrorListener(listener);
    	}
	}
    
    /** 가이드 메세지 변경 */
    public void setGuideMessage(String message) {
    	this.guideMessage = message;
    	// This touches a TextView, so it must run on the UI thread.
    	guideView.setText(this.guideMessage);
    	guideView.invalidate();
	}
    
    /** 카메라 플래시 제어
     * @param enable true : 플래시 켜기 / false : 플래시 끄기 */
    public void enableFlash(boolean enable) {
    	if(preview != null) {
    		preview.setFlashOn(enable);
    	}
	}
    
    /** 카메라 터치 촬영 활성화 */
    public void enableMaualTakePictureOnTouch(boolean enable) {
    	if(preview != null) {
    		preview.setManualCapture(enable);
    	}
	}
    
    /** 자동 초점 촬영 활성화 */
    public void enableAutoFocusTakePicture(boolean enable) {
    	if(preview != null) {
    		preview.setAutoCapture(enable);
    	}
    }
    
    /** 수동 촬영 */
    public boolean manualTakePicture() {
    	if(preview != null) {
    		return preview.triggerCapture();
    	}
    	return false;
    }
    
    
    // ---------- Lifecycles ----------
    /** 카메라 재시작 (Activity onResume) - 1초 지연 */
	public void onResume() {
		if(preview != null) {
			// Captured in a final local so the delayed task acts on the preview that existed when
			// it was scheduled.
			final PacePreview target = preview;
			// lifecycleHandler is bound to the Looper of the thread that built this view, normally
			// the main thread. The posted task is cancelled by an onPause that comes before it runs.
			lifecycleHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					target.restartCamera();
				}
			}, 1000L);
		}
	}
	
	/** Activity 백그라운드 전환 (Activity onPause) - 0.5초 지연 */
	public void onPause() {
		if(preview != null) {
			final PacePreview target = preview;
			// Stop runs 500 ms after onPause, while restart in onResume waits 1000 ms; a restart
			// still pending is dropped, so it cannot reopen the camera after the stop.
			lifecycleHandler.removeCallbacksAndMessages(null);
			lifecycleHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					target.stopCamera();
				}
			}, 500L);
		}
	}
    
    
    // ---------- Initialize & LifeCycle ----------
	/** Setup Views */
    private void setupViews(Context context) {
    	// The context must be an Activity; the casts below throw ClassCastException otherwise.
    	this.context = context;
    	
    	// 화면방향을 가로방향으로 변경 설정합니다.
    	((Activity) this.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	// 분석 이미지가 저장될 위치 설정합니다.
    	String path = context.getCacheDir().getAbsolutePath();
    	// Folder for analysis images under the app cache; it is handed to the preview and deleted
    	// in onDetachedFromWindow.
    	resultImageDir = path + File.separator +"PaceResultImage";
    	File file = new File(resultImageDir);
    	if(!file.exists()) {
    		file.mkdirs();
    	}
    	
    	// 가로, 세로 중에 짧은쪽 기준 4:3 비율로 프레임 너비를 설정합니다.
    	DisplayMetrics dm = new DisplayMetrics();
	    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
    	// The short side is used whichever way the device is held, so the width stays the same
    	// before and after the landscape switch takes effect.
    	if(dm.widthPixels > dm.heightPixels) {
    		previewWidth = dm.heightPixels * 4 / 3;
    	}else {
    		previewWidth = dm.widthPixels * 4 / 3;
    	}
        
    	// 카메라 프리뷰
    	preview = new PacePreview(this.context);
    	// The preview and overlay get the same width and centre gravity so the drawn corners line
    	// up with the camera image.
    	LayoutParams layoutParams = new LayoutParams(previewWidth, LayoutParams.MATCH_PARENT);
    	layoutParams.gravity = Gravity.CENTER;
    	preview.setLayoutParams(layoutParams);
        preview.setSavePath(resultImageDir);
        // The order of addView sets the z-order: preview at the bottom, then the overlay, then the
        // two text views on top.
        this.addView(preview);
        
        // 라인 드로잉
        guideOverlay = new CornerOverlayView(this.context);
        LayoutParams overlayParams = new LayoutParams(previewWidth, LayoutParams.MATCH_PARENT);
        overlayParams.gravity = Gravity.CENTER;
        guideOverlay.setLayoutParams(overlayParams);
        this.addView(guideOverlay);
        // The preview reports detected corners straight to the overlay, which draws them.
        preview.setCornerListener(guideOverlay);
        
        // 가이드 메세지
        guideView = new TextView(this.context);
        LayoutParams guideParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        guideParams.gravity = Gravity.BOTTOM;
        // Margins and padding here are raw pixels, not dp, so they scale differently across screen
        // densities.
        guideParams.setMargins(0, 0, 0, 15);
        guideView.setLayoutParams(guideParams);
        guideView.setText(guideMessage);
        guideView.setGravity(Gravity.CENTER_HORIZONTAL);
        guideView.setPadding(4, 0, 0, 4);
        guideView.setTextColor(Color.WHITE);
        guideView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        guideView.setShadowLayer(1, 1, 1, Color.BLACK);
        this.addView(guideView);
        
        // 카메라 상태 메세지
        statusView = new TextView(this.context);
        LayoutParams statusParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        statusParams.gravity = Gravity.TOP;
        statusParams.setMargins(0, 15, 0, 0);
        statusView.setLayoutParams(statusParams);
        statusView.setText(capturingMessage);
        statusView.setGravity(Gravity.CENTER_HORIZONTAL);
        statusView.setPadding(4, 0, 0, 4);
        statusView.setTextColor(Color.WHITE);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        statusView.setShadowLayer(1, 1, 1, Color.BLACK);
        // Starts hidden; it is shown only by onFocusStart or showManualMessage.
        statusView.setVisibility(View.INVISIBLE);
        this.addView(statusView);
        
        // 포커스 상태 (자동 초점 갱신 시)
        preview.setFocusListener(this);
    }
    
    
    // --------- Override methods ----------
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	
		// Forces this view to fill its parent on every attach, which overrides any size set in the
		// layout XML.
		ViewGroup.LayoutParams params = this.getLayoutParams();
		params.height = LayoutParams.MATCH_PARENT;
		params.width = LayoutParams.MATCH_PARENT;
		this.setLayoutParams(params);
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	// Removes the analysis image folder itself, not just its contents.
    	super.onDetachedFromWindow();
    	
    	// 분석 이미지 폴더 삭제
    	deleteRecursive(resultImageDir);
    }
    
    
    // ---------- Private Methods ----------
    /** 파일 삭제 */
	private boolean deleteRecursive(String path) {
		// Deletes depth-first because File.delete fails on a non-empty directory. It returns true
		// for a directory even if a delete fails, and true for a path that does not exist.
		File file = new File(path);
		
		if(file.isDirectory()) {
			File[] childs = file.listFiles();
			for(File child:childs) {
				deleteRecursive(child.getAbsolutePath());
			}
			file.delete();
			return true;
		}else if(file.isFile()) {
			return file.delete();
		}else {
			return true;
		}
	}
	
	
	// ---------- Listener ----------
	/** 수동 트리거 메세지 출력 */
	public void showManualMessage() {
		statusView.setText(manualMessage);
		statusView.setVisibility(View.VISIBLE);
	}
	
	/** 자동 초점 시작 시 촬영중 메세지 출력 */
	@Override
	public void onFocusStart() {
		statusView.setText(capturingMessage);
		statusView.setVisibility(View.VISIBLE);
	}
	
	/** 자동 초점 종료 결과 처리 */
	@Override
	public void onFocusEnd(boolean result) {
		// On success the status is hidden. On failure it stays visible and the text switches to
		// the focus failure message.
		if(result) {
			statusView.setVisibility(View.INVISIBLE);
		}else {
			statusView.setText(focusFailMessage);
		}
	}
}
