/** Stand-in for the camera maker's ANC configuration manager: only the locale check. */
package android.goscam.anc;

import java.util.Locale;

public final class AncConfigManager {

    private AncConfigManager() {
    }

    public static boolean isChinese(Locale locale) {
        return locale != null && "zh".equals(locale.getLanguage());
    }
}
