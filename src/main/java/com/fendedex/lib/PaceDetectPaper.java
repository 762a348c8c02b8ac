package com.fendedex.lib;

/**
 * JNI bindings. The static block loads libdetectpaper on first use of the class and throws
 * UnsatisfiedLinkError if the library is missing.
 */
class PaceDetectPaper {
    static {
        System.loadLibrary("detectpaper");
    }

    /**
     * Method names and signatures must match the native symbols exactly; renaming or reordering
     * parameters breaks linking at call time.
     */
    static native int Detect(
            int imgWidth,
            int imgHeight,
            int imgMode,
            byte[] YUVOrRGBImage,
            int findMode,
            int[] ptX,
            int[] ptY,
            int[] pointTypeCount,
            int[] outputNum);

    static native int Warp(
            int imgWidth,
            int imgHeight,
            int imgMode,
            byte[] YUVOrRGBImage,
            int outWidth,
            int outHeight,
            int rotation,
            int useBW,
            String inputText);

    static native int WarpManual(
            int imgWidth,
            int imgHeight,
            int imgMode,
            byte[] YUVOrRGBImage,
            int leftTopX,
            int leftTopY,
            int rightTopX,
            int rightTopY,
            int leftBottomX,
            int leftBottomY,
            int rightBottomX,
            int rightBottomY,
            int outWidth,
            int outHeight,
            int rotation,
            int useBW,
            String filename);
}
