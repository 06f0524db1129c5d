/** Stand-in for the SDK's sliding list view: a plain ListView. */
package android.goscam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SilderListView extends ListView {

    public SilderListView(Context context) {
        super(context);
    }

    public SilderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
