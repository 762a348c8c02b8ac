/*
 * Runnable that opens the preview's camera when none is held, then configures sizes if a landscape
 * surface was already reported.
 */
package com.fendedex.lib;

final class OpenCameraRunnable implements Runnable {
	
	private PacePreview owner = null;

	OpenCameraRunnable(PacePreview preview) 
	{
		owner = preview;
	}

	@Override
	public final void run()
	{
		if(owner.camera == null) {
			owner.openCamera();
			if(owner.surfaceWidth > owner.surfaceHeight) {
				owner.configureSizes();
			}
		}
	}
}
