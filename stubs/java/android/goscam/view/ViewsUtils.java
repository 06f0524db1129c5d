/** Stand-in for the SDK's view helpers: real screen size, RelativeLayout rule removal, dp to px. */
package android.goscam.view;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public final class ViewsUtils {

    private ViewsUtils() {
    }

    /** The full screen size in px (x = width, y = height), system bars included. */
    public static Point getRealSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(dm);
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static void removeRule(RelativeLayout.LayoutParams params, int verb) {
        params.removeRule(verb);
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
