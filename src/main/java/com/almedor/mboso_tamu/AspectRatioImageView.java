/*
 * Sizes an ImageView during measurement so the drawable keeps its intrinsic aspect ratio, driven
 * by the available width, the height, or both. The constructor reads the driver flags, the ratios
 * and an ancestor id into final fields once. onMeasure then works out the largest content width
 * and height from the measure specs minus padding. It may tighten those limits to a fraction of
 * the named ancestor's size, and then passes EXACTLY specs to ImageView.onMeasure. With no
 * drawable, a non-positive intrinsic size or no driver flag, it falls back to plain ImageView
 * measuring.
 */
package com.almedor.mboso_tamu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	// If both are set, the image is scaled to fit within both limits
	private final boolean widthDriven;
	private final boolean heightDriven;
	
	/**
	 * Fractions of the ancestor's width and height used as caps, both defaulting to 1. When both
	 * are 1 the ancestor lookup is skipped entirely, so the ancestor only limits size when at
	 * least one ratio differs from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	// Id of an ancestor view whose size limits this view
	private final int parentViewId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);   
    	final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    	// aspectDriver is a bit flag: 1 makes the view width-driven, 2 height-driven, 3 both. The
    	// default 0 leaves plain ImageView measuring.
    	widthDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectDriver, 0) & 1) == 1;
    	heightDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectDriver, 0) & 2) == 2;
    	// NO_ID means no ancestor limit.
    	parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
    	widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
    	heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
    	
    	// The TypedArray must not be read after recycle, so every attribute is copied into a field
    	// first.
    	a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// get mode and values from spec
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);    
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        
        // These are content sizes, padding excluded. The spec size is used whatever the mode, so
        // under UNSPECIFIED the limit is whatever size the parent passed, and a padding larger
        // than the spec makes it negative.
        double maxHeight = heightSpecSize - verticalPadding;
        double maxWidth = widthSpecSize - horizontalPadding;
        
        // restrict max width and/or max height to ratios of parent width or height, if they exist
        if (parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            // Iterate up all the way because we don't really know the hierarchy
            while (parent instanceof View) {
            	View parentView = (View) parent;
            	if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                    	// A positive layout size is a fixed pixel value. MATCH_PARENT and
                    	// WRAP_CONTENT are negative, so they fall back to the measured size, which
                    	// is 0 if the ancestor has not been measured yet.
                    	double parentWidth = (lp.width > 0) ? lp.width : parentView.getMeasuredWidth();
                    	double parentHeight = (lp.height > 0) ? lp.height : parentView.getMeasuredHeight();
                
                    	// Example: an ancestor 1000 wide with widthRatio 0.8 and padding 20 gives
                    	// 780, and a spec width of 1000 gives maxWidth 980, so the cap lowers it
                    	// to 780. A non-positive result, such as from an unmeasured ancestor, is
                    	// ignored by the checks below.
                    	parentWidth = parentWidth * widthRatio - horizontalPadding;
                    	parentHeight = parentHeight * heightRatio - verticalPadding;
                
                    	if (parentWidth > 0 && maxWidth > parentWidth) {
                    		maxWidth = parentWidth;
                    	}
                    	if (parentHeight > 0 && maxHeight > parentHeight) {
                    		maxHeight = parentHeight;
                    	}
                    }
                	// Stops at the first ancestor with the id, even when it has no layout params.
                	break;
            	}
            	
            	parent = parentView.getParent();
            }
        } 
        
        final Drawable d = this.getDrawable();
        if (d != null) {
            // Scale to fit within both the maximum width and height
            if (widthDriven && heightDriven) {
                double intrWidth = d.getIntrinsicWidth();
                double intrHeight = d.getIntrinsicHeight();
                if (intrWidth > 0 && intrHeight > 0) { 
                	// Math.abs keeps the scale positive when padding made a limit negative.
                	// Example: a 200x100 drawable within 400x400 gives hscale 2 and vscale 4, so
                	// scale 2 and content of 400x200.
                	final double hscale = Math.abs(maxWidth / intrWidth);
                	final double vscale = Math.abs(maxHeight / intrHeight);
                     
                	final double scale = Math.min(hscale, vscale);
                
                	// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                	// pixel, and EXACTLY forces ImageView to take that size.
                	super.onMeasure(MeasureSpec.makeMeasureSpec(
                    		(int)(intrWidth * scale + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                    		MeasureSpec.makeMeasureSpec((int)(intrHeight * scale + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }  
            } else if (widthDriven) {
            	double intrWidth = d.getIntrinsicWidth();
            	if (intrWidth > 0) { 
            		// The width spec passes through unchanged, while the height comes from
            		// maxWidth, which the ancestor may have capped. Example: maxWidth 300 and a
            		// 600x400 drawable give a height of 200 plus vertical padding.
            		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
            				(int)(0.5 + maxWidth * d.getIntrinsicHeight() / intrWidth) + verticalPadding, MeasureSpec.EXACTLY));
            	} else {
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	}
            } else if (heightDriven) {
            	double intrHeight = d.getIntrinsicHeight();
            	if (intrHeight > 0) {
            		// Mirror of the width-driven case: a 600x400 drawable with maxHeight 200 gives
            		// a width of 300 plus horizontal padding.
            		super.onMeasure(MeasureSpec.makeMeasureSpec(
            				(int)(0.5 + maxHeight * d.getIntrinsicWidth() / intrHeight) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
            	} else {
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	}
            } else {
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }     
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
