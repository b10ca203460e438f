/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, fitting to the width, the
 * height, or both, as chosen by a styled flag attribute. The constructor reads the flags, an
 * optional ancestor id and two ratios once. onMeasure first caps the available space by that
 * ancestor's size times the ratios, then scales the drawable and hands exact specs to ImageView's
 * own measuring. With no drawable, no match flag, or a drawable without a positive intrinsic size,
 * the incoming specs pass through unchanged.
 */
package com.brabevio.Hi4MusicStudio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean matchWidth;
	private final boolean matchHeight; 
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
    	this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
    	super(context, attrs, defStyle);
    	// defStyle is passed as the default style attribute; the trailing 0 means no default style
    	// resource.
    	TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    	// the match flags: 1 = width, 2 = height
    	matchWidth = (ta.getInt(R.styleable.AspectRatioImageView_matchFlags, 0) & 1) == 1;
    	// Both bits set (value 3) selects the scale-to-fit branch in onMeasure; a value of 0
    	// leaves plain ImageView measuring.
    	matchHeight = (ta.getInt(R.styleable.AspectRatioImageView_matchFlags, 0) & 2) == 2;
        // NO_ID turns off the ancestor search in onMeasure.
        parentId = ta.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Recycled only after every attribute is read; the TypedArray must not be touched
        // afterwards.
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	// subtract padding from available width and height	
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // The spec size is used whatever the spec mode, so under UNSPECIFIED it may be 0 and these
        // values can go negative once padding is subtracted.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        
	    	// get bounding width and height
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
	    	{
	    		ViewParent nextParent = getParent();
			    // The walk ends at the root, whose parent (the window's) is not a View
			    while (nextParent instanceof View)
			    {
			    	View v = (View)nextParent;
			    	// The nearest ancestor with the id is used, and the walk stops there whether
			    	// or not it has layout params.
			    	if (v.getId() == parentId)
			    	{
			    		ViewGroup.LayoutParams lp = v.getLayoutParams();
			    		if (lp != null)
			    		{
			    			// A positive layout width (a fixed pixel size) wins; MATCH_PARENT (-1)
			    			// and WRAP_CONTENT (-2) fall back to the ancestor's last measured
			    			// width. Example: measured 1000, widthRatio 0.5, padding 20 gives w =
			    			// 480.
			    			double w = (lp.width > 0 ? lp.width : v.getMeasuredWidth());
			    			w *= widthRatio;
			    			w -= horizontalPadding;
			    			
			    			double h = (lp.height > 0 ? lp.height : v.getMeasuredHeight());
			    			h *= heightRatio;
			    			h -= verticalPadding;
			    			
			    			// The bound can only shrink the space, never enlarge it; a
			    			// non-positive w leaves availableWidth as it was.
			    			if (w > 0 && availableWidth > w)
			    				availableWidth = w;
			    			if (h > 0 && availableHeight > h)
			    				availableHeight = h;
			    		}
			    		break;
			    	}
			    	nextParent = v.getParent();
			    }	    		
	    	}
            
       	Drawable d = getDrawable();

        if (d != null)
        {
            if (matchWidth && matchHeight)
            {
            	// scale to fit
            	double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
            	
                // check for image being properly sized
                if (intrinsicWidth <= 0.0 || intrinsicHeight <= 0.0)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                
                // Math.abs keeps both factors non-negative when padding has made the available
                // size negative.
                double widthFactor = Math.abs(availableWidth / intrinsicWidth);
                double heightFactor = Math.abs(availableHeight / intrinsicHeight);
                // The smaller factor makes the whole image fit. Example: a 200x100 drawable in
                // 400x400 gives factors 2 and 4, so factor 2 and a 400x200 content size.
                double factor = Math.min(widthFactor, heightFactor);
                intrinsicWidth *= factor;
                intrinsicHeight *= factor;
                
                // Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
                // back because the spec covers the whole view.
                int wSpec = MeasureSpec.makeMeasureSpec((int)(intrinsicWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY);
                int hSpec = MeasureSpec.makeMeasureSpec((int)(intrinsicHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY);
                
                super.onMeasure(wSpec, hSpec);
                return;
            }
            else if (matchWidth)
            {
            	double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

            	if (w > 0.0)
                {
                    // Height follows the image ratio at the available width, while the incoming
                    // width spec is kept. Example: width 300 and a 200x100 image give 150 plus
                    // vertical padding.
                    int height = (int)((availableWidth * h / w) + 0.5) + verticalPadding;
                    int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightSpec);
                    return;
                }
                
                // fallback if bogus image size
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            else if (matchHeight)
            {
            	double h = d.getIntrinsicHeight();
                double w = d.getIntrinsicWidth();

            	if (h > 0.0)
                {
                    // Mirror of the width case: height 300 and a 200x100 image give width 600 plus
                    // horizontal padding.
                    int width = (int)((availableHeight * w / h) + 0.5) + horizontalPadding;
                    int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    super.onMeasure(widthSpec, heightMeasureSpec);
                    return;
                }
                
                // fallback if bogus image size
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }

        // Reached when there is no drawable or neither match flag is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
