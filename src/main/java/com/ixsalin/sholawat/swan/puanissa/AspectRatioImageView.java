/*
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * the fixed flags, an optional ancestor id and width and height ratios from XML attributes.
 * onMeasure starts from the space in the measure specs and can cap it at a ratio of a named
 * ancestor's size. It then turns one or both fixed dimensions into EXACTLY specs scaled from the
 * drawable and hands them to ImageView's own measuring.
 */
package com.ixsalin.sholawat.swan.puanissa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fixHeight;
    private final boolean fixWidth;
    /**
     * The ratios scale the ancestor's size when capping. Both default to 1.0, and when both are
     * 1.0 the ancestor is not consulted at all.
     */
    private final double heightRatio;
    private final int parentId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fixed is a flag set: bit 1 fixes width, bit 2 fixes height, and 3 sets both.
        this.fixWidth = (array.getInt(R.styleable.AspectRatioImageView_fixed, 0) & 1) == 1;
        this.fixHeight = (array.getInt(R.styleable.AspectRatioImageView_fixed, 0) & 2) == 2;
        // NO_ID means no ancestor limit.
        this.parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray is recycled only after every attribute has been read into the final
        // fields.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is removed from the offered size so maxWidth and maxHeight describe the content
        // area. It is added back into the specs built below.
        double hPadding = getPaddingLeft() + getPaddingRight();
        double vPadding = getPaddingTop() + getPaddingBottom();
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        // The ancestor search runs only when an ancestor id is set and at least one ratio differs
        // from 1.0.
        if (!(this.parentId == View.NO_ID || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            View parent = (View) getParent();
            // Walks up the parent chain one level at a time and stops at the first view whose id
            // equals parentId.
            while (parent != null) {
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams pLayoutParams = parent.getLayoutParams();
                    if (pLayoutParams != null) {
                        double pMaxWidth = 0.0d;
                        // A fixed layout width in pixels is used first. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the ancestor's last
                        // measured width. Example: width 400 with widthRatio 0.5 and 20 px
                        // horizontal padding gives a cap of 180.
                        if (pLayoutParams.width > 0) {
                            pMaxWidth = (pLayoutParams.width * this.widthRatio) - hPadding;
                        } else {
                            pMaxWidth = (parent.getMeasuredWidth() * this.widthRatio) - hPadding;
                        }
                        double pMaxHeight = 0.0d;
                        if (pLayoutParams.height > 0) {
                            pMaxHeight = (pLayoutParams.height * this.heightRatio) - vPadding;
                        } else {
                            pMaxHeight = (parent.getMeasuredHeight() * this.heightRatio) - vPadding;
                        }
                        // The cap only ever lowers a limit, and a cap of zero or less, for example
                        // from a zero measured size, is ignored.
                        if (pMaxHeight > 0.0d && maxHeight > pMaxHeight) {
                            maxHeight = pMaxHeight;
                        }
                        if (pMaxWidth > 0.0d && maxWidth > pMaxWidth) {
                            maxWidth = pMaxWidth;
                        }
                    }
                    break;
                } else {
                    parent = (View) parent.getParent();
                }
            }
        }
        // Without a drawable, or with neither flag set, ImageView measures with the original
        // specs.
        Drawable drawable = getDrawable();
        if (drawable != null) {
            double drawableWidth;
            double drawableHeight;
            double ratio;
            if (this.fixWidth && this.fixHeight) {
                drawableWidth = drawable.getIntrinsicWidth();
                drawableHeight = drawable.getIntrinsicHeight();
                // A non-positive intrinsic size, such as the -1 reported by drawables without one,
                // falls back to normal measuring.
                if (drawableWidth <= 0.0d || drawableHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // With both dimensions fixed, the drawable is scaled by the smaller fit ratio so
                // it fits inside the box; Math.abs keeps the scale positive. Example: a 300x200
                // content area and a 600x300 drawable give min(0.5, 0.667) = 0.5, so the result is
                // 300x150 plus padding.
                ratio = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
                // Adding 0.5 before the int cast rounds to the nearest pixel.
                int widthSpec = MeasureSpec.makeMeasureSpec(((int) ((drawableWidth * ratio) + 0.5d)) + ((int) hPadding), MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(((int) ((drawableHeight * ratio) + 0.5d)) + ((int) vPadding), MeasureSpec.EXACTLY);
                super.onMeasure(widthSpec, heightSpec);
                return;
            } else if (this.fixWidth) {
                drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                drawableHeight = drawable.getIntrinsicHeight();
                // With only the width fixed, the width spec passes through unchanged and the
                // height follows the drawable's proportion. Example: maxWidth 300 for a 600x400
                // drawable gives 300*400/600 = 200, plus vertical padding.
                int measuredHeight = ((int) (((maxWidth * drawableHeight) / drawableWidth) + 0.5d)) + ((int) vPadding);
                int heightSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightSpec);
                return;
            } else if (this.fixHeight) {
                drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                drawableWidth = drawable.getIntrinsicWidth();
                // With only the height fixed, the width is derived from maxHeight instead.
                // Example: maxHeight 150 for a 600x300 drawable gives 150*600/300 = 300, plus
                // horizontal padding.
                int measuredWidth = ((int) (((maxHeight * drawableWidth) / drawableHeight) + 0.5d)) + ((int) hPadding);
                int widthSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
                super.onMeasure(widthSpec, heightMeasureSpec);
                return;
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
