/** Stand-in for the SDK's edit text without special characters: keeps letters, digits, '_', '-', '.' and '@'. */
package android.goscam.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

public class NonSpecCharEditText extends EditText {

    private static final InputFilter FILTER = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = new StringBuilder(end - start);
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isAllowed(c)) {
                    kept.append(c);
                }
            }
            // null keeps the source unchanged
            return kept.length() == end - start ? null : kept.toString();
        }
    };

    public NonSpecCharEditText(Context context) {
        this(context, null);
    }

    public NonSpecCharEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        InputFilter[] old = getFilters();
        InputFilter[] filters = new InputFilter[old.length + 1];
        System.arraycopy(old, 0, filters, 0, old.length);
        filters[old.length] = FILTER;
        setFilters(filters);
    }

    static boolean isAllowed(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '@';
    }
}
