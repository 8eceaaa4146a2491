/*
 * Stand-in for the phone storage calls of the device's Environment, which Android's
 * android.os.Environment lacks. Everything else is Android's own, inherited.
 */
package com.android.providers.drm;

import java.io.File;

public class Environment extends android.os.Environment {

    /** The device's built-in phone storage: a folder named phone under the storage directory. */
    public static File getPhoneStorageDirectory() {
        return new File(getStorageDirectory(), "phone");
    }

    /** The mount state of the phone storage, one of the MEDIA_* states. */
    public static String getPhoneStorageState() {
        return getExternalStorageState(getPhoneStorageDirectory());
    }
}
