package com.melrevik.abdolhahahami;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the app's services under Robolectric, which neither connects a
 * bindService call to a service nor runs a started one. The two services the screens bind are
 * created here and their bind intents answered with their binders. run() hands every intent the
 * app has started to a service of its class, through a Parcel as between processes, until none is
 * left; an IntentService does its work at once on the calling thread. Robolectric lists a bind
 * intent among the started ones too; those are left out.
 */
final class ServiceHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bind intents are kept so run() can tell them apart from started ones.
     */
    private final List<Intent.FilterComparison> binds = new ArrayList<Intent.FilterComparison>();
    /**
     * The intent must match the one the screens bind with in action and component, since the
     * binder is answered per intent.
     */
    final AudioService audio = bindable(AudioService.class, "com.melrevik.abdolhahahami.audio.action.START");
    final AudioCacheService cache = bindable(AudioCacheService.class, null);
    /** Intents for the other plain services (such as SetRingtoneService), kept here unrun. */
    final List<Intent> others = new ArrayList<Intent>();

    private <S extends Service> S bindable(Class<S> type, String action) {
        // One instance per class: started intents for it go to the same object whose binder the
        // screens hold.
        S service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
        binds.add(new Intent.FilterComparison(intent));
        return service;
    }

    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (binds.contains(new Intent.FilterComparison(started)))
                continue;
            // The Parcel round trip gives the service copies of the extras, as between processes;
            // the extras class loader lets the app's own Parcelable classes be read back.
            Parcel parcel = Parcel.obtain();
            started.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            intent.setExtrasClassLoader(getClass().getClassLoader());
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // Flags 0 and startId 1 on every call.
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                @SuppressWarnings("unchecked")
                Service service = Robolectric.buildService((Class<? extends Service>) type, intent).create().get();
                // onHandleIntent is protected, so it is called by reflection, on this thread and
                // without onStartCommand.
                Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            } else {
                others.add(intent);
            }
            // Main-looper work the service posted runs before the next intent; a service may start
            // further intents, which the loop then serves.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
