/*
 * Exposes the Android ACCESS_DRM permission name as a compile-time string constant.
 */
package com.android.providers.drm;

public final class Manifest {

    public static final class permission {
        public static final String ACCESS_DRM = "android.permission.ACCESS_DRM";
    }
}
