/** Stand-in for the SDK's floating action button: a round image button ("+" unless the layout gives a src). */
package android.goscam.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(0xFF2196F3);
        setBackground(round);
        if (getDrawable() == null) {
            setImageResource(android.R.drawable.ic_input_add);
        }
        setElevation(ViewsUtils.dp2px(context, 6));
    }
}
