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
     * Method names and parameter types must match the native symbols exactly; changing or
     * reordering them breaks linking at call time. Corners are {x, y} arrays in Detect.
     */
    static native int Detect(
            int imgWidth,
            int imgHeight,
            int imgMode,
            byte[] YUVOrRGBImage,
            int findMode,
            int[] leftTop,
            int[] rightTop,
            int[] rightBottom,
            int[] leftBottom);

    static native int Warp(
            int byteCount,
            int imgHeight,
            int imgMode,
            byte[] encodedImage,
            int findMode,
            int outWidth,
            int outHeight,
            int saturation,
            String filename);

    static native int WarpManual(
            int byteCount,
            int imgHeight,
            int imgMode,
            byte[] encodedImage,
            int findMode,
            int leftTopX,
            int leftTopY,
            int rightTopX,
            int rightTopY,
            int rightBottomX,
            int rightBottomY,
            int leftBottomX,
            int leftBottomY,
            int outWidth,
            int outHeight,
            int saturation,
            String filename);
}
