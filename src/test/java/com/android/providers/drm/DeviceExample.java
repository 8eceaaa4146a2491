/*
 * Runs one simulated boot under Robolectric and holds the helpers the other tests share. deliver
 * dispatches a broadcast, and runStartedServices then drains and runs the service intents that
 * receivers queued, so results of a broadcast are only visible after both calls in that order.
 * makeRightsFolder and remove create and tear down the rights folder around a test.
 */
package com.android.providers.drm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.provider.DrmStore;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays the device's part for one boot and prints what the app did.
 * Run it with `mvn test -Dtest=DeviceExample`. The tests deliver their broadcasts through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceExample {

    /** The rights folder that the device's DRM agent owns. */
    static final File RIGHTS = new File("/data/data/com.android.providers.drm/rights");

    @Test
    public void boot() throws Exception {
        // Robolectric's captured log lines go to standard output, so the printed report includes
        // what the app logged.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Mounted storage is what makes boot handling queue SCAN_STORAGE.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The permission and the device id let SYNC_DEVICEID write the mid file into the rights
        // folder made next.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(TelephonyManager.getDefault()).setDeviceId("490154203237518");
        File made = makeRightsFolder();
        try {
            deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
            System.out.println("services run: " + runStartedServices());
            for (Uri uri : new Uri[] {DrmStore.Stamp.CONTENT_URI, DrmStore.Images.CONTENT_URI,
                    DrmStore.Audio.CONTENT_URI, DrmStore.Video.CONTENT_URI, DrmStore.Jar.CONTENT_URI}) {
                try (Cursor c = app.getContentResolver().query(uri, null, null, null, "_id")) {
                    System.out.println(uri + ": " + DatabaseUtils.dumpCursorToString(c));
                }
            }
        } finally {
            remove(made);
        }
    }

    /**
     * Delivers a broadcast as Android does: one without data through the manifest's routing, one
     * with data (which Robolectric's routing drops) to each receiver that the package manager finds.
     */
    static void deliver(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (intent.getData() == null) {
            app.sendBroadcast(intent);
            // Receivers run on the main looper; idling it runs them before returning, so their
            // started services are already queued.
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        // Each matching receiver class is built with its no-argument constructor and called
        // directly on this thread.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        }
    }

    /** Runs each service intent that the app started through DrmIntentService; returns their actions. */
    static List<String> runStartedServices() {
        List<String> actions = new ArrayList<>();
        Intent intent;
        // Draining until the queue is empty also runs services that a run itself starts; every
        // intent runs in DrmIntentService, whatever component it names.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            actions.add(intent.getAction());
            Robolectric.buildIntentService(DrmIntentService.class, intent).create().handleIntent();
        }
        return actions;
    }

    /** Makes the rights folder as the device would; returns the topmost folder it made, or null. */
    static File makeRightsFolder() {
        File top = null;
        // Walks up while the folder is missing, so top ends as the highest missing one, e.g.
        // /data/data when only /data exists; if RIGHTS already exists, top stays null and remove
        // leaves it alone.
        for (File f = RIGHTS; f != null && !f.exists(); f = f.getParentFile()) {
            top = f;
        }
        RIGHTS.mkdirs();
        return top;
    }

    /** Removes a folder that makeRightsFolder made, with what the app wrote in it. */
    static void remove(File made) {
        if (made == null) {
            return;
        }
        File[] children = made.listFiles();
        // listFiles gives null for a plain file, which is then handled as having no children.
        for (File child : children == null ? new File[0] : children) {
            remove(child);
        }
        made.delete();
    }
}
