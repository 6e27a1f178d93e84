/*
 * Colors an ImageView's drawable with a color filter chosen from a ColorStateList for the view's
 * current drawable state. The tint is read from a styled attribute at construction and applied at
 * once. Later state changes re-pick the color, and setTint replaces the list and blend mode at
 * runtime.
 */
package com.ixsalin.sholawat.swan.puanissa;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tint;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFromAttributes(context, attrs, defStyle);
	}

	private void applyTint() {
		if (tint != null) {
			// A state the list does not match yields the default color 0.
			setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
		// A missing resource is swallowed, leaving tint null and the view unfiltered.
		try {
			if (context != null) {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
				final int tintResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				// A nonzero id means the attribute references a color resource; otherwise an
				// inline color list is read.
				if (tintResId != 0)
					tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintResId);
				else {
					tint = a.getColorStateList(R.styleable.TintableImageView_tint);
				}
				a.recycle();
				applyTint();
			}
		} catch (Resources.NotFoundException nfe) {}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A non-stateful list has one color, already applied.
		if (tint != null && tint.isStateful()) {
			applyTint();
		}
	}

	/**
	 * Apply a tint to the view using the given {@link PorterDuff.Mode}. A null
	 * tint clears the color filter.
	 *
	 * @param tint ColorStateList to use for the tint
	 * @param tintMode blending mode used for the tint
	 */
	public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
		this.tint = tint;
		this.tintMode = tintMode;
		if (tint != null) {
			super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}
}
