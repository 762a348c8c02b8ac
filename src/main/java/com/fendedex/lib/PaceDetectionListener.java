package com.fendedex.lib;

/**
 * Holds only the callback interfaces. For onCompleted, the meaning of message depends on success:
 * an image path when true, and a failure text when false.
 */
public class PaceDetectionListener {

	/** 문서추적 리스너 */
	public static interface DetectedResult {
		/** 이미지 분석 시작 시 */
		void onStart();
		
		/** 이미지 분석 종료 시 */
		void onFinish(boolean success);
		
		/** 문서 추적 완료 시
		 * @param success true : 정상 / false : 오류
		 * @param message true : 이미지 경로 / false : 실패 메세지 */
		void onCompleted(boolean success, String message);
	}
	
	/** 에러 메세지 리스너 */
	public static interface ErrorResult {
		/** 에러 메세지 전송
		 * @param code 에러 코드
		 * @param message 에러 메세지 */
		void onMessage(int code, String message);
	}
	
	/** 카메라 포커스 상태 확인 리스너 */
	public static interface FocusState {
		/** 자동 초점 시작 */
		void onFocusStart();		
		
		/** 자동 초점 종료
		 * @param result true : 정상 / false : 포커스 조정 실패 */
		void onFocusEnd(boolean result);
	}
}
