/*
 * Drives DrmScannerReceiver with the broadcasts it handles through DeviceExample.deliver, then
 * checks which service actions it queued and what landed in the stamp table and the media
 * collections. runStartedServices both reports the queued actions and runs them, so stamp changes
 * made by the services can only be read after it. The stamp helper requires exactly one stamp row,
 * which also checks that repeated handling updates that row instead of adding another. The default
 * time zone is captured per test instance and restored afterwards, because some tests change it.
 */
package com.android.providers.drm;

import static com.android.providers.drm.DeviceExample.deliver;
import static com.android.providers.drm.DeviceExample.runStartedServices;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DrmStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DrmScannerReceiverTest {

    /**
     * Asia/Kolkata's offset, UTC+5:30: 5.5 × 3,600,000 ms.
     */
    private static final long KOLKATA = 19_800_000L;
    /**
     * Asia/Tokyo's offset, UTC+9: 9 × 3,600,000 ms.
     */
    private static final long TOKYO = 32_400_000L;

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void bootWritesFirstBootStampThenOnlyUpdatesIt() throws Exception {
        // Read-only storage still counts as mounted for the boot scan, so SCAN_STORAGE is queued
        // first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(asList("SCAN_STORAGE", "SYNC_DEVICEID", "SYNC_CLOCK"), runStartedServices());
        ContentValues first = stamp();
        assertEquals("FALSE", first.getAsString("network_sync"));
        // The first boot's stamp has no network sync and no differential yet.
        assertEquals(0L, (long) first.getAsLong("time_differential"));

        ContentValues synced = new ContentValues();
        synced.put("network_sync", "TRUE");
        // With no selection this marks every stamp row synced; the second boot, with storage now
        // unmounted, must queue no scan and must keep the mark.
        resolver.update(DrmStore.Stamp.CONTENT_URI, synced, null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(asList("SYNC_DEVICEID", "SYNC_CLOCK"), runStartedServices());
        assertEquals("TRUE", stamp().getAsString("network_sync"));
    }

    @Test
    public void mediaMountedScansOnlyAMountedVolumeAndAlwaysChecksMid() throws Exception {
        File phone = Environment.getPhoneStorageDirectory();
        // The data names the volume, and the scan follows the state set for that same path, while
        // CHECK_MID is queued in either state.
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(phone));
        ShadowEnvironment.setExternalStorageState(phone, Environment.MEDIA_MOUNTED);
        deliver(mounted);
        assertEquals(asList("SCAN_STORAGE", "CHECK_MID"), runStartedServices());

        ShadowEnvironment.setExternalStorageState(phone, Environment.MEDIA_UNMOUNTED);
        deliver(mounted);
        assertEquals(asList("CHECK_MID"), runStartedServices());
    }

    @Test
    public void mediaUnmountedScansOnlyAnUnmountedVolume() throws Exception {
        File phone = Environment.getPhoneStorageDirectory();
        Intent unmounted = new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(phone));
        // A bad removal is not mounted, so the unmount broadcast queues a scan; a volume still
        // mounted gets none.
        ShadowEnvironment.setExternalStorageState(phone, Environment.MEDIA_BAD_REMOVAL);
        deliver(unmounted);
        assertEquals(asList("SCAN_STORAGE"), runStartedServices());

        ShadowEnvironment.setExternalStorageState(phone, Environment.MEDIA_MOUNTED);
        deliver(unmounted);
        assertEquals(emptyList(), runStartedServices());
    }

    @Test
    public void networkTimeSetMarksTheClockSyncedInTheCurrentZone() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        for (String action : new String[] {"android.intent.action.NETWORK_SET_TIME",
                DrmScannerReceiver.ACTION_INTERNET_SET_TIME}) {
            // Resetting before each action shows the second action sets both values itself instead
            // of keeping the first's.
            ContentValues unsynced = new ContentValues();
            unsynced.put("network_sync", "FALSE");
            unsynced.put("timezone_stamp", 0L);
            resolver.update(DrmStore.Stamp.CONTENT_URI, unsynced, null, null);
            deliver(new Intent(action));
            runStartedServices();
            assertEquals(action, "TRUE", stamp().getAsString("network_sync"));
            // The stored offset is the current default zone's, set above to Asia/Kolkata.
            assertEquals(action, KOLKATA, (long) stamp().getAsLong("timezone_stamp"));
        }
    }

    @Test
    public void networkTimeZoneSetStoresTheGivenZonesOffset() throws Exception {
        // Here the time-zone extra decides the offset, not the default zone.
        deliver(new Intent("android.intent.action.NETWORK_SET_TIMEZONE").putExtra("time-zone", "Asia/Tokyo"));
        runStartedServices();
        assertEquals(TOKYO, (long) stamp().getAsLong("timezone_stamp"));
        deliver(new Intent(DrmScannerReceiver.ACTION_INTERNET_SET_TIMEZONE).putExtra("time-zone", "Asia/Kolkata"));
        runStartedServices();
        assertEquals(KOLKATA, (long) stamp().getAsLong("timezone_stamp"));
    }

    @Test
    public void timeSetStoresTheDifferentialFromTheStoredStamp() throws Exception {
        // The stamp is 10,000 ms behind the wall clock while its elapsed-clock mark is now, so the
        // expected differential is the stored 5,000 plus about 10,000.
        storeStampTenSecondsBehindWithDifferential(5_000);
        deliver(new Intent(Intent.ACTION_TIME_CHANGED));
        runStartedServices();
        assertDifferentialNear(15_000);
    }

    @Test
    public void timeZoneChangedStoresTheDifferentialAndTheNewZonesOffset() throws Exception {
        storeStampTenSecondsBehindWithDifferential(-3_000);
        // The same arithmetic gives -3,000 plus about 10,000, i.e. 7,000, and the extra's zone
        // sets the stored offset.
        deliver(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo"));
        runStartedServices();
        assertDifferentialNear(7_000);
        assertEquals(TOKYO, (long) stamp().getAsLong("timezone_stamp"));
    }

    @Test
    public void installSingleFileWithAndWithoutRightsFilesItsContent() throws Exception {
        for (boolean rights : new boolean[] {true, false}) {
            // Each pass writes different bytes, so what is read back can only come from the new
            // row.
            File file = write("photo.jpg", "jpeg bytes " + rights);
            deliver(install(file, "image/jpeg").putExtra("rightsOption", rights));

            ContentValues row = last(DrmStore.Images.CONTENT_URI);
            assertEquals("photo.jpg", row.getAsString("title"));
            assertEquals("image/jpeg", row.getAsString("mime_type"));
            // Title, type and content must come out the same whether or not rights were asked for,
            // and the source file must be gone afterwards.
            assertEquals("jpeg bytes " + rights, read(row));
            assertFalse(file.exists());
        }
    }

    @Test
    public void installSingleFileFilesADrmMessageUnderItsContentAndRefusesOtherTypes() throws Exception {
        File message = write("song.dm", "--b\r\nContent-Type: application/vnd.oma.drm.rights+xml\r\n\r\n<o-ex:rights/>\r\n"
                + "--b\r\nContent-Type: audio/mpeg; name=song\r\n\r\nmp3 bytes\r\n--b--\r\n");
        // No type plus a .dm name mark the file as a DRM message; the first non-rights part's
        // type, audio/mpeg, decides that it lands in Audio.
        deliver(install(message, null));
        ContentValues row = last(DrmStore.Audio.CONTENT_URI);
        assertEquals("audio/mpeg", row.getAsString("mime_type"));
        // Only requires the mp3 bytes somewhere in what was stored.
        assertTrue(read(row).contains("mp3 bytes"));
        assertFalse(message.exists());

        File text = write("notes.txt", "plain");
        // A type that no collection takes adds no row anywhere, so only the earlier audio row
        // remains, yet the file is still removed.
        deliver(install(text, "text/plain"));
        for (Uri collection : DrmStore.DrmUriCollection) {
            int expected = collection.equals(DrmStore.Audio.CONTENT_URI) ? 1 : 0;
            try (Cursor c = resolver.query(collection, null, null, null, null)) {
                assertEquals(collection.toString(), expected, c.getCount());
            }
        }
        assertFalse(text.exists());
    }

    private void storeStampTenSecondsBehindWithDifferential(long differential) {
        ContentValues values = new ContentValues();
        values.put("time_stamp", System.currentTimeMillis() - 10_000);
        values.put("clock_stamp", SystemClock.elapsedRealtime());
        values.put("time_differential", differential);
        resolver.insert(DrmStore.Stamp.CONTENT_URI, values);
    }

    private void assertDifferentialNear(long expected) {
        long differential = stamp().getAsLong("time_differential");
        // Accepts from expected up to expected + 5,000 ms, to allow for the time the broadcast and
        // service take.
        assertTrue("differential " + differential, differential >= expected && differential < expected + 5_000);
    }

    /** The only stamp row. */
    private ContentValues stamp() {
        try (Cursor c = resolver.query(DrmStore.Stamp.CONTENT_URI, DrmStore.STAMP_PROJECTION, null, null, "_id")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, row);
            return row;
        }
    }

    private ContentValues last(Uri collection) {
        try (Cursor c = resolver.query(collection, null, null, null, "_id")) {
            assertTrue(c.moveToLast());
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, row);
            // Adds the row's own Uri under uri, so read can open its file through the provider.
            row.put("uri", ContentUris.withAppendedId(collection, row.getAsLong("_id")).toString());
            return row;
        }
    }

    private String read(ContentValues row) throws Exception {
        try (InputStream in = resolver.openInputStream(Uri.parse(row.getAsString("uri")))) {
            // ISO-8859-1 maps each byte to one char, as write does, so the bytes compare
            // unchanged.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    private static File write(String name, String content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    private static Intent install(File file, String mimeType) {
        return new Intent(DrmScannerReceiver.ACTION_INSTALL_SINGLE_FILE)
                .putExtra("path", file.getPath())
                .putExtra("uri", "http://rights.example/" + file.getName())
                .putExtra("mimetype", mimeType);
    }
}
