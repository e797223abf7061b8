/*
 * Finds storage locations on the device and formats file details for display. listStorageRoots
 * reports each directory under /storage except the excluded emulated, private and self entries.
 * getPrimaryStorage resolves the main external directory and falls back to scanning /mnt, and both
 * methods wrap their results in StorageRoot. iconForExtension maps a file name to a drawable id
 * and formatSize turns a byte count into readable text; the methods share no state.
 */
package app.storage;

import android.content.Context;
import android.os.Environment;

import com.valnomex.esigna.mobile.box.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import model.StorageRoot;

public class StorageUtils {
    public static List<StorageRoot> listStorageRoots() {
        List<StorageRoot> storageRoots = new ArrayList<>();
        File[] files = new File("/storage").listFiles();
        // null where /storage can't be listed: then there is no secondary root
        if (files == null) {
            return storageRoots;
        }
        for (File storageRoot : files) {
            // The name "self" is matched case-sensitively and the other names ignore case; kept
            // entries follow whatever order listFiles returns.
            if (!storageRoot.getName().equals("self")
                    && !storageRoot.getName().equalsIgnoreCase("knox-emulated")
                    && !storageRoot.getName().equalsIgnoreCase("emulated")
                    && !storageRoot.getName().equalsIgnoreCase("sdcard0")
                    && !storageRoot.getName().equalsIgnoreCase("enc_emulated")
                    && !storageRoot.getName().equalsIgnoreCase("private")) {
                storageRoots.add(new StorageRoot(storageRoot.getName(), storageRoot.getAbsolutePath()));
            }
        }
        return storageRoots;
    }

    public static StorageRoot getPrimaryStorage(Context context) {
        File dir = Environment.getExternalStorageDirectory();
        if (dir != null && dir.exists()) {
            // prefer the sibling directory ending in "0" when this one ends in "1"
            if (dir.getName().endsWith("1")) {
                // The last character is dropped and "0" appended, so /storage/sdcard1 becomes
                // /storage/sdcard0; the original dir is kept if that path does not exist.
                File dirTmp = new File(dir.getPath().substring(0, dir.getPath().length() - 1) + "0");
                if (dirTmp.exists()) {
                    dir = dirTmp;
                }
            }
        } else {
            // When the external directory is null or does not exist, /mnt is scanned for the first
            // writable entry whose lower-cased name contains "sd", and that entry gets the same
            // internal label.
            File dirTmp = new File("/mnt");
            if (dirTmp.exists()) {
                File[] files = dirTmp.listFiles();
                for (File file : files) {
                    if (file.getName().toLowerCase().contains("sd")
                            && file.canWrite()) {
                        return new StorageRoot(context.getString(R.string.internal), file.getAbsolutePath());
                    }
                }
            }
        }
        // This is reached with a non-null dir even if that dir does not exist; null comes back
        // only when the platform gave no dir and /mnt offered no match.
        if (dir != null) {
            return new StorageRoot(context.getString(R.string.internal), dir.getAbsolutePath());
        }
        return null;
    }

    public static int iconForExtension(String filename) {
        int iconId;

        // This is the text after the last dot. A name with no dot yields the whole name, which
        // gets the default icon unless it equals one of the listed extensions.
        String extension = getExtension(filename);

        // Matching is case-sensitive, so "PDF" falls through to the default icon.
        switch (extension) {
            case "pdf":
                iconId = R.drawable.pdf;
                break;
            case "doc":
            case "odt":
                iconId = R.drawable.doc;
                break;
            case "xls":
            case "ods":
                iconId = R.drawable.excel;
                break;
            case "ppt":
            case "odp":
                iconId = R.drawable.ppt;
                break;
            case "mp3":
            case "wav":
            case "ogg":
                iconId = R.drawable.music;
                break;
            case "avi":
            case "mp4":
            case "mkv":
            case "wmv":
            case "mov":
                iconId = R.drawable.mov;
                break;
            case "zip":
            case "rar":
            case "tar":
            case "gz":
            case "7z":
                iconId = R.drawable.zip;
                break;
            case "html":
            case "php":
            case "css":
                iconId = R.drawable.web;
                break;
            case "jpg":
            case "png":
            case "gif":
            case "jpeg":
                iconId = R.drawable.pic;
                break;
            case "csv":
            case "txt":
            case "prop":
                iconId = R.drawable.text;
                break;
            case "p12":
            case "pfx":
                iconId = R.drawable.cert;
                break;
            case "apk":
                iconId = R.drawable.apk;
                break;
            default:
                iconId = R.drawable.other;
        }

        return iconId;
    }

    public static String formatSize(long v) {
        // Zero and negative sizes both print as "0" with no unit, which also keeps log10 away from
        // non-positive input.
        if (v <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        // The floor of the log base 1024 picks the unit. For 1536 it is 1.06, so 1 and "1.5 kB";
        // for 1000 it is 0.996, so 0 and "1,000 B" in an English locale.
        int digitGroups = (int) (Math.log10(v) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(v / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    private static String getExtension(String filename) {
        return filename.substring(filename.lastIndexOf(".") + 1, filename.length());
    }
}
