/*
 * A zoomable, pannable body chart on which one finger paints burn areas and two fingers drag or
 * pinch-zoom. Each side, front or back, has an outline drawn on top, a mask that clips strokes,
 * and an ARGB paint layer loaded from a "temp_"-prefixed file or created blank; bitmap points at
 * the shown side's layer and paintCanvas draws into it. One matrix, built from saveScale and then
 * xOffset/yOffset, maps layer pixels to the screen; onTouch either changes it or records a stroke,
 * which touchUp commits through the inverse matrix. BurningManHelper computes coverage and saves
 * files, and its callbacks are passed on to observer. initialiseBurningMan creates the layers and
 * the canvas that painting and setFront rely on.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;
import com.cyletix.vula.util.BurningManHelper;

public class BurningManView extends View implements View.OnTouchListener, BurningManHelper.BurningManHelperObserver {

	public interface BurningManViewObserver {
		void burningManInteractionPerformed();
		void burningManCoverageUpdated(float[] burnAreaPercentage);
		void burningManSaved(String frontFileName, String backFileName);
		void burningManSaveFailed();
	}

	private static final String TAG = "BurningManView";

	/**
	 * Outlines and masks are both decoded at this sample size, so blank paint layers made from the
	 * mask's dimensions match them pixel for pixel.
	 */
	public static final int K_SAMPLE_SIZE = 2; // effectively scales the image to 1/2

	private int viewWidth, viewHeight;

	/**
	 * Paint starts when the first finger goes down, Drag when a second finger lands, and Zoom when
	 * isScaleNotDrag sees a pinch; Zoom holds until a finger lifts.
	 */
	private static final int KGestureModeNone = 0;
	private static final int KGestureModeDrag = 1;
	private static final int KGestureModeZoom = 2;
	private static final int KGestureModePaint = 3;

	private int burnDepthColour = R.color.vula_burns_red;
	// we keep the patient age so that if it goes from under 10 to 10 and over we can switch images
	private int patientAge = 0;
	/**
	 * true means front; it chooses which outline, mask and layer are used.
	 */
	private boolean frontOrBack = true;
	/**
	 * mask clips committed strokes, outline is drawn above the paint, and bitmap is the layer
	 * being shown and edited, the same object as bitmapFront or bitmapBack.
	 */
	private Bitmap mask, outline, bitmap;
	private Matrix matrix;
	public BurningManViewObserver observer;
	private int gestureMode = KGestureModeNone; // points to the current matrix mode

	/**
	 * Screen position of the layer's top-left corner. Together with saveScale these are the only
	 * inputs to matrix and inverseMatrix, so they change together through configureMatrix.
	 */
	private float xOffset = 0, yOffset = 0;
	/**
	 * last and last2 hold the previous positions of the first and second pointers; start is where
	 * the first finger went down, used for click detection.
	 */
	private PointF last = new PointF();
	private PointF last2 = new PointF();
	private PointF start = new PointF();
	private float saveScale = 1.0f;
	private float lastDist = 0;
	/**
	 * Set by the first pinch; from then on onMeasure stops refitting the image.
	 */
	private boolean hasZoomed = false;
	/**
	 * Bounds that handleScale clamps saveScale to.
	 */
	private static final float KMinimumScale = 0.5f;
	private static final float KMaximumScale = 4.f;

	/** Painting */
	private static final int K_PAINTBRUSH_DIAMETER = 15;
	/**
	 * Per-side paint layers, each the size of the mask. After initialiseBitmaps only the shown
	 * side is kept, and setFront reloads the other one when it is needed.
	 */
	public Bitmap bitmapFront, bitmapBack;
    private  Canvas paintCanvas;
	private Paint paint;
	private Path mPath;
	/**
	 * Minimum movement in pixels on either axis before touchMove extends the path, which filters
	 * out jitter.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	private float  mX, mY;
	/**
	 * A lift within 3 pixels of the down point on both axes counts as a click.
	 */
	private static final int CLICK = 3;
	private String frontReference;
	private String backReference;

	private BurningManHelper burningManHelper;

	public BurningManView(Context context) {
		super(context);
		init();
	}

	public BurningManView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BurningManView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

    /**
     * Adds the deltas, then clamps so the image's left/top edge stays within 80% of the view and
     * its right/bottom edge stays past 20%, so part of it stays visible. Example: a view 1000
     * wide, saveScale 1 and a bitmap 600 wide allow xOffset from -400 to 800. It reads bitmap,
     * which must be non-null.
     */
    private void updateOffsetWithinScreenLimits(float xDelta, float yDelta) {

		xOffset += xDelta;
		yOffset += yDelta;

		float maxXOffset = viewWidth * 0.8f;
		float minXOffset = viewWidth * 0.2f - (saveScale * bitmap.getWidth());

		float maxYOffset = viewHeight * 0.8f;
		float minYOffset = viewHeight * 0.2f - (saveScale * bitmap.getHeight());

		if (xOffset > maxXOffset) {
			xOffset = maxXOffset;
		}
		if (xOffset < minXOffset) {
			xOffset = minXOffset;
		}
		if (yOffset > maxYOffset) {
			yOffset = maxYOffset;
		}
		if (yOffset < minYOffset) {
			yOffset = minYOffset;
		}

    }

	/**
	 * Recycles and drops the layers, outline and mask, and detaches paintCanvas; bitmap refers to
	 * one of the two layers, so it is not recycled separately.
	 */
	private void cleanupBitmaps() {
		if (bitmapFront != null) {
			bitmapFront.recycle();
		}
		bitmapFront = null;
		if (bitmapBack != null) {
			bitmapBack.recycle();
		}
		bitmapBack = null;
		if (outline != null) {
			outline.recycle();
		}
		outline = null;
		if (mask != null) {
			mask.recycle();
		}
		mask = null;
		if (paintCanvas != null) {
			paintCanvas.setBitmap(null);
		}
		paintCanvas = null;
	}

	/**
	 * Rebuilds matrix as scale followed by translate, so a screen point = layer point * scale +
	 * offset, and stores the values that inverseMatrix and the clamping read.
	 */
	private void configureMatrix(float scale, float xTranslate, float yTranslate) {
		matrix = new Matrix();
		saveScale = scale;
		matrix.setScale(saveScale, saveScale);
		xOffset = xTranslate;
		yOffset = yTranslate;
		matrix.postTranslate(xOffset, yOffset);
	}

	private float getDistanceBetween(PointF p1, PointF p2) {
		double x = p1.x - p2.x;
		double y = p1.y - p2.y;

		return (float) Math.sqrt((x * x) + (y * y));
	}

	/**
	 * Multiplies the running scale by the pinch ratio, clamps it to 0.5–4, rebuilds the matrix
	 * with the offsets unchanged, and returns whether the scale changed; at a limit it returns
	 * false, so the caller skips re-anchoring. Example: saveScale 3 and ratio 1.5 give 4.5,
	 * clamped to 4, and it returns true.
	 */
	private boolean handleScale(float newScale) {
		hasZoomed = true;
		float origScale = saveScale;
		saveScale *= newScale;

		if (saveScale > KMaximumScale) {
			saveScale = KMaximumScale;
		}
		else if (saveScale < KMinimumScale){
			saveScale = KMinimumScale;
		}

        if ((origWidth * saveScale <= viewWidth?true:false) || (origHeight * saveScale<=viewHeight?true:false)) {
        	configureMatrix(saveScale, xOffset, yOffset);
        } else {
			configureMatrix(saveScale, xOffset, yOffset);
        }

        return origScale != saveScale;
	}

	/**
	 * Sets up touch handling, the stroke paint (round caps and joins, 15 dp wide, the current burn
	 * colour) and a helper that reports back to this view.
	 */
	private void init() {
		super.onDetachedFromWindow();

		super.setClickable(true);

		matrix = new Matrix();

		setOnTouchListener(this);

		this.paint = new Paint();
		this.paint.setAntiAlias(false);
		this.paint.setDither(true);
		this.paint.setColor(getResources().getColor(this.burnDepthColour));
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeJoin(Paint.Join.ROUND);
		this.paint.setStrokeCap(Paint.Cap.ROUND);
		this.paint.setStrokeWidth(convertDpToPixels(K_PAINTBRUSH_DIAMETER));
		this.mPath = new Path();

		this.burningManHelper = new BurningManHelper(getContext(), this);

		saveScale = 0;
	}

	// paint
	private void touchStart(float x, float y) {

		this.mPath.reset(); // clear previous path

		this.mPath.moveTo(x, y);
		this.mX = x;
		this.mY = y;
	}


	/**
	 * Extends the stroke with a quadratic curve to the midpoint between the last and new touch,
	 * using the last touch as the control point, which smooths the line; small moves are ignored
	 * and build up until the threshold is passed.
	 */
	private void touchMove(float x, float y) {
		float dx = Math.abs(x - this.mX);
		float dy = Math.abs(y - this.mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			this.mPath.quadTo(this.mX, this.mY, (x + this.mX)/2, (y + this.mY)/2);
			this.mX = x;
			this.mY = y;
		}
	}

	/**
	 * Commits the live stroke into the shown layer, then asks the helper for fresh coverage of
	 * that layer.
	 */
	private void touchUp() {

		// commit the path to our off-screen
		this.mPath.lineTo(this.mX, this.mY);

		if (paintCanvas != null) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			// DST_IN keeps layer pixels only where the mask has alpha, scaling them by it, so
			// paint outside the body is erased.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

			// The path is in view coordinates; the inverse of the display transform maps it to
			// layer pixels. Example: scale 2 and offset (100,0) send a touch at (300,50) to layer
			// pixel (100,25). Stroke width scales too, so when zoomed in a stroke covers fewer
			// layer pixels.
			Matrix inverse = inverseMatrix();

			paintCanvas.setMatrix(inverse);
			paintCanvas.drawPath(this.mPath, this.paint);
			// Cleared so the mask below is drawn untransformed, aligned with the layer.
			paintCanvas.setMatrix(null);

			// draw masked picture over the paint to clip to bounds
			paintCanvas.drawBitmap(mask, 0, 0, p);
			p.setXfermode(null);
		}

		// kill this path so we don't double draw
		this.mPath.reset();

		// Coverage is recomputed for the shown side only.
		this.burningManHelper.updateBurnAreaPercentages(this.frontOrBack, this.patientAge, this.bitmap);

	}

	private void touchCancel() {
		// kill this so we don't double draw
		this.mPath.reset();
	}

	/**
	 * Builds the display transform from saveScale and the offsets rather than reading matrix, then
	 * inverts it.
	 */
	private Matrix inverseMatrix() {
		// create matrix from current settings
		Matrix m = new Matrix();
		m.setScale(saveScale, saveScale);
		m.postTranslate(xOffset, yOffset);

		// invert it
		Matrix inverse = new Matrix();
		m.invert(inverse);
		return inverse;
	}

	/**
	 * Compares each finger's movement since the last event. Fingers moving the same way give a
	 * summed vector about twice the average length, which means drag; opposing movements cancel
	 * and give a shorter sum, which means pinch. Example: both moving (10,0) gives a sum of 20
	 * against an average of 10, so drag; (10,0) and (-10,0) give a sum of 0, so pinch.
	 */
	private boolean isScaleNotDrag(PointF pt1, PointF pt2) {
		PointF diff1 = new PointF(last.x - pt1.x, last.y - pt1.y);
		PointF diff2 = new PointF(last2.x - pt2.x, last2.y - pt2.y);
		double distance1 = Math.sqrt(diff1.x * diff1.x + diff1.y * diff1.y);
		double distance2 = Math.sqrt(diff2.x * diff2.x + diff2.y * diff2.y);
		double averageDistance = (distance1 + distance2) / 2;

		PointF gestureDiff = new PointF(diff1.x + diff2.x, diff1.y + diff2.y);

		double gestureDistance = Math.sqrt(gestureDiff.x * gestureDiff.x + gestureDiff.y * gestureDiff.y);

		return gestureDistance < averageDistance;

	}

	/**
	 * Removes the temp_-prefixed copies of both sides.
	 */
	public void clearTempFiles() {
		BurningManHelper.deleteBitmapFromFile("temp_" + this.backReference);
		BurningManHelper.deleteBitmapFromFile("temp_" + this.frontReference);
	}

	/**
	 * Truncates toward zero: 15 dp at density 1.5 is 22.5, returned as 22.
	 */
	public int convertDpToPixels(int dp) {
		Resources r = getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		return px;
	}

	/**
	 * Stores the age and references first, because initialiseBitmaps reads them to choose images
	 * and load layers.
	 */
	public void initialiseBurningMan(int aPatientAge, String aFrontReference, String aBackReference) {
		this.patientAge = aPatientAge;
		this.frontReference = aFrontReference;
		this.backReference = aBackReference;
		initialiseBitmaps();
		scaleToFit();
	}


	/**
	 * Recomputes coverage for whichever layers are held, each with its own helper. The shared
	 * observer adds every report into one four-element array and passes on the running total, so
	 * once both sides have reported it holds their sum.
	 */
	public void initialiseCalculations() {
		BurningManHelper.BurningManHelperObserver calcobs = new BurningManHelper.BurningManHelperObserver() {

			// Starts at zero and is never reset; a new observer is created on each call.
			float[] results = new float[4];

			@Override
			public void burnAreaPercentagesUpdated(float[] burnAreaPercentage) {
				this.results[0] = this.results[0] + burnAreaPercentage[0];
				this.results[1] = this.results[1] + burnAreaPercentage[1];
				this.results[2] = this.results[2] + burnAreaPercentage[2];
				this.results[3] = this.results[3] + burnAreaPercentage[3];
				if (BurningManView.this.observer != null) {
					BurningManView.this.observer.burningManCoverageUpdated(this.results);
				}

			}

			@Override
			public void burningManFilesSaved(String frontFileName, String backFileName) {

			}

			@Override
			public void burningManFilesSaveFailed() {

			}
		};

		if (this.bitmapFront != null) {
			BurningManHelper helper = new BurningManHelper(getContext(), calcobs);
			helper.updateBurnAreaPercentages(true, this.patientAge, this.bitmapFront);
		}
		if (this.bitmapBack != null) {
			BurningManHelper helper = new BurningManHelper(getContext(), calcobs);
			helper.updateBurnAreaPercentages(false, this.patientAge, this.bitmapBack);
		}

	}

	/**
	 * Reloads everything for the current age and side: outline and mask chosen by age (10 and over
	 * uses the man images) and side, then both layers from temp files or blank at the mask's size,
	 * then coverage for both, after which the unshown layer is dropped.
	 */
	private void initialiseBitmaps() {

		cleanupBitmaps();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = K_SAMPLE_SIZE;

		if (this.patientAge >= 10) {
			// Adults
			if (this.frontOrBack) {
				this.outline = BitmapFactory.decodeResource(this.getResources(), R.drawable.man_front_outline, options);
				this.mask = BitmapFactory.decodeResource(this.getResources(), R.drawable.mask_man_front, options);
			}
			else {
				// back
				this.outline = BitmapFactory.decodeResource(this.getResources(), R.drawable.man_back_outline, options);
				this.mask = BitmapFactory.decodeResource(this.getResources(), R.drawable.mask_man_back, options);
			}
		}
		else {
			// children
			if (this.frontOrBack) {
				this.outline = BitmapFactory.decodeResource(this.getResources(), R.drawable.child_front, options);
				this.mask = BitmapFactory.decodeResource(this.getResources(), R.drawable.mask_child_front, options);
			}
			else {
				// back
				this.outline = BitmapFactory.decodeResource(this.getResources(), R.drawable.child_back, options);
				this.mask = BitmapFactory.decodeResource(this.getResources(), R.drawable.mask_child_back, options);
			}

		}

		if(this.frontReference != null ){
			bitmapFront = this.burningManHelper.loadBitmapFromFile("temp_" + this.frontReference);
		}

		if (bitmapFront==null) {
			// if no burning man has been loaded, create a blank bitmap of the appropriate size to save the burn into
			this.bitmapFront = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
		}

		if(this.backReference != null ){
			bitmapBack = this.burningManHelper.loadBitmapFromFile("temp_" + this.backReference);
		}

		if (bitmapBack==null) {
			// if no burning man has been loaded, create a blank bitmap of the appropriate size to save the burn into
			this.bitmapBack = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
		}

		// Runs while both layers are still held; the next step drops one of them.
		initialiseCalculations();

		if (this.frontOrBack) {
			this.bitmap = this.bitmapFront;
			this.bitmapBack = null;
		}
		else {
			this.bitmap = this.bitmapBack;
			this.bitmapFront = null;
		}

		// Creates the canvas on the first call and retargets it afterwards; strokes reach bitmap
		// through it.
		if (this.paintCanvas == null) {
			this.paintCanvas = new Canvas(this.bitmap);
		}
		else {
			this.paintCanvas.setBitmap(this.bitmap);
		}

		// redraw
		invalidate();
	}

	public boolean isFront() {
		return this.frontOrBack;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		cleanupBitmaps();
	}

	/**
	 * Draws the layer and outline through the display matrix, then the in-progress stroke without
	 * it, because the live path stays in view coordinates until touchUp maps it.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// Restoring to the count taken before save keeps the matrix from affecting the live path.
		int saveCount = canvas.getSaveCount();
		canvas.save();
		canvas.concat(this.matrix);

		if (this.bitmap != null) {
			canvas.drawBitmap(this.bitmap, 0, 0, this.paint);
		}

		if (this.outline != null) {
			canvas.drawBitmap(this.outline, 0, 0, this.paint);
		}

		canvas.restoreToCount(saveCount);

		// draw path
		canvas.drawPath(this.mPath, this.paint);
	}

	protected float origHeight;
	protected float origWidth;
	/**
	 * Records the view size for clamping and fitting, and refits on every measure until the user
	 * has pinched.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		boolean fitToScreen = this.hasZoomed == false;

		this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		if (fitToScreen) {
			scaleToFit();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * One finger paints; a second finger cancels the stroke and starts a drag or zoom. Returning
	 * true for every event keeps the rest of the gesture coming to this listener.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		PointF curr = new PointF(event.getX(), event.getY());

		float x = event.getX();
		float y = event.getY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				last.set(curr);
				start.set(last);
				this.gestureMode = KGestureModePaint;
				touchStart(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:

					if (gestureMode == KGestureModePaint) {
						int xDiff = (int) Math.abs(curr.x - start.x);
						int yDiff = (int) Math.abs(curr.y - start.y);
						// A small movement between down and up also fires performClick, and the
						// stroke is still committed.
						if (xDiff < CLICK && yDiff < CLICK) {
							performClick();
						}
						touchUp();
						invalidate();
					}
					gestureMode = KGestureModeNone;

				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The pointer count still includes the finger being lifted, so <= 2 means at most
				// one remains. With the mode set to None, later moves and the final up do nothing,
				// so the rest of that gesture neither paints nor commits.
				if (event.getPointerCount() <= 2) {
					gestureMode = KGestureModeNone;
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the second finger switches modes; the partial stroke is thrown away, not
				// committed.
				if (event.getPointerCount() == 2) {
					touchCancel();
					gestureMode = KGestureModeDrag;
					last.set(curr);
					last2 = new PointF(event.getX(1), event.getY(1));
					lastDist = getDistanceBetween(last, last2);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				switch (gestureMode) {
					case KGestureModeDrag:
					case KGestureModeZoom:
						PointF curr2 = new PointF(event.getX(1), event.getY(1));

						// Once a pinch is detected the gesture stays in zoom mode until a finger
						// lifts.
						if (gestureMode == KGestureModeZoom || isScaleNotDrag(curr, curr2)) {
							gestureMode = KGestureModeZoom;
							float currDist = getDistanceBetween(curr, curr2);
							// Ratio of the finger spacing to the previous event's spacing, applied
							// step by step.
							float deltaScale = currDist / this.lastDist;

							float scaleBefore = saveScale;
							if (handleScale(deltaScale)) {
								// Shifts the offsets so the layer point under the fingers'
								// midpoint stays put: newOffset = mid - (mid - offset) * new/old.
								// Example: scale 1 to 2, midpoint 500, offset 100: a shift of -400
								// gives offset -300, and layer x 400 maps to -300 + 800 = 500.
								// Clamping may then move it.
								float previousScale = 1.f - (saveScale / scaleBefore);

								float newX = (((curr.x + curr2.x) / 2.f) - xOffset) * previousScale;
								float newY = (((curr.y + curr2.y) / 2.f) - yOffset) * previousScale;

								updateOffsetWithinScreenLimits(newX, newY);

								configureMatrix(saveScale, xOffset, yOffset);
							}
						}
						else {
							float dx = curr.x - last.x; // get delta x
							float dy = curr.y - last.y;

							updateOffsetWithinScreenLimits(dx, dy);

							configureMatrix(saveScale, xOffset, yOffset);
						}
						// Both pointers and their spacing are refreshed on each move, so deltas
						// and ratios are per event.
						last.set(curr);
						last2.set(curr2);
						lastDist = getDistanceBetween(last, last2);

						invalidate();

						this.observer.burningManInteractionPerformed();
						break;

					case KGestureModePaint:
						touchMove(x, y);
						invalidate();

						this.observer.burningManInteractionPerformed();
						break;
				}
				break;
		}

		invalidate();

		return true;
	}

	/**
	 * Hands both layers and references to the helper; the save callbacks below pass the outcome on
	 * to observer.
	 */
	public void save() {
		this.burningManHelper.saveBurningManBitmaps(this.patientAge, this.bitmapFront, this.frontReference, this.bitmapBack,
				this.backReference);
	}

	/**
	 * Fits the layer inside the view without enlarging it, centred horizontally and aligned to the
	 * top. Example: a 1000x1600 view and a 1200x2000 layer give scales 0.833 and 0.8; 0.8 is
	 * taken, and x = (1000 - 960) / 2 = 20.
	 */
	public void scaleToFit() {
		 if(bitmap == null) {
		 	return;
		 }

		// if image is smaller, don't scale up
		float fitToScreenScale = 1;
		if ((bitmap.getWidth() > this.viewWidth) || (bitmap.getHeight() > this.viewHeight)) {
			float xFitScale = (float) this.viewWidth / (float) bitmap.getWidth();
			float yFitScale = (float) this.viewHeight / (float) bitmap.getHeight();
			fitToScreenScale = Math.min(xFitScale, yFitScale);
		}

		// determine the offset required to center the bitmap horizontally
		float x = ((float) this.viewWidth - (bitmap.getWidth() * fitToScreenScale)) / 2.0f;
		// keep the top aligned
		float y = 0;

		configureMatrix(fitToScreenScale, x, y);

		// redraw
		invalidate();
	}

	public void setBurnDepthColour(int colourId) {
		this.burnDepthColour = colourId;
		this.paint.setColor(ContextCompat.getColor(getContext(),burnDepthColour));
	}

	/**
	 * Switches side: reloads outline and mask for the age and side, takes the side's layer from
	 * memory, its temp file or a new blank bitmap at the mask's size, and retargets paintCanvas.
	 * The layer of the side left behind is kept, so switching back reuses it.
	 */
	public void setFront(boolean isFront) {
		this.frontOrBack = isFront;

		if (this.mask != null) {
			this.mask.recycle();
			this.mask = null;
		}
		if (this.outline != null) {
			this.outline.recycle();
			this.outline = null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = K_SAMPLE_SIZE;

		if (this.patientAge >= 10) {
			// Adults
			if (isFront) {
				this.outline = BitmapFactory.decodeResource(this.getResources(), R.drawable.man_front_outline, options);
				this.mask = BitmapFactory.decodeResource(this.getResources(), R.drawable.mask_man_front, options);
			}
			else {
				// back
				this.outline = BitmapFactory.decodeResource(this.getResources(), R.drawable.man_back_outline, options);
				this.mask = BitmapFactory.decodeResource(this.getResources(), R.drawable.mask_man_back, options);
			}
		}
		else {
			// children
			if (isFront) {
				this.outline = BitmapFactory.decodeResource(this.getResources(), R.drawable.child_front, options);
				this.mask = BitmapFactory.decodeResource(this.getResources(), R.drawable.mask_child_front, options);
			}
			else {
				// back
				this.outline = BitmapFactory.decodeResource(this.getResources(), R.drawable.child_back, options);
				this.mask = BitmapFactory.decodeResource(this.getResources(), R.drawable.mask_child_back, options);
			}

		}

		if(isFront) {
			if (this.bitmapFront==null) {
				if(this.frontReference != null ){
					this.bitmapFront = this.burningManHelper.loadBitmapFromFile("temp_" + this.frontReference);
				}

				if (this.bitmapFront==null) {
					// if no burning man has been loaded, create a blank bitmap of the appropriate size to save the burn into
					this.bitmapFront = Bitmap.createBitmap(this.mask.getWidth(), this.mask.getHeight(), Bitmap.Config.ARGB_8888);
				}

				this.bitmap = this.bitmapFront;
			}
		}
		else {
			if (this.bitmapBack==null) {
				if(this.backReference != null ){
					this.bitmapBack = this.burningManHelper.loadBitmapFromFile("temp_" + this.backReference);
				}
				if (this.bitmapBack==null) {
					// if no burning man has been loaded, create a blank bitmap of the appropriate size to save the burn into
					this.bitmapBack = Bitmap.createBitmap(this.mask.getWidth(), this.mask.getHeight(), Bitmap.Config.ARGB_8888);
				}
				this.bitmap = this.bitmapBack;
			}
		}

		// Chooses the side's layer whether it was just created or already held.
		Bitmap newBitmap = isFront ? this.bitmapFront : this.bitmapBack;

		this.bitmap = newBitmap;

		this.paintCanvas.setBitmap(newBitmap);

		// redraw
		invalidate();
	}

	/**
	 * Crossing age 10 in either direction changes the body images, so the saved and temp layers of
	 * both sides are deleted, then everything is rebuilt and refitted.
	 */
	public void setPatientAge(int age) {

		boolean previousWasChild = this.patientAge < 10;
		boolean isChild = age < 10;

		this.patientAge = age;
		if (previousWasChild != isChild) {
			BurningManHelper.deleteBitmapFromFile(this.frontReference);
			BurningManHelper.deleteBitmapFromFile(this.backReference);
			clearTempFiles();

			initialiseBitmaps();
			scaleToFit();
		}
		// Under 10, coverage for the shown side is recomputed even when no images change.
		if (isChild) {
			this.burningManHelper.updateBurnAreaPercentages(this.frontOrBack, this.patientAge, this.bitmap);
		}

	}

	/**
	 * Helper callbacks are passed on to observer.
	 */
	@Override
	public void burnAreaPercentagesUpdated(float[] burnAreaPercentage) {
		this.observer.burningManCoverageUpdated(burnAreaPercentage);
	}

	@Override
	public void burningManFilesSaved(String frontFileName, String backFileName) {
		this.observer.burningManSaved(frontFileName, backFileName);
	}

	@Override
	public void burningManFilesSaveFailed() {
		this.observer.burningManSaveFailed();
	}
}
