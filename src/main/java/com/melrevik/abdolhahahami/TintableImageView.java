/*
 * An ImageView that tints its image with a colour filter taken from a ColorStateList. The tint
 * comes from the tint XML attribute at construction, or from setTint at runtime. tintList and
 * tintMode are shared state: the attribute loading and setTint write them, and applyTint reads
 * them. drawableStateChanged reapplies the colour for the current drawable state, so states such
 * as pressed can show their own colour.
 */
package com.melrevik.abdolhahahami;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    /**
     * SRC_IN keeps the drawable's alpha but replaces its colours, so the image shows as a solid
     * shape in the tint colour.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null)
            {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
                        R.styleable.TintableImageView,
                        defStyle, 0);
                // A resource reference is resolved through AppCompatResources; otherwise
                // getColorStateList reads a literal value, and it can return null, which leaves
                // the view untinted.
                int tintResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintResId != 0)
                    tintList = AppCompatResources.getColorStateList(context, tintResId);
                else
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                a.recycle();
                applyTint();
            }
        }
        catch (Resources.NotFoundException e) { }
    }

    public final void setTint(ColorStateList colourList, PorterDuff.Mode mode) {

        this.tintList = colourList;
        this.tintMode = mode;

        // A null list removes the filter rather than applying a default colour; invalidate redraws
        // the view with the new filter.
        if (colourList != null) {
            super.setColorFilter(colourList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        }
        else
            super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only a stateful list is reapplied, because a list with a single colour gives the same
        // result in every state.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }
}
