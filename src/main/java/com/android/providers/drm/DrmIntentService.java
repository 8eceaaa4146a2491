/*
 * Runs queued DRM housekeeping off the main thread: IntentService hands each intent to
 * onHandleIntent, which dispatches on the action string to one of three jobs. The storage scan
 * queries every URI in DrmStore.DrmUriCollection and checks each _data path on disk. It then
 * pushes the exist/gone results to a bulk_update URI under the drm authority. The device-id job
 * writes an MD5 of the telephony device id once into rights/mid.txt under the provider's data
 * directory. The clock job inserts or updates the stamp row and, on success, deletes the network
 * sync time flag file in that same rights folder.
 */
package com.android.providers.drm;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DrmStore;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Asynchronous service that processes DRM operations, 
 * such as scanning the DRM database for missing files, 
 * syncing the device id and storing the DRM clock.
 */
public class DrmIntentService extends IntentService {
	
	private static final String LOG_TAG = "DrmIntentService"; 
	
	public static final String AUTHORITY = "drm";
	
    /**
     * Targets for scan's bulk updates; the prefix of the scanned URI picks one of these four.
     */
    public static final Uri BULK_IMAGES_URI = Uri.parse("content://" + AUTHORITY + "/bulk_update_images");
    public static final Uri BULK_AUDIO_URI = Uri.parse("content://" + AUTHORITY + "/bulk_update_audio");
    public static final Uri BULK_VIDEO_URI = Uri.parse("content://" + AUTHORITY + "/bulk_update_video");
    public static final Uri BULK_JAR_URI = Uri.parse("content://" + AUTHORITY + "/bulk_update_jar");
    
	
	public static final String DRM_ACTION_SCAN_STORAGE = "SCAN_STORAGE";
	public static final String DRM_ACTION_SYNC_DEVICEID = "SYNC_DEVICEID";
	public static final String DRM_ACTION_SYNC_CLOCK = "SYNC_CLOCK";
	
	/**
	 * CHECK_MID has no branch in onHandleIntent, so it ends in the unrecognized-action warning.
	 */
	public static final String DRM_ACTION_CHECK_MID = "CHECK_MID";
	
	/**
	 * Extra key holding the ContentValues that the clock job stores.
	 */
	public static final String DRM_EXTRA_CLOCK = "EXTRA_CLOCK";
	
	public static final String DRM_FILE_FILTER_DM_EXTENSION = ".dm";
	public static final String DRM_FILE_FILTER_DCF_EXTENSION = ".dcf";

    /**
     * The data directory of the DRM provider. 
     */
    private static final String DRM_PROVIDER_DEFAULT_DIRECTORY = "/data/data/com.android.providers.drm";
    
    /**
     * The rights folder holding the MID file and the network sync time flag file.
     */
    private static final String DRM_PROVIDER_NEW_RIGHTS_FOLDER = "rights";
    
    private static final String DRM_NETWORK_SYNC_TIME_FLAG_FILE_NAME = "NetworkSyncTimeFlagFile";  
	
    /**
     * Constant switch for most debug logs; some warnings and all errors in the sync jobs log
     * regardless of it.
     */
    private static final boolean LOGD = true;
    
	/**
	 * Columns requested from each DRM table; the scan reads only _data, found by name rather than
	 * position.
	 */
	private static final String[] SCAN_PROJECTION = {
				"_id", // 0
				"_data", // 1
				"existence"
		};
		
