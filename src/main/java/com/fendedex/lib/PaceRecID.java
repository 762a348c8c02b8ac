/*
 * Static native entry points from the recidcard library, loaded when the class first initializes;
 * Open takes a license file name and returns a long handle passed to every other call.
 */
package com.fendedex.lib;

class PaceRecID 
{
	static 
	{
		System.loadLibrary("recidcard");
	}

	static native long Open(String licenseFilename);

	static native int  Close(long h);
	static native int  SetImageByFile(long h, int nScanObjectType, String srcImagePath);
	
	static native int  Recog(long h);
	
	static native int  GetResult(long h, int nField, int[] rect, byte[] buf, int nBufLen);
	static native int  FreeImage(long h);
	static native byte[] SaveResultImageMemory(long h, int imgCode, int mode, int quality, int width, int height);
	
	static native int  SetCheckIDResult(long h, int nCheckID);
	static native int  SetCheckBWCopy(long h, int nCheck);
}
