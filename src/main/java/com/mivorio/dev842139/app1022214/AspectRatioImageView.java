/*
 * Sizes an image view so that its content area keeps the drawable's intrinsic aspect ratio. The
 * constructor reads XML attributes into final fields: which axes are fixed, an optional ancestor
 * id and width and height ratios. onMeasure first caps the space inside the padding by that
 * ancestor's size times the ratios. It then derives the free axis, or fits both axes inside the
 * box, and passes EXACTLY specs to ImageView.onMeasure. With no drawable, no fixed axis or no
 * positive intrinsic size, the incoming specs are passed on unchanged.
 */
package com.mivorio.dev842139.app1022214;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image view which preserves a particular aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Sizes the view so that the drawable keeps its aspect ratio along the
     * fixed axes, optionally limited by an ancestor view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is taken off so the ratio applies to the content area, and it is added back when
        // the EXACTLY specs are built.
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        double width = (double)(MeasureSpec.getSize(widthMeasureSpec) - hPadding);
        double height = (double)(MeasureSpec.getSize(heightMeasureSpec) - vPadding);

        // With both ratios at 1.0, the ancestor is not looked up even when an id is set.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Limit the view by the size of the ancestor with parentId.
            View parentView = (View)getParent();
            // Walks up the parent chain and stops at the first ancestor whose id matches.
            while (parentView != null) {
                if (parentView.getId() == parentId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        double maxWidth = 0.0;
                        double maxHeight = 0.0;

                        // A positive layout width is a fixed size and is used directly.
                        // MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
                        // measured width is used instead. For example, lp.width 400, widthRatio
                        // 0.5 and hPadding 20 give maxWidth 180.
                        if (lp.width > 0) {
                            maxWidth = lp.width * widthRatio - hPadding;
                        } else {
                            maxWidth = parentView.getMeasuredWidth() * widthRatio - hPadding;
                        }

                        if (lp.height > 0) {
                            maxHeight = lp.height * heightRatio - vPadding;
                        } else {
                            maxHeight = parentView.getMeasuredHeight() * heightRatio - vPadding;
                        }

                        // A limit of zero or less means no limit, and a limit only ever shrinks
                        // the size.
                        if (maxWidth > 0 && width > maxWidth) {
                            width = maxWidth;
                        }

                        if (maxHeight > 0 && height > maxHeight) {
                            height = maxHeight;
                        }
                    }
                    break;
                }
                parentView = (View)parentView.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            // With both axes fixed, one scale fits the drawable inside the box. For a 300x200 box
            // and a 100x100 drawable, the scale is min(3, 2) = 2, giving 200x200.
            if (fixWidth && fixHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0 && drawableHeight > 0) {
                    double scale = Math.abs(width / drawableWidth);
                    scale = Math.min(scale, Math.abs(height / drawableHeight));
                    // Adding 0.5 before the int cast rounds a positive size to the nearest pixel.
                    width = drawableWidth * scale + 0.5;
                    height = drawableHeight * scale + 0.5;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(((int)width) + hPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(((int)height) + vPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fixWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    double drawableHeight = drawable.getIntrinsicHeight();
                    // For width 300 and a 200x100 drawable, height is 300*100/200 + 0.5 = 150.5,
                    // which becomes 150. The width spec is passed on as received.
                    height = width * drawableHeight / drawableWidth + 0.5;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(((int)height) + vPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fixHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    double drawableWidth = drawable.getIntrinsicWidth();
                    // The same as the fixed-width case with the axes swapped: width follows
                    // height, and the height spec is passed on as received.
                    width = height * drawableWidth / drawableHeight + 0.5;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(((int)width) + hPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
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
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // defStyle is used as the default style attribute. No default style resource is given.
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // features is a bit set: 1 fixes the width, 2 fixes the height, 3 fixes both.
        int features = a.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0);
        // Bit 1 fixes the width and bit 2 fixes the height, so features 3 sets both flags.
        fixWidth = (features & 1) == 1;
        fixHeight = (features & 2) == 2;
        // -1 means no limiting ancestor.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_limitingParent, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        // Recycled only after every attribute has been read.
        a.recycle();
    }
    
    private final boolean fixWidth;
    private final boolean fixHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;
}