	public DrmIntentService() {
		super("DrmIntentService");
	}
	/**
	 * Main worker
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
		    if(LOGD){
			Log.e(LOG_TAG, "intent is null");
		    }
			return;
		} else {
			String action = intent.getAction();
			if(LOGD){
			    Log.d(LOG_TAG, action);
			}
			// Dispatch uses an exact, case-sensitive match on the action string.
			if(action.equals(DRM_ACTION_SCAN_STORAGE)) {
				scan(getContentResolver());
			} else if (action.equals(DRM_ACTION_SYNC_DEVICEID)) {
				syncDeviceId();
			} else if (action.equals(DRM_ACTION_SYNC_CLOCK)) {
				// getParcelableExtra is generic, so the extra is taken as the ContentValues that
				// syncDrmClock expects; a missing extra passes null.
				syncDrmClock(getContentResolver(),
						intent.getParcelableExtra(DRM_EXTRA_CLOCK));
			} else {
				Log.w(LOG_TAG, "Unrecognized action");
			}
		}
	}
    
    /**
     * Scans through DRM storage to determine the state of every file.
     */
    private void scan(ContentResolver resolver) {
        try {
            // The try wraps the whole loop, so an exception on one URI also skips every URI after
            // it.
            for (int uriIndex = 0; uriIndex < DrmStore.DrmUriCollection.length; ++uriIndex) {
                if(LOGD) {
                    Log.d(LOG_TAG, "Scanning " + DrmStore.DrmUriCollection[uriIndex].getPath());
                }
                Cursor cursor = resolver.query(
                        DrmStore.DrmUriCollection[uriIndex],
                        SCAN_PROJECTION, null, null, "_id");
                // A null or empty cursor produces no bulk update for that URI.
                if (cursor == null) {
                    if(LOGD){
                        Log.d(LOG_TAG, "Null cursor while query " + DrmStore.DrmUriCollection[uriIndex].getPath());
                    }
                } else if (cursor.getCount() == 0) {
                    if(LOGD){
                        Log.d(LOG_TAG, "Empty in " + DrmStore.DrmUriCollection[uriIndex].getPath());
                    }
                    cursor.close();

                } else {
                    cursor.moveToFirst();
                    int dataColumnId = cursor.getColumnIndexOrThrow("_data");
                    ContentValues values = new ContentValues();
                    ArrayList<String> filepath = new ArrayList<String>();
                    ArrayList<String> existence = new ArrayList<String>();
                    String filename = null;
                    File file = null;
                    // Rows whose _data is null are skipped; continue in a do-while jumps to
                    // moveToNext, so the loop still advances. Each kept path appends to both lists
                    // at the same index, e.g. rows a (present) and b (missing) give _data [a, b]
                    // and existence [exist, gone].
                    do {
                        filename = cursor.getString(dataColumnId);
                        if (filename == null) {
                            continue;
                        }
                        file = new File(filename);
                        if (file.exists()) {
                            filepath.add(filename);
                            existence.add("exist");
                        } else {
                            filepath.add(filename);
                            existence.add("gone");
                        }
                        // Re-put after every kept row, so values carries the lists as of the last
                        // kept row; if every _data is null, values stays empty.
                        values.putStringArrayList("_data", filepath);
                        values.putStringArrayList("existence", existence);
                    } while (cursor.moveToNext());
                    cursor.close();

                    // push the collected states to the matching bulk update URI
                    if (DrmStore.DrmUriCollection[uriIndex].toString().startsWith(
                            DrmStore.Images.CONTENT_URI.toString())) {
                        resolver.update(DrmIntentService.BULK_IMAGES_URI, values, null, null);
                    } else if (DrmStore.DrmUriCollection[uriIndex].toString().startsWith(
                            DrmStore.Audio.CONTENT_URI.toString())) {
                        resolver.update(DrmIntentService.BULK_AUDIO_URI, values, null, null);
                    } else if (DrmStore.DrmUriCollection[uriIndex].toString().startsWith(
                            DrmStore.Video.CONTENT_URI.toString())) {
                        resolver.update(DrmIntentService.BULK_VIDEO_URI, values, null, null);
                    } else if (DrmStore.DrmUriCollection[uriIndex].toString().startsWith(
                            DrmStore.Jar.CONTENT_URI.toString())) {
                        resolver.update(DrmIntentService.BULK_JAR_URI, values, null, null);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, e.toString());
        }
    }
    
    /**
     * Sync Device Id from Modem to Drm.
     * If mid.txt does not exist, store the MD5 hash of the DeviceId (MID) to mid.txt.
     * If mid.txt exists, skip syncDeviceId.
     */
    private void syncDeviceId() {
    	
        FileOutputStream fout = null;
    	try {
            // The existence of mid.txt is the only guard, so the hash is written at most once
            // while the file remains.
            File fileMid = new File(DRM_PROVIDER_DEFAULT_DIRECTORY + "/" + DRM_PROVIDER_NEW_RIGHTS_FOLDER + "/" + "mid.txt");
            if(fileMid.exists()) {
                Log.d(LOG_TAG, "Skip syncDeviceId");
                return;
            }
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            String deviceId = null;
            final int numberRetried = 5;
            int nRetried = 0;
            // Polls for the device id up to five times with a one-second pause, so about five
            // seconds at most. If every try gives null, getBytes below throws, the general catch
            // logs it, and the file is not created.
            while (nRetried++ < numberRetried) {  
                TelephonyManager telMngr = TelephonyManager.getDefault();
                deviceId = telMngr.getDeviceId();
                if ( deviceId != null ) {
                    break;
                }
                SystemClock.sleep(1000);
            }
            md5Digest.update(deviceId.getBytes());
            
			// chmod runs after the hash is written but before the finally closes the stream.
			// waitFor blocks until the command exits, and its exit code is not checked.
			String[] chmodCommand = {"chmod", "644", fileMid.getAbsolutePath()};

            fout = new FileOutputStream(fileMid);
            // The raw 16-byte MD5 digest is written, not a hex string.
            byte[] hashbyte = md5Digest.digest();
            fout.write(hashbyte);
            
            Runtime.getRuntime().exec(chmodCommand).waitFor();            
            return;
    	} catch(NoSuchAlgorithmException e) {
            Log.w(LOG_TAG, "NoSuchAlgorithmException " + e.toString());
            return;
    	} catch(Exception e) {
            Log.w(LOG_TAG, "syncDeviceId: " + e.toString());
    	} finally {
            // Closing in finally covers both success and any failure after the stream was opened.
            try {
                if(null != fout)
                    fout.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "syncDeviceId: " + e.toString());
            }            
    	}        
    }  
    
    /**
     * Insert or update Drm Clock in database through contentResolver.
     * 
     * @param resolver ContentResolver used to access the stamp table
     * @param values the clock values to store
     */
    private void syncDrmClock(ContentResolver resolver,
    		ContentValues values) {
    	Cursor cursor = null;
    	// flag starts true and each failure path clears it; the finally reads it to decide whether
    	// the flag file is removed.
    	boolean flag = true;
    	try {
        	cursor = resolver.query(DrmStore.Stamp.CONTENT_URI,
        			DrmStore.STAMP_PROJECTION, null, null,
    	    			"_id");
       		// No cursor counts as a failure, so the flag file is kept.
       		if (cursor == null) {
       			flag = false;
       		} else if (cursor.getCount() == 0) {
       			// insert this clock into database
       			Log.i(LOG_TAG, "syncDrmClock: Insert Stamp.");
       			// With an empty table, the values become the first stamp row; a null result Uri
       			// counts as a failure.
       			Uri result = resolver.insert(DrmStore.Stamp.CONTENT_URI, values);
       			if (null == result) {
       				flag = false;
       			}
       			Log.i(LOG_TAG, "syncDrmClock: Insert Stamp Complete.");
       		} else {
       			// update database clock
       			if (!cursor.moveToFirst()) {
       				flag = false;
       			}    	
       			
       			// Only the first row in _id order is updated.
       			int idColumn = cursor.getColumnIndex("_id");
   	    		int idNumber = cursor.getInt(idColumn);
   	    		
       			Log.i(LOG_TAG, "syncDrmClock: Update Stamp.");
       			// The row URI is the stamp content URI plus the id, e.g. _id 3 gives that URI
       			// followed by /3. Success needs at least one changed row; a count of zero keeps
       			// the flag file.
       			if (resolver.update(Uri.parse(DrmStore.Stamp.CONTENT_URI + "/" + idNumber), values,
       					null, null) <= 0) {
       				flag = false;
       			}
       			Log.i(LOG_TAG, "syncDrmClock: Update Stamp Complete.");      			
       		}
       		
       		// The finally still runs on this return, so the flag-file decision and the cursor
       		// close happen on every path.
       		return;  
        } catch (Exception e) {
        	Log.e(LOG_TAG, "syncDrmClock:" + e.toString());
        	flag = false;
        } finally {
            // The flag file is deleted only after a successful insert or update.
            if(flag) {
            	Log.i(LOG_TAG, "syncDrmClock: Delete flag files.");
        		// delete flag file
            	deleteNetworkSyncTimeFlagFile();
            	
            } else {
            	Log.e(LOG_TAG, "syncDrmClock: insert/update database ERROR.");
            }
            Log.i(LOG_TAG, "syncDrmClock: Close cursor.");
            if (null != cursor) {
            	cursor.close();
            }
    	}
    }
    
    /**
     * Delete the NetworkSyncTimeFlagFile if exists.
     * 
     */
    private void deleteNetworkSyncTimeFlagFile() {
    	File file = new File(DRM_PROVIDER_DEFAULT_DIRECTORY + "/" + DRM_PROVIDER_NEW_RIGHTS_FOLDER + "/" +
        DRM_NETWORK_SYNC_TIME_FLAG_FILE_NAME);
        
    	try {
            // Deletion is attempted only when the file exists, so an absent file is not treated as
            // an error.
            if (file.exists()) {
                file.delete(); 
            }
    	} catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
            e.printStackTrace();
    	}
    	
    }
    
    /**
     * Find .dm files in the given folder.
     * 
     * path  The folder to search for .dm files.
     * 
     *@return  The list of .dm files. 
     */
    private File[] findDMFile(String path) {
    	// listFiles returns null when path is not a readable directory. Matching is a
    	// case-sensitive suffix test, so a name ending in .DM is excluded.
    	File file = new File(path);
    	return file.listFiles(new FilenameFilter() {
    		public boolean accept(File dir, String filename) {
    			return filename.endsWith(DRM_FILE_FILTER_DM_EXTENSION);
    		}
        });
    	
    }
}
