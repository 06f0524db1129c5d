/** Stand-in for the camera SDK's media file helpers: names and creates files under <external storage>/ulifeplus/<subdir>. */
package android.goscam.utils;

import android.content.Context;
import android.goscam.media.VoutFrame;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AndroidUtils {

    /** uid + "_" + yyyyMMddHHmmss. */
    public static String randomFileName(String p2pUid) {
        return p2pUid + "_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /** Creates (if missing) <dir>/<name>.<ext>. */
    public static File touch(String subdir, String name, String ext) {
        File dir = new File(Environment.getExternalStorageDirectory(), "ulifeplus/" + subdir);
        dir.mkdirs();
        File file = new File(dir, name + "." + ext);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /** touch with "_" + a millisecond timestamp (yyyyMMddHHmmssSSS) after the name. */
    public static File touchWithTs(String subdir, String name, String ext) {
        return touch(subdir, name + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()), ext);
    }

    /** Writes the frame's picture to file as a JPEG. */
    public static void storeVideoFrame(Context context, VoutFrame frame, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            frame.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }
}
