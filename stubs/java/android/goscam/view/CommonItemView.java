/** Stand-in for the SDK's settings row: a title (android:text) and a description beside it, empty until set. */
package android.goscam.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CommonItemView extends LinearLayout {

    private final TextView mTitle;
    private final TextView mDescription;

    public CommonItemView(Context context) {
        this(context, null);
    }

    public CommonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = ViewsUtils.dp2px(context, 16);
        setPadding(pad, 0, pad, 0);
        setMinimumHeight(ViewsUtils.dp2px(context, 48));

        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence title = a.getText(0);
        a.recycle();

        mTitle = new TextView(context);
        mTitle.setText(title);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mDescription = new TextView(context);
        mDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(mDescription, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDescription(String description) {
        mDescription.setText(description);
    }

    public void setDescriptionShow() {
        mDescription.setVisibility(View.VISIBLE);
    }
}
