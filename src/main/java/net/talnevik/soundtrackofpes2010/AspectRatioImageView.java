/*
 * An ImageView that, while being measured, keeps its drawable's aspect ratio and can cap its space
 * at a fraction of a chosen ancestor's size. The constructor reads an adjust bit mask, an ancestor
 * id and two ratios from XML attributes. onMeasure then works out the content box available after
 * padding and the ancestor cap. From that box and the drawable's intrinsic size it replaces one or
 * both measure specs with EXACTLY specs before handing them to ImageView.
 */
package net.talnevik.soundtrackofpes2010;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * -1 means no ancestor attribute was given, and then the ratio cap is skipped.
	 */
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(
			attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit mask: bit 1 lets the width follow the drawable, bit 2 the
		// height; both set means scale to fit.
		this.adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);		
		this.adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_ancestor, -1);
		// Both ratios default to 1.0, and the ancestor walk runs only when at least one of them
		// differs from that.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);        
		a.recycle();
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingH = this.getPaddingLeft() + this.getPaddingRight();
		int paddingV = this.getPaddingTop() + this.getPaddingBottom();
		
		// Available content size excluding padding; zero when padding exceeds the spec size.
		double maxW = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - paddingH);
		double maxH = Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - paddingV);

		// Limit the available size to a fraction of the given ancestor's size.
		if (this.parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View v = (View) getParent();
			
			while (v != null) {
				if (v.getId() == parentId) {
					ViewGroup.LayoutParams p = v.getLayoutParams();
					
					if (p != null) {
						double pMaxW = 0;
						if (p.width > 0)
							pMaxW = p.width * widthRatio - paddingH;
						else
							pMaxW = v.getMeasuredWidth() * widthRatio - paddingH;

						double pMaxH = 0;
						if (p.height > 0)
							pMaxH = p.height * heightRatio - paddingV;
						else
							pMaxH = v.getMeasuredHeight() * heightRatio - paddingV;

						if (pMaxH > 0 && maxH > pMaxH)
							maxH = pMaxH;

						if (pMaxW > 0 && maxW > pMaxW)
							maxW = pMaxW;
					}
					break;
				}
				
				v = (View) v.getParent();
			}
		}
		
		Drawable d = this.getDrawable();
		
		if (d != null) {
			
			// Both bits set scales uniformly so the drawable fits inside maxW by maxH. Example: a
			// 200x100 drawable in a 300x300 box gives factors 1.5 and 3, so the scale is 1.5 and
			// the result is 300x150 plus padding.
			if (this.adjustWidth && this.adjustHeight) {
				
				double origW = d.getIntrinsicWidth();
				double origH = d.getIntrinsicHeight();

				// Drawables without an intrinsic size leave both specs unchanged.
				if (origW > 0 && origH > 0) {
				
					double factorWidth = maxW / origW;
					double factorHeight = maxH / origH;
					double scale = Math.min(factorWidth, factorHeight);
		        	// Add 0.5 to round to the nearest pixel.
					widthSize = (int) ((scale * origW) + 0.5) + paddingH;
					heightSize = (int) ((scale * origH) + 0.5) + paddingV;
		
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
				}
			} else if (this.adjustWidth) {

				double origW = d.getIntrinsicWidth();
				double origH = d.getIntrinsicHeight();
				
				if (origW > 0) {

		        	// Add 0.5 to round to the nearest pixel.
		        	heightSize = (int) ((maxW * origH / origW) + 0.5) + paddingV;
		
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
				}
			} else if (this.adjustHeight) {
				
				double origW = d.getIntrinsicWidth();
				double origH = d.getIntrinsicHeight();
	
				if (origH > 0) {

		        	// Add 0.5 to round to the nearest pixel.
		        	widthSize = (int) ((origW * maxH / origH) + 0.5) + paddingH;
		
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
				}
			}
		}
		
		// If no branch replaced the specs, ImageView measures with the incoming ones.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
