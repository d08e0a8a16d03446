package com.melrevik.abdolhahahami;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives a screen as a user does: its rows, buttons, options menu and track context menu, with
 * the app's services run by ServiceHost and its asset tracks known to ShadowMediaPlayer.
 */
abstract class ScreenTest<A extends Activity> {

    private final Class<A> type;
    ServiceHost host;
    ActivityController<A> controller;
    A screen;

    ScreenTest(Class<A> type) {
        this.type = type;
    }

    /** Mounts storage, starts the service host and makes the asset tracks playable. */
    void setUpHost(String... assets) throws Exception {
        // Mounted, so code that checks the external storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ServiceHost();
        // An asset is played through its file descriptor; it is known here by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String track : assets) {
            // Each track lasts 10000 ms and prepares with no delay. Its key has to match the one
            // the player builds through the transform above.
            try (AssetFileDescriptor afd = host.app.getAssets().openFd(track)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(10000, 0));
            }
        }
    }

    void start() throws Exception {
        // setup() runs create, start and resume; host.run() then serves what the screen bound or
        // started.
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        host.run();
    }

    /** The row at the position, once the list has been laid out again. */
    View row(int position) {
        // Lets 50 ms of main-looper time pass so a pending layout runs; a position that is not
        // laid out gives a null holder and this throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void click(int id) throws Exception {
        // The host runs after every action so the services the action started have worked before
        // the test checks anything.
        screen.findViewById(id).performClick();
        host.run();
    }

    void clickMenu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    ColorFilter tint(int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    /** Long-presses the row; the context menu it opens, with the titles it offers. */
    AlertDialog contextMenu(int position, List<String> titles) {
        // The latest dialog must be the AlertDialog list the long press opened; titles are
        // appended in list order.
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++)
            titles.add(((MenuItem) list.getItemAtPosition(i)).getTitle().toString());
        return menu;
    }

    List<String> offered(int position) {
        List<String> titles = new ArrayList<String>();
        // Dismissed so no menu stays open for the next step.
        contextMenu(position, titles).dismiss();
        return titles;
    }

    void choose(int position, int titleRes) throws Exception {
        List<String> titles = new ArrayList<String>();
        AlertDialog menu = contextMenu(position, titles);
        // The title must be among those offered; otherwise indexOf gives -1.
        shadowOf(menu).clickOnItem(titles.indexOf(screen.getString(titleRes)));
        host.run();
    }

    void waitFor(BooleanSupplier done) throws Exception {
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper so results posted
        // from background threads arrive; fails if never true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
