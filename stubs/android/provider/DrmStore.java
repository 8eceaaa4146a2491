/*
 * Stand-in for android.provider.DrmStore of the device's framework, which Android 15 lacks.
 * It files DRM content into the app's provider at authority "drm". Rights objects belong to the
 * device's DRM agent, which is not rebuilt: both add calls install the content alone.
 */
package android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class DrmStore {

    private static final String DRM_MESSAGE = "application/vnd.oma.drm.message";
    private static final String DRM_RIGHTS = "application/vnd.oma.drm.rights+xml";
    private static final String CONTENT_TYPE = "Content-Type:";

    public static final class Images {
        public static final Uri CONTENT_URI = Uri.parse("content://drm/images");
    }

    public static final class Audio {
        public static final Uri CONTENT_URI = Uri.parse("content://drm/audio");
    }

    public static final class Video {
        public static final Uri CONTENT_URI = Uri.parse("content://drm/video");
    }

    public static final class Jar {
        public static final Uri CONTENT_URI = Uri.parse("content://drm/jar");
    }

    public static final class Stamp {
        public static final Uri CONTENT_URI = Uri.parse("content://drm/stamp");
    }

    public static final Uri[] DrmUriCollection = {
            Images.CONTENT_URI, Audio.CONTENT_URI, Video.CONTENT_URI, Jar.CONTENT_URI
    };

    public static final String[] STAMP_PROJECTION = {
            "_id", "time_stamp", "clock_stamp", "timezone_stamp", "network_sync", "time_differential"
    };

    public static Intent addDrmFile(Context context, File file, String title, String mimeType,
            String rightsIssuer) {
        return install(context, file, title, mimeType);
    }

    public static Intent addDrmFileWithoutRights(Context context, File file, String title,
            String mimeType, String rightsIssuer, int flags) {
        return install(context, file, title, mimeType);
    }

    /**
     * Inserts a row for the file's content into the collection that its type names and writes the
     * file's bytes to that row. Returns an Intent holding the row's Uri and type, or null when no
     * collection takes the type or the file can't be read.
     */
    private static Intent install(Context context, File file, String title, String mimeType) {
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            if (DRM_MESSAGE.equals(mimeType) || (mimeType == null && file.getName().endsWith(".dm"))) {
                mimeType = carriedType(data);
            }
            Uri collection = collectionOf(mimeType);
            if (collection == null) {
                return null;
            }
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues(2);
            values.put("title", title);
            values.put("mime_type", mimeType);
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                return null;
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                out.write(data);
            }
            return new Intent().setDataAndType(uri, mimeType);
        } catch (IOException e) {
            return null;
        }
    }

    /** The type of the content that a DRM message carries: its first Content-Type that is not rights. */
    private static String carriedType(byte[] message) {
        for (String line : new String(message, StandardCharsets.ISO_8859_1).split("\r?\n")) {
            if (line.regionMatches(true, 0, CONTENT_TYPE, 0, CONTENT_TYPE.length())) {
                String type = line.substring(CONTENT_TYPE.length()).split(";")[0].trim();
                if (!type.equalsIgnoreCase(DRM_RIGHTS)) {
                    return type;
                }
            }
        }
        return null;
    }

    private static Uri collectionOf(String mimeType) {
        if (mimeType == null) {
            return null;
        } else if (mimeType.startsWith("image/")) {
            return Images.CONTENT_URI;
        } else if (mimeType.startsWith("audio/")) {
            return Audio.CONTENT_URI;
        } else if (mimeType.startsWith("video/")) {
            return Video.CONTENT_URI;
        } else if (mimeType.equals("application/java-archive")
                || mimeType.equals("text/vnd.sun.j2me.app-descriptor")) {
            return Jar.CONTENT_URI;
        }
        return null;
    }
}
