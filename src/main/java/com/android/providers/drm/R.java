package com.android.providers.drm;

public final class R {

    public static final class attr {
    }

    public static final class string {
        public static final int permdesc_accessDrm = 2130837505;
        public static final int permlab_accessDrm = 2130837504;
    }
}
