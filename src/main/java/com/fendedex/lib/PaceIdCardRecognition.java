/*
 * Wraps a native ID card recognizer that works from files in a private cache folder. The
 * constructor makes the folder, init copies two asset files into it, opens a native handle and
 * registers the card image file, recognition fills a RecognitionResult from that handle, and
 * release deletes the folder and frees the handle. The handle field is the shared state: zero
 * means no native instance, so recognition returns false until init has succeeded. The expected
 * order is init, then recognition, then release.
 */
package com.fendedex.lib;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class PaceIdCardRecognition {
	// ================== Variables ================
	private String recogDir;
	private Context context;
	/**
	 * Native instance handle; PaceRecID.Open returns zero on failure, and release sets it back to
	 * zero.
	 */
	private long handle = 0;
	
	// ================== Constructor ================
	public PaceIdCardRecognition(Context c) {
		context = c;
		
		// 인식 파일 저장 위치 설정
		String path = context.getCacheDir().getAbsolutePath();
    	recogDir = path + File.separator +"PaceIdCardRecog";
    	File file = new File(recogDir);
    	if(!file.exists()) {
    		file.mkdirs();
    	}
	}
	
	// ================= Public Methods ===============
	public boolean init(String rsrcName, String cfgName, String idImg) {
		// 필요한 파일을 내부 스토리지에 카피 작업
		try {
			// Open below receives only this directory, so both assets must be copied into it first
			// under their asset names. release deletes the folder, so it is made again here.
			new File(recogDir).mkdirs();
			InputStream is = context.getAssets().open(rsrcName);
			// The copy keeps the asset name, so rsrcName and cfgName must be plain file names that
			// can sit directly in recogDir.
			FileOutputStream fos = new FileOutputStream(recogDir +"/"+ rsrcName);
			
			// A read may return fewer bytes than available() promised, so each file is read to its end.
			byte[] buffer = new byte[8192];
			int length;
			while((length = is.read(buffer)) != -1) {
				fos.write(buffer, 0, length);
			}
			
			fos.flush();
			fos.close();
			is.close();
			
			is = context.getAssets().open(cfgName);
			fos = new FileOutputStream(recogDir +"/"+ cfgName);
			
			while((length = is.read(buffer)) != -1) {
				fos.write(buffer, 0, length);
			}
			
			fos.flush();
			fos.close();
			is.close();
		}catch (IOException e) {
			Log.i("PACE_LOG_IDCARD_RECOG", "init - "+e.getMessage());
			return false;
		}
		
		// 신분증 인식 인스턴스 생성
		handle = PaceRecID.Open(recogDir +"/");
		// On this path nothing native is allocated yet, so returning is enough; the copied files
		// stay in recogDir.
		if(handle == 0) return false;
		
		// 카드 이미지 등록
		if(PaceRecID.SetImageByFile(handle, 0, idImg) == 0) {
			// 인식 인스턴스 반납
			PaceRecID.FreeImage(handle);
			// The image is freed before the handle is closed, the same order release uses, so a
			// failed registration leaves handle at zero.
			PaceRecID.Close(handle);
			handle = 0;
			return false;
		}
		
		// 인식 옵션 적용
		int checkIDRes = PaceRecID.SetCheckIDResult(handle, 1); 
		// Both option results are only printed, so a rejected option does not make init fail.
		int checkBWCopy = PaceRecID.SetCheckBWCopy(handle, 1);
		System.out.println("인식 옵션 : "+checkIDRes+", "+checkBWCopy);
		
		return true;
	}
	
	public boolean release() {
		// The folder is deleted before the handle checks, so it is removed even when release then
		// returns false.
		deleteRecursive(recogDir);
		
		// 등록한 이미지 해제
		if(handle == 0 || PaceRecID.FreeImage(handle) != 1) return false;
		// 인식 인스턴스 반납
		PaceRecID.Close(handle);
		handle = 0;
		
		return true;
	}
	
	public boolean recognition(RecognitionResult result) {
		if(handle == 0) return false;
		Log.i("PACE_LOG_IDCARD_RECOG", "-----------------------  start recognition");
		
		int code = PaceRecID.Recog(handle);
		// The raw code is stored even when it is zero or negative; only a positive code leads to
		// field extraction and a true return.
		result.type = code;
		
		// 주민등록번호 및 면허번호 추출
		if(code > 0) {
			// 주민등록번호
			int[] num1rect = new int[4];
			byte[] num1txt = new byte[256];
			if(PaceRecID.GetResult(handle, 1, num1rect, num1txt, 256) == 1) {
				try {
					// Each field comes back as a 256-byte EUC-KR buffer; NUL padding and every
					// space are removed, so a value read as "12 34\0\0" becomes "1234". If
					// decoding throws, the field is left as it was.
					result.idNumber = new String(num1txt, "EUC-KR").replace("\0", "").replace(" ", "").trim();
					result.rectIdNumber = num1rect;
				}catch(UnsupportedEncodingException e) {}
			}
			
			// 추가 번호 항목
			int[] num1rect1 = new int[4];
			byte[] num1txt1 = new byte[256];
			if(PaceRecID.GetResult(handle, 7, num1rect1, num1txt1, 256) == 1) {
				try {
					result.idNumber1 = new String(num1txt1, "EUC-KR").replace("\0", "").replace(" ", "").trim();
				}catch(UnsupportedEncodingException e) {}
			}
			
			int[] num1rect2 = new int[4];
			byte[] num1txt2 = new byte[256];
			if(PaceRecID.GetResult(handle, 8, num1rect2, num1txt2, 256) == 1) {
				try {
					result.idNumber2 = new String(num1txt2, "EUC-KR").replace("\0", "").replace(" ", "").trim();
				}catch(UnsupportedEncodingException e) {}
			}
			
			// 이름
			int[] num2rect = new int[4];
			byte[] num2txt = new byte[256];
			if(PaceRecID.GetResult(handle, 2, num2rect, num2txt, 256) == 1) {
				try {
					// Unlike the number fields, the name is not trimmed, though spaces are already
					// removed.
					result.name = new String(num2txt, "EUC-KR").replace("\0", "").replace(" ", "");
					result.rectName = num2rect;
				}catch(UnsupportedEncodingException e) {}
			}
			
			// 발급일 (유형 1)
			if(code == 1) {
				// Field 3 is read only when the code is 1.
				int[] num3rect = new int[4];
				byte[] num3txt = new byte[256];
				if(PaceRecID.GetResult(handle, 3, num3rect, num3txt, 256) == 1) {
					try {
						result.publish = new String(num3txt, "EUC-KR").replace("\0", "").replace(" ", "");
						result.rectPublish = num3rect;
					}catch(UnsupportedEncodingException e) {}
				}
			}
			
			// 운전면허증(앞) 추가 인식 
			if(code == 3) {
				// Fields 4, 5 and 6 are read only when the code is 3.
				int[] num4rect = new int[4];
				byte[] num4txt = new byte[256];
				if(PaceRecID.GetResult(handle, 4, num4rect, num4txt, 256) == 1) {
					try {
						result.licenseRenewal = new String(num4txt, "EUC-KR").replace("\0", "").replace(" ", "");
						result.rectLicenseRenewal = num4rect;
					}catch(UnsupportedEncodingException e) {}
				}
				
				int[] num5rect = new int[4];
				byte[] num5txt = new byte[256];
				if(PaceRecID.GetResult(handle, 5, num5rect, num5txt, 256) == 1) {
					try {
						result.licenseNumber = new String(num5txt, "EUC-KR").replace("\0", "").replace(" ", "");
						result.rectLicenseNumber = num5rect;
					}catch(UnsupportedEncodingException e) {}
				}
				
				int[] num6rect = new int[4];
				byte[] num6txt = new byte[256];
				if(PaceRecID.GetResult(handle, 6, num6rect, num6txt, 256) == 1) {
					try {
						result.licenseCheckDigit = new String(num6txt, "EUC-KR").replace("\0", "").replace(" ", "");
						result.rectLicenseCheckDigit = num6rect;
					}catch(UnsupportedEncodingException e) {}
				}
			}
			
			// 결과 이미지 추출
			int imgCode = 2;
			int imgQ = 60;
			int w = 1020;
			int h = 632;
			
			// The encoded card image, requested at quality 60 and 1020 by 632, is stored as a byte
			// array.
			result.arrCardImg = PaceRecID.SaveResultImageMemory(handle, imgCode, 0, imgQ, w, h);
			System.out.println("신분증 이미지 저장 : "+result.arrCardImg.length);
			return true;
		}else {
			return false;
		}
	}
	
	// ================== Private Methods ===================
	private boolean deleteRecursive(String path) {
		File file = new File(path);
		
		// Children are deleted first, because a directory that still holds files cannot be
		// removed; a path that does not exist counts as success.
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
}
