package app.support;

import android.content.Context;

import java.io.File;

public class AppDataCleaner {

    private static boolean deleteRecursively(final File file) {
        if (file.isDirectory()){
            for (final String fileName : file.list()) {
                final File childFile = new File(file, fileName);
                if ( !deleteRecursively(childFile) ) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    public static void clearAppData(final Context context) {
        // Delete files stored in app directory
        deleteRecursively(context.getFilesDir());
        // Clean app preferences
        final PrefsStore prefsStore = PrefsStore.getInstance(context);
        prefsStore.putString("pathPhonegap", "");
    }

    public static void clearCache(final Context context) {
        // Delete files found in cache directory
        deleteRecursively(context.getCacheDir());
    }

}
