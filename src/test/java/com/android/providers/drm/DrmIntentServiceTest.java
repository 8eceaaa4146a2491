/*
 * Checks DrmIntentService one action at a time by running it directly with a built Intent, then
 * reading the provider's rows, the rights folder's files and the service's log. Every test starts
 * with READ_PHONE_STATE granted. Tests that need the rights folder make it and keep the topmost
 * made folder in made, which the @After step removes. Rows are read through the same
 * ContentResolver the service writes through.
 */
package com.android.providers.drm;

import static com.android.providers.drm.DeviceExample.RIGHTS;
import static com.android.providers.drm.DeviceExample.makeRightsFolder;
import static com.android.providers.drm.DeviceExample.remove;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DrmStore;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrmIntentServiceTest {

    /**
     * The file SYNC_DEVICEID writes: the raw 16-byte MD5 of the device id.
     */
    private static final File MID = new File(RIGHTS, "mid.txt");
    /**
     * SYNC_CLOCK removes this file once its stamp is stored.
     */
    private static final File FLAG = new File(RIGHTS, "NetworkSyncTimeFlagFile");

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Set only by tests that make the rights folder; while null, remove does nothing.
     */
    private File made;

    @Before
    public void grantPhoneState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void removeRightsFolder() {
        remove(made);
    }

    @Test
    public void scanMarksEachRowExistOrGone() throws Exception {
        Uri kept = resolver.insert(DrmStore.Images.CONTENT_URI, new ContentValues());
        Uri lost = resolver.insert(DrmStore.Images.CONTENT_URI, new ContentValues());
        Uri game = resolver.insert(DrmStore.Jar.CONTENT_URI, new ContentValues());
        // The provider made a file for each row at insert; deleting this one is what the scan must
        // report as gone, while the jar row shows the scan covers that collection too.
        assertTrue(new File(column(lost, "_data")).delete());

        run("SCAN_STORAGE");
        assertEquals("exist", column(kept, "existence"));
        assertEquals("gone", column(lost, "existence"));
        assertEquals("exist", column(game, "existence"));
    }

    @Test
    public void syncDeviceIdWritesTheMd5OfTheDeviceIdOnce() throws Exception {
        made = makeRightsFolder();
        shadowOf(TelephonyManager.getDefault()).setDeviceId("490154203237518");
        run("SYNC_DEVICEID");
        byte[] md5 = MessageDigest.getInstance("MD5").digest("490154203237518".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(md5, Files.readAllBytes(MID.toPath()));
        // The mid file must be readable by everyone and writable only by its owner.
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(MID.toPath())));

        shadowOf(TelephonyManager.getDefault()).setDeviceId("358240051111110");
        run("SYNC_DEVICEID");
        // A changed device id leaves the file as first written.
        assertArrayEquals(md5, Files.readAllBytes(MID.toPath()));
    }

    @Test
    public void syncDeviceIdWritesNothingWithoutADeviceIdOrARightsFolder() throws Exception {
        made = makeRightsFolder();
        // No device id has been set yet, so no file may appear.
        run("SYNC_DEVICEID");
        assertFalse(MID.exists());

        remove(made);
        // Cleared because the folder is already removed.
        made = null;
        shadowOf(TelephonyManager.getDefault()).setDeviceId("490154203237518");
        run("SYNC_DEVICEID");
        // Without the folder the service neither creates it nor writes; it only logs the
        // FileNotFoundException under its tag.
        assertFalse(RIGHTS.exists());
        assertTrue(ShadowLog.getLogsForTag("DrmIntentService").stream()
                .anyMatch(log -> log.msg.startsWith("syncDeviceId: java.io.FileNotFoundException")));
    }

    @Test
    public void syncClockDeletesTheFlagFileOnlyWhenTheStampIsStored() throws Exception {
        made = makeRightsFolder();
        assertTrue(FLAG.createNewFile());
        ContentValues refused = new ContentValues();
        // A column the stamp table lacks makes the insert fail, so the flag file must stay and no
        // row may exist.
        refused.put("no_such_column", 1);
        run(clock(refused));
        assertTrue(FLAG.exists());
        assertEquals(0, stampCount());

        ContentValues stamp = new ContentValues();
        stamp.put("time_stamp", 1_000L);
        run(clock(stamp));
        assertFalse(FLAG.exists());
        assertEquals(1, stampCount());

        assertTrue(FLAG.createNewFile());
        stamp.put("time_stamp", 2_000L);
        // A second stamp updates the existing row instead of adding one: still one row, id 1, now
        // holding 2000.
        run(clock(stamp));
        assertFalse(FLAG.exists());
        assertEquals(1, stampCount());
        assertEquals("2000", column(Uri.withAppendedPath(DrmStore.Stamp.CONTENT_URI, "1"), "time_stamp"));
    }

    @Test
    public void nullIntentAndCheckMidAreOnlyLogged() throws Exception {
        Robolectric.buildIntentService(DrmIntentService.class).create().get().onHandleIntent(null);
        run("CHECK_MID");
        List<String> messages = new ArrayList<>();
        ShadowLog.getLogsForTag("DrmIntentService").forEach(log -> messages.add(log.msg));
        // The log order is the null intent's message, then CHECK_MID logging its action, then the
        // unrecognized-action message.
        assertEquals(List.of("intent is null", "CHECK_MID", "Unrecognized action"), messages);
        assertEquals(0, stampCount());
    }

    private static Intent clock(ContentValues values) {
        // The clock values travel as a parcelable ContentValues extra.
        return service("SYNC_CLOCK").putExtra("EXTRA_CLOCK", values);
    }

    private static Intent service(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), DrmIntentService.class).setAction(action);
    }

    private static void run(String action) {
        run(service(action));
    }

    private static void run(Intent intent) {
        // create and handleIntent run the intent synchronously, so results can be read right
        // after.
        Robolectric.buildIntentService(DrmIntentService.class, intent).create().handleIntent();
    }

    private String column(Uri row, String column) {
        try (Cursor c = resolver.query(row, new String[] {column}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Integer columns come back as text here, e.g. 2000 as "2000".
            return c.getString(0);
        }
    }

    private int stampCount() {
        try (Cursor c = resolver.query(DrmStore.Stamp.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }
}
