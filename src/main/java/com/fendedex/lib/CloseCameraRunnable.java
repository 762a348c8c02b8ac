/*
 * Runnable that releases the preview's camera through closeCamera when one is held.
 */
package com.fendedex.lib;

final class CloseCameraRunnable implements Runnable {
	
	private PacePreview owner = null;

	CloseCameraRunnable(PacePreview preview) 
	{
		owner = preview;
	}

	@Override
	public final void run()
	{
		if(owner.camera != null) {
			owner.closeCamera();
		}
	}
}
