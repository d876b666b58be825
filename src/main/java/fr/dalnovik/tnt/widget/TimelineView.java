/*
 * Draws a progress strip: the image set on the view is the background, and a full image is shown
 * over it up to an arrow-shaped edge at x equal to progress. setProgressTo sets start and target
 * pixel positions from the step array. Each onDraw then moves progress toward the target and asks
 * for another frame after 15 ms until the two are equal. setPartner swaps the full image for a
 * partner-specific one.
 */
package fr.dalnovik.tnt.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import fr.dalnovik.tnt.R;
import fr.dalnovik.tnt.entities.Parcel;

public class TimelineView extends ImageView {
	
	/**
	 * Caps only forward moves. From 10 to 20, progress goes 14, 18, 20. From 20 back to 0,
	 * Math.min(-20, 4) gives -20, so it jumps in one frame.
	 */
	private static final int MAX_PROGRESS_STEP = 4;
	private static final long ANIMATION_FRAME_DURATION = 15;
	
	private final Path mClippingPath = new Path();
	private final Paint mPaint = new Paint();
	private final Bitmap mShadow;
	
	private final TypedArray mSteps;
	
	/**
	 * Replaced by setPartner. A null or unknown partner keeps the current image.
	 */
	private BitmapDrawable mFullImage;
	
	private int progress;
	private int targetProgress;
	
	private final int arrowWidth;
	private final int arrowOffset;
	
	public TimelineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.bande_progression_animation_blanc);
		mFullImage = (BitmapDrawable) context.getResources().getDrawable(R.drawable.bande_progression_animation_vert);
		// Target also starts at 0, so nothing animates until setProgressTo is called.
		progress = 0; 

		final BitmapDrawable shadow = (BitmapDrawable) context.getResources().getDrawable(R.drawable.bande_progression_shadow);
		mShadow = shadow.getBitmap();
		arrowWidth = context.getResources().getDimensionPixelSize(R.dimen.timeline_arrow_width);
		arrowOffset = context.getResources().getDimensionPixelSize(R.dimen.timeline_arrow_offset);
				
		mSteps = getResources().obtainTypedArray(R.array.timeline_steps);
	}
	
	/**
	 * Does not invalidate, so the new image shows on the next draw.
	 */
	public void setPartner(final String partner){
		if(partner != null){
			if(partner.equals(Parcel.PARTNER_BHV)){
				mFullImage = (BitmapDrawable) this.getContext().getResources().getDrawable(R.drawable.bande_progression_full_bhv);	
			}else if(partner.equals(Parcel.PARTNER_CDISCOUNT)){
				mFullImage = (BitmapDrawable) this.getContext().getResources().getDrawable(R.drawable.bande_progression_full_cdiscount);
			}else if(partner.equals(Parcel.PARTNER_QUIKSILVER)){
				mFullImage = (BitmapDrawable) this.getContext().getResources().getDrawable(R.drawable.bande_progression_full_quicksilver);
			}else if(partner.equals(Parcel.PARTNER_ROXY)){
				mFullImage = (BitmapDrawable) this.getContext().getResources().getDrawable(R.drawable.bande_progression_full_roxy);
			}
		}
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		
		if (progress!=targetProgress) {
			progress += Math.min(targetProgress-progress, MAX_PROGRESS_STEP);
			postInvalidateDelayed(ANIMATION_FRAME_DURATION);
		}
		
		final int xpeak = progress;
		
		// The shape is a rectangle up to xpeak minus arrowWidth, then a triangle whose tip is at
		// xpeak and half the height. With a height of 40, the tip is at y 20.
		mClippingPath.reset();
		mClippingPath.lineTo(0, 0);
		mClippingPath.lineTo(xpeak-arrowWidth, 0);
		mClippingPath.lineTo(xpeak, getHeight()>>1);
		mClippingPath.lineTo(xpeak-arrowWidth, getHeight());
		mClippingPath.lineTo(0, getHeight());
		mClippingPath.close();
		
		// Drawn before clipping so the shadow is not cut by the arrow shape. Its left edge sits
		// arrowWidth plus arrowOffset to the left of the tip.
		canvas.drawBitmap(mShadow, xpeak-arrowWidth-arrowOffset, 0, mPaint);
		
		canvas.clipPath(mClippingPath);
		// Only the full image is clipped, so the background image shows to the right of the arrow.
		canvas.drawBitmap(mFullImage.getBitmap(), 0, 0, mPaint);
	}
	
	/**
	 * fonction appelée lors d'un changement de step
	 * @param oldstep
	 */
	public void setProgressTo(final int newstep, final int oldstep) {
		// Steps are indexes into timeline_steps, and an index with no value gives 0. The animation
		// starts at the old step and runs to the new one from the redraw asked here.
		progress = mSteps.getDimensionPixelSize(oldstep, 0);
		targetProgress = mSteps.getDimensionPixelSize(newstep, 0);
		invalidate();
	}
}
