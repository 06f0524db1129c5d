package com.zaldefen.ulifeplus.utils;

import java.util.Locale;

public class Tools {

    /**
     * True when the current language is Chinese.
     */
    public static boolean isChinese() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }
}
