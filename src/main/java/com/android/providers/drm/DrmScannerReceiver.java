/*
 * Turns system and custom broadcasts into work requests for DrmIntentService: storage scans when
 * boot, mount or unmount events leave a storage area in a given state, a device ID sync at boot, a
 * MID check on mount, and clock-sync requests that carry a ContentValues of wall-clock,
 * elapsed-realtime, timezone-offset and differential stamps. Clock requests read the
 * DrmStore.Stamp table to decide what to send. getTimeDifferential compares the first stamp row
 * with the current clocks to measure how far the wall clock has jumped. A custom action installs
 * one DRM file through DrmStore and then deletes the source file.
 */
package com.android.providers.drm;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DrmStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DrmScannerReceiver  extends BroadcastReceiver {

    private static final String TAG = "DrmScannerReceiver";
    /**
     * Gates only the verbose debug logs; errors and warnings are logged whatever its value.
     */
    private static final boolean LOGD = true;

	/**
	 * Custom actions that other components can broadcast; they are handled the same way as the
	 * network time and timezone broadcasts and the single-file install further down.
	 */
	public static final String ACTION_INTERNET_SET_TIME = "com.android.provider.drm.intent.action.ACTION_INTERNET_SET_TIME";
	public static final String ACTION_INTERNET_SET_TIMEZONE = "com.android.provider.drm.intent.action.ACTION_INTERNET_SET_TIMEZONE";
	public static final String ACTION_INSTALL_SINGLE_FILE = "com.android.provider.drm.intent.action.ACTION_INSTALL_SINGLE_FILE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is dereferenced without a null check, so every handled broadcast must carry
        // an action.
        String action = intent.getAction();
        Log.d(TAG, action);

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
        	// A scan is requested at boot if either the external or the phone storage is mounted,
        	// read-only included; the device ID sync below is requested whether or not any storage
        	// is mounted.
        	String external_state = Environment.getExternalStorageState();
        	String internal_state = Environment.getPhoneStorageState();

        	if (Environment.MEDIA_MOUNTED.equals(external_state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(external_state) ||
        		Environment.MEDIA_MOUNTED.equals(internal_state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(internal_state)) {

        		Intent scanIntent = new Intent(context, DrmIntentService.class);
    			scanIntent.setAction(DrmIntentService.DRM_ACTION_SCAN_STORAGE);
    			context.startService(scanIntent);
        	}

            Intent syncDeviceIdIntent = new Intent(context, DrmIntentService.class);
            syncDeviceIdIntent.setAction(DrmIntentService.DRM_ACTION_SYNC_DEVICEID);
            context.startService(syncDeviceIdIntent);

            ContentResolver cr = context.getContentResolver();
            if (cr != null) {
                Cursor c = null;
                try {
                    // The stamp rows are sorted by _id; here only the row count is used, while
                    // getTimeDifferential reads the first row in this order.
                    c = cr.query(DrmStore.Stamp.CONTENT_URI,
                                DrmStore.STAMP_PROJECTION,
                                null,
                                null,
                                "_id");

                    // A null cursor skips the clock sync entirely, so no stamp is sent at this
                    // boot.
                    if (null != c) {
                    	long rebootRTC = System.currentTimeMillis();
                		Date drmDate = new Date(rebootRTC);

                		// Date.getYear returns the year minus 1900, so below 80 means the wall
                		// clock reads a year before 1980. That case and an empty stamp table both
                		// count as a first boot: network_sync is set to FALSE and the differential
                		// is reset to 0.
                		if ((c.getCount() == 0) ||
                			(drmDate.getYear() < 80)) {
                			Log.i(TAG, "First boot after ROM was reflash.");
                    		ContentValues values = new ContentValues(4);
                            values.put("time_stamp", Long.valueOf(System.currentTimeMillis()));
                            values.put("clock_stamp", Long.valueOf(SystemClock.elapsedRealtime()));
                            values.put("network_sync", "FALSE");
                            values.put("time_differential", Integer.valueOf(0));

                            // sync clock
                            Intent syncDrmClockIntent = new Intent(context, DrmIntentService.class);
                            syncDrmClockIntent.setAction(DrmIntentService.DRM_ACTION_SYNC_CLOCK);
                            syncDrmClockIntent.putExtra(DrmIntentService.DRM_EXTRA_CLOCK, values);
                            context.startService(syncDrmClockIntent);
                		}
                		else {
                			// On a normal boot only fresh wall-clock and elapsed-realtime stamps
                			// are sent, and the other stamp fields are left out of the values. The
                			// elapsed clock restarts at boot, so the old clock_stamp can no longer
                			// be compared with it.
                			ContentValues values = new ContentValues(2);
                        	values.put("time_stamp", Long.valueOf(System.currentTimeMillis()));
                        	values.put("clock_stamp", Long.valueOf(SystemClock.elapsedRealtime()));

                        	// sync clock
                        	Intent syncDrmClockIntent = new Intent(context, DrmIntentService.class);
                        	syncDrmClockIntent.setAction(DrmIntentService.DRM_ACTION_SYNC_CLOCK);
                        	syncDrmClockIntent.putExtra(DrmIntentService.DRM_EXTRA_CLOCK, values);
                        	context.startService(syncDrmClockIntent);
                		}
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "boot complete:" + e.toString());
                }
                finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }

        else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            Uri uri = intent.getData();
            if (uri.getScheme().equals("file")) {
            	// MEDIA_NOFS is the starting state, so a mount path that matches neither the phone
            	// nor the external storage directory never triggers a scan.
            	String storage_state = Environment.MEDIA_NOFS;

            	if (uri.getPath().equals(Environment.getPhoneStorageDirectory().getAbsolutePath())) {
            		storage_state = Environment.getPhoneStorageState();
            	}

            	else if (uri.getPath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            		storage_state = Environment.getExternalStorageState();
            	}

            	// Because the state is read back from Environment and not taken from the
            	// broadcast, the scan starts only if the matching storage really reports mounted
            	// or mounted read-only.
            	if (Environment.MEDIA_MOUNTED.equals(storage_state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storage_state)) {
            		Intent scanIntent = new Intent(context, DrmIntentService.class);
            		scanIntent.setAction(DrmIntentService.DRM_ACTION_SCAN_STORAGE);
            		context.startService(scanIntent);
            	}
            }

            // The MID check is requested for every mount broadcast, even when the data URI is not
            // a file URI or no scan was started.
            Intent checkMidIntent = new Intent(context, DrmIntentService.class);
        	checkMidIntent.setAction(DrmIntentService.DRM_ACTION_CHECK_MID);
        	context.startService(checkMidIntent);
        }

        else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            Uri uri = intent.getData();
            if (uri.getScheme().equals("file")) {
                String storage_state = Environment.MEDIA_NOFS;

                if (uri.getPath().equals(Environment.getPhoneStorageDirectory().getAbsolutePath())) {
                    storage_state = Environment.getPhoneStorageState();
                }

                else if (uri.getPath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    storage_state = Environment.getExternalStorageState();
                }

                // An unmounted, badly removed or shared storage also triggers a scan, so the
                // service can react to content that is no longer reachable.
                if (Environment.MEDIA_UNMOUNTED.equals(storage_state) ||
                    Environment.MEDIA_BAD_REMOVAL.equals(storage_state) ||
                    Environment.MEDIA_SHARED.equals(storage_state)) {

                    Intent scanIntent = new Intent(context, DrmIntentService.class);
                    scanIntent.setAction(DrmIntentService.DRM_ACTION_SCAN_STORAGE);
                    context.startService(scanIntent);
                }
            }
        }

		else if (action.equals("android.intent.action.NETWORK_SET_TIME")) {
	        if (LOGD) Log.d(TAG,"Start to get TimeZone");
	        // The offset is the default zone's total offset at this instant, daylight saving
	        // included; for example, UTC+1 during summer time gives 7,200,000 ms.
	        TimeZone tz    = Calendar.getInstance().getTimeZone();
	        if (LOGD) Log.d(TAG,"Start to get TimeZone Offset");
	        long   offset  = tz.getOffset(System.currentTimeMillis());
	        ContentValues values = new ContentValues(5);
	        if (LOGD) Log.d(TAG,"Start to get Current");
	        values.put("time_stamp", Long.valueOf(System.currentTimeMillis()));
	        if (LOGD) Log.d(TAG,"Start to get elapsedRealtime");
	        values.put("clock_stamp", Long.valueOf(SystemClock.elapsedRealtime()));
	        values.put("timezone_stamp", Long.valueOf(offset));
	        // A network-set time marks the clock as synced and sets the differential back to 0,
	        // since the new wall time is treated as correct.
	        values.put("network_sync", "TRUE");
	        values.put("time_differential", Integer.valueOf(0));

	        // sync clock
	        Intent syncDrmClockIntent = new Intent(context, DrmIntentService.class);
	        syncDrmClockIntent.setAction(DrmIntentService.DRM_ACTION_SYNC_CLOCK);
	        syncDrmClockIntent.putExtra(DrmIntentService.DRM_EXTRA_CLOCK, values);
	        context.startService(syncDrmClockIntent);

	        if (LOGD) Log.d(TAG,"End of ACTION_NETWORK_SET_TIME");
    	}

		else if (action.equals("android.intent.action.NETWORK_SET_TIMEZONE")) {
	        ContentValues values = new ContentValues(4);
	        String TimeZoneId = intent.getStringExtra("time-zone");
	        // The zone comes from the "time-zone" extra. TimeZone.getTimeZone returns GMT for an
	        // ID it does not know, which gives an offset of 0.
	        TimeZone tz = TimeZone.getTimeZone(TimeZoneId);
	        if (LOGD) Log.d(TAG,"time-zone =  " + TimeZoneId);
	        long   offset  = tz.getOffset(System.currentTimeMillis());
	        values.put("time_stamp", Long.valueOf(System.currentTimeMillis()));
	        values.put("clock_stamp", Long.valueOf(SystemClock.elapsedRealtime()));
	        values.put("timezone_stamp", Long.valueOf(offset));
	        values.put("time_differential", Integer.valueOf(0));

	        // sync clock
	        Intent syncDrmClockIntent = new Intent(context, DrmIntentService.class);
	        syncDrmClockIntent.setAction(DrmIntentService.DRM_ACTION_SYNC_CLOCK);
	        syncDrmClockIntent.putExtra(DrmIntentService.DRM_EXTRA_CLOCK, values);
	        context.startService(syncDrmClockIntent);
    	}

		else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
	        Date drmTime = new Date(System.currentTimeMillis());
	        // Time changes that leave the clock in 1980 or earlier are ignored, so no stamp is
	        // written for a clock that reads as unset.
	        if( (drmTime.getYear() + 1900 ) > 1980){
	            // The differential must be computed before the new stamps are written, because it
	            // compares the current clocks with the stamp row stored before this change.
	            long time_differential = getTimeDifferential(context);

	            ContentValues values = new ContentValues(3);
	            values.put("time_stamp", Long.valueOf(System.currentTimeMillis()));
	            values.put("clock_stamp", Long.valueOf(SystemClock.elapsedRealtime()));
	            values.put("time_differential", Long.valueOf(time_differential));

	            // sync clock
	            Intent syncDrmClockIntent = new Intent(context, DrmIntentService.class);
	            syncDrmClockIntent.setAction(DrmIntentService.DRM_ACTION_SYNC_CLOCK);
	            syncDrmClockIntent.putExtra(DrmIntentService.DRM_EXTRA_CLOCK, values);
	            context.startService(syncDrmClockIntent);
	        }
		}

		else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
	        // A timezone change adds the accumulated differential, as a manual time change does,
	        // and then records the new zone's offset from the "time-zone" extra. Unlike a time
	        // change, it has no year check.
	        long time_differential = getTimeDifferential(context);

	        ContentValues values = new ContentValues(4);
	        values.put("time_stamp", Long.valueOf(System.currentTimeMillis()));
	        values.put("clock_stamp", Long.valueOf(SystemClock.elapsedRealtime()));

			TimeZone tz = TimeZone.getTimeZone(intent.getStringExtra("time-zone"));
			long offset = tz.getOffset(System.currentTimeMillis());
			values.put("time_differential", Long.valueOf(time_differential));
			values.put("timezone_stamp", Long.valueOf(offset));

	        // sync clock
	        Intent syncDrmClockIntent = new Intent(context, DrmIntentService.class);
	        syncDrmClockIntent.setAction(DrmIntentService.DRM_ACTION_SYNC_CLOCK);
	        syncDrmClockIntent.putExtra(DrmIntentService.DRM_EXTRA_CLOCK, values);
	        context.startService(syncDrmClockIntent);
    	}

    	else if (action.equals(ACTION_INTERNET_SET_TIME)) {
			if (LOGD) Log.d(TAG,"Start to get TimeZone");
			// Same steps and values as the network time broadcast: default-zone offset,
			// network_sync TRUE and the differential reset to 0.
			TimeZone tz = Calendar.getInstance().getTimeZone();
			if (LOGD) Log.d(TAG,"Start to get TimeZone Offset");
			long offset = tz.getOffset(System.currentTimeMillis());
			ContentValues values = new ContentValues(5);
			if (LOGD) Log.d(TAG,"Start to get Current");
			values.put("time_stamp", Long.valueOf(System.currentTimeMillis()));
			if (LOGD) Log.d(TAG,"Start to get elapsedRealtime");
			values.put("clock_stamp", Long.valueOf(SystemClock.elapsedRealtime()));
			values.put("timezone_stamp", Long.valueOf(offset));
			values.put("network_sync", "TRUE");
			values.put("time_differential", Integer.valueOf(0));

			// sync clock
			Intent syncDrmClockIntent = new Intent(context, DrmIntentService.class);
			syncDrmClockIntent.setAction(DrmIntentService.DRM_ACTION_SYNC_CLOCK);
			syncDrmClockIntent.putExtra(DrmIntentService.DRM_EXTRA_CLOCK, values);
			context.startService(syncDrmClockIntent);

			if (LOGD) Log.d(TAG,"End of ACTION_INTERNET_SET_TIME");
		}

    	else if (action.equals(ACTION_INTERNET_SET_TIMEZONE)) {
			// Same as the network timezone broadcast: the zone is taken from the "time-zone" extra
			// and network_sync is not included in the values.
			ContentValues values = new ContentValues(4);
			String TimeZoneId = intent.getStringExtra("time-zone");
			TimeZone tz = TimeZone.getTimeZone(TimeZoneId);
			if (LOGD) Log.d(TAG,"time-zone =  " + TimeZoneId);
			long offset = tz.getOffset(System.currentTimeMillis());
			values.put("time_stamp", Long.valueOf(System.currentTimeMillis()));
			values.put("clock_stamp", Long.valueOf(SystemClock.elapsedRealtime()));
			values.put("timezone_stamp", Long.valueOf(offset));
			values.put("time_differential", Integer.valueOf(0));

			// sync clock
			Intent syncDrmClockIntent = new Intent(context, DrmIntentService.class);
			syncDrmClockIntent.setAction(DrmIntentService.DRM_ACTION_SYNC_CLOCK);
			syncDrmClockIntent.putExtra(DrmIntentService.DRM_EXTRA_CLOCK, values);
			context.startService(syncDrmClockIntent);
		}
    	else if (action.equals(ACTION_INSTALL_SINGLE_FILE)) {
    		String path = intent.getStringExtra("path");
    		String url = intent.getStringExtra("uri");
    		String mediaType = intent.getStringExtra("mimetype");
    		// When the extra is absent, rights are installed with the file; false selects the
    		// install without rights below.
    		boolean rightsOption = intent.getBooleanExtra("rightsOption", true);  // default to true;
    		Intent in = null;

			// The file is installed only when both the path and the uri extras are present;
			// otherwise the broadcast is ignored and the file is left in place.
			if ((path != null) && (url != null)) {
    			File file = new File(path);
	    		if (mediaType == null) {
    				MimeTypeMap map = MimeTypeMap.getSingleton();
    				String extension = MimeTypeMap.getFileExtensionFromUrl(path);
    				// Without a mimetype extra, the type is looked up from the path's extension.
    				// The lookup returns null for an unknown extension, and that null is passed on
    				// to DrmStore.
    				mediaType = map.getMimeTypeFromExtension(extension);
    				if (LOGD) Log.d(TAG, "install single DRM file " + path);
    				if (LOGD) Log.d(TAG, "mediaType = " + mediaType);
	    			if (LOGD) Log.d(TAG, "Uri=" + url);
    			}
    			try {
    				if (rightsOption ) {
    					in = DrmStore.addDrmFile(context, file, file.getName(), mediaType, url);
    				} else {
    					in = DrmStore.addDrmFileWithoutRights(context, file, file.getName(), mediaType, url, 0);
    				}
    				// A null result from DrmStore is logged as a failed install; no retry is made.
    				if (in == null) {
    					Log.e(TAG, "Install single DRM content failed.");
    				}
    			} catch (Exception e) {
    				Log.e(TAG, "Add single DRM file." + e.toString());
    			} finally {
    		        // The source file is deleted in every case once the install has been tried,
    		        // whether it worked, returned null or threw.
    		        if (file.exists()) {
    		            file.delete();
    		        }
    			}
    		}
    	}
	}

    /**
     * Returns how far the wall clock has drifted from the elapsed-realtime clock since the first
     * stamp row was written, plus the differential already stored in that row. It returns 0 when
     * there is no resolver, no row or any query error.
     */
    private long getTimeDifferential(Context context) {
        ContentResolver cr = context.getContentResolver();
        long time_differential = 0;

        if (cr == null) {
            Log.w(TAG, "getTimeDifferential: null Content Resolver.");
        }
        else {
            Cursor c = null;

            try {
                c = cr.query(DrmStore.Stamp.CONTENT_URI,
                                DrmStore.STAMP_PROJECTION,
                                null,
                                null,
                                "_id");

                // An empty table or a null cursor leaves the result at 0.
                if (null != c && c.getCount() > 0) {
                    if (c.moveToFirst()) {

                        // getColumnIndex returns -1 for a missing column, and getLong then throws;
                        // that exception is caught below and the result becomes 0.
                        int timeColumnIndex = c.getColumnIndex("time_stamp");
                        long rtc = c.getLong(timeColumnIndex);

                        int clockColumnIndex = c.getColumnIndex("clock_stamp");
                        long elapsed = c.getLong(clockColumnIndex);

                        int differentialColumnIndex = c.getColumnIndex("time_differential");
                        long differential = c.getLong(differentialColumnIndex);

                        // The wall-clock time passed since the stamp, minus the real time that
                        // elapsed, gives the size of the jump, which is added to the stored
                        // differential. For example, with rtc 1,000,000, elapsed 50,000 and
                        // differential 0, a current wall clock of 1,120,000 and elapsed time of
                        // 80,000 give 120,000 + 0 - 30,000 = 90,000 ms.
                        time_differential = (System.currentTimeMillis() - rtc) +
                                    differential -
                                    (SystemClock.elapsedRealtime() - elapsed);
                    }
                }
            }
            catch (Exception e) {
                Log.e(TAG, "getTimeDifferential:" + e.toString());
                // Any failure discards a partial result and reports no drift.
                time_differential = 0;
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return time_differential;
    }
}
