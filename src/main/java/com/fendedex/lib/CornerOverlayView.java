/*
 * Keeps the last four corners it was handed and redraws them as a closed green stroke whenever
 * they change. onDraw walks the corners in the stored order, so they must go round the quad for
 * the outline not to cross itself.
 */
package com.fendedex.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Draws the outline of the document quad that PacePreview detects, over the camera preview.
 * Corners are {x, y} in view pixels; all zeros means no document was found and nothing is drawn.
 */
class CornerOverlayView extends View {

	private final int[][] points = new int[4][2];
	private final Path outlinePath = new Path();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	CornerOverlayView(Context context) {
		super(context);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(6.0f);
		linePaint.setColor(Color.GREEN);
	}

	/** 4각 좌표 갱신: lefttop → righttop → rightbottom → leftbottom 순서 */
	final void setQuadPoints(int[] lefttop, int[] righttop, int[] rightbottom, int[] leftbottom) {
		// The values are copied, so the caller may reuse its arrays; each given array needs at
		// least two entries.
		int[][] given = {lefttop, righttop, rightbottom, leftbottom};
		for (int i = 0; i < 4; i++) {
			points[i][0] = given[i][0];
			points[i][1] = given[i][1];
		}
		// postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
		postInvalidate();
	}

	final int[][] getQuadPoints() {
		// Returns the live array rather than a copy, so a reader sees later updates.
		return points;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		boolean found = false;
		for (int[] p : points) {
			// One non-zero coordinate anywhere is enough to draw, so a corner at (0, 0) still
			// draws when the other corners are found.
			found |= p[0] != 0 || p[1] != 0;
		}
		if (!found) {
			return;
		}
		outlinePath.reset();
		outlinePath.moveTo(points[0][0], points[0][1]);
		for (int i = 1; i < 4; i++) {
			outlinePath.lineTo(points[i][0], points[i][1]);
		}
		outlinePath.close();
		canvas.drawPath(outlinePath, linePaint);
	}
}
