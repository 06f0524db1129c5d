/** Stand-in for the camera maker's string helpers. */
package android.goscam.utils;

import android.widget.EditText;

import java.nio.charset.StandardCharsets;

public final class StringUtils {

    private StringUtils() {
    }

    /** True if any argument is null or empty. */
    public static boolean hasEmptyArgs(String... args) {
        if (args == null) {
            return true;
        }
        for (String arg : args) {
            if (arg == null || arg.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** True if any field is missing or its text is shorter than minLen. */
    public static boolean checkIfEditTextUnderLength(int minLen, EditText... fields) {
        if (fields == null) {
            return true;
        }
        for (EditText field : fields) {
            if (field == null || field.getText() == null || field.getText().length() < minLen) {
                return true;
            }
        }
        return false;
    }

    /** The text of NUL-terminated (C string) bytes; "" for null. */
    public static String parseCString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        int len = 0;
        while (len < bytes.length && bytes[len] != 0) {
            len++;
        }
        return new String(bytes, 0, len, StandardCharsets.UTF_8);
    }
}
