/*
 * Inflates two app layouts under Robolectric with the app theme and checks what they build. The
 * music controls come up as a SlidingPanel holding image buttons and a seek bar. A row's icon
 * carries a color filter.
 */
package com.melrevik.abdolhahahami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * Wrapping the application in AppTheme makes theme attributes used by the layouts resolve
     * against that theme during inflation.
     */
    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void musicControlsInflateAsSlidingPanelWithTheControls() {
        View panel = LayoutInflater.from(context).inflate(R.layout.music_controls, null);
        assertTrue(panel instanceof SlidingPanel);
        assertEquals(R.id.music_controls, panel.getId());
        for (int id : new int[] { R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat })
            assertTrue(panel.findViewById(id) instanceof ImageButton);
        assertNotNull(panel.findViewById(R.id.seekbar));
    }

    @Test
    public void rowIconIsTintedFromItsAttribute() {
        View row = LayoutInflater.from(context).inflate(R.layout.audio_list_row_audio93690, null);
        TintableImageView icon = row.findViewById(R.id.row_icon);
        // A non-null color filter shows that TintableImageView turned its tint attribute into a
        // filter while it was being inflated.
        assertNotNull(icon.getColorFilter());
    }
}
