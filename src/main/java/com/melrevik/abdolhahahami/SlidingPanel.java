/*
 * A LinearLayout that, when inflated from XML, reads its slide duration from the slideDuration
 * attribute and loads the fade animation resource. An animation listener hides the panel once an
 * animation ends. A nested saved-state type carries one int through a Parcel after the base view
 * state.
 */
package com.melrevik.abdolhahahami;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * The constructor overwrites this with the value from XML.
     */
    private int duration = 300;
    private boolean hidden = false;
    /**
     * Stays null until the constructor loads it from R.anim.fade.
     */
    private Animation animation = null;
    // Hides the panel once the animation has finished
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the faded-out panel stops taking space in the layout.
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationStart(Animation animation) { }

        @Override
        public final void onAnimationRepeat(Animation animation) { }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the slideDuration attribute; 300 is used when it is
        // absent, matching the field default.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        // Recycling returns the pooled TypedArray right after the one read, so it must not be read
        // after this.
        a.recycle();

        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * writeToParcel and the Parcel constructor must stay in the same order: the base state first,
     * then value.
     */
    static class SavedState extends View.BaseSavedState {
        int value;

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.value);
        }

        /**
         * Android looks up this static CREATOR field to rebuild SavedState objects from a Parcel.
         */
        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);
            this.value = in.readInt();
        }
    }
}
