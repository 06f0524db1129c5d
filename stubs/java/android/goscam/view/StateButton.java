/** Stand-in for the SDK's state button: an image (alternate image while pressed), a label and a busy spinner. */
package android.goscam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class StateButton extends LinearLayout {

    public interface OnVideoViewMeasureCallback {
        void onVideoViewMeasureCallBack(int widthMeasureSpec, int heightMeasureSpec);
    }

    private final ImageView mImage;
    private final ProgressBar mProgress;
    private final TextView mLabel;
    private int mNormalRes;
    private int mAltRes;
    private int mShownRes;
    private boolean mNeedLoading = true;
    private OnVideoViewMeasureCallback mMeasureCallback;

    public StateButton(Context context) {
        this(context, null);
    }

    public StateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);

        FrameLayout box = new FrameLayout(context);
        mImage = new ImageView(context);
        box.addView(mImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mProgress = new ProgressBar(context);
        mProgress.setVisibility(View.GONE);
        box.addView(mProgress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mLabel = new TextView(context);
        mLabel.setGravity(Gravity.CENTER);
        addView(mLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setImageResource(int res) {
        setImageResource(res, 0);
    }

    /** normal is shown at rest, alt (when not 0) while pressed. */
    public void setImageResource(int normal, int alt) {
        mNormalRes = normal;
        mAltRes = alt;
        mShownRes = 0;
        updateImage();
    }

    public void setNeedLoading(boolean needLoading) {
        mNeedLoading = needLoading;
        if (!needLoading) {
            setLoading(false);
        }
    }

    public void setLoading(boolean loading) {
        boolean show = loading && mNeedLoading;
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        mImage.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    /** Square image of imagePx with padding px around it; labelMarginPx above the label (negative pulls it up). */
    public void resizePx(int imagePx, int padding, int labelMarginPx) {
        View box = (View) mImage.getParent();
        box.setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) mImage.getLayoutParams();
        imageParams.width = imagePx;
        imageParams.height = imagePx;
        mImage.setLayoutParams(imageParams);
        mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams labelParams = (LayoutParams) mLabel.getLayoutParams();
        labelParams.topMargin = labelMarginPx;
        mLabel.setLayoutParams(labelParams);
    }

    public void setText(String text) {
        mLabel.setText(text);
    }

    public void setOnVideoViewMeasureCallback(OnVideoViewMeasureCallback callback) {
        mMeasureCallback = callback;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // called from View's constructor, before the children exist
        if (mImage != null) {
            updateImage();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mMeasureCallback != null) {
            mMeasureCallback.onVideoViewMeasureCallBack(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void updateImage() {
        int res = (isPressed() && mAltRes != 0) ? mAltRes : mNormalRes;
        if (res != mShownRes) {
            mShownRes = res;
            mImage.setImageResource(res);
        }
    }
}
