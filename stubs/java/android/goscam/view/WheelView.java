/** Stand-in for the SDK's PTZ joystick: dragging the handle reports 12 left, 13 right, 14 up, 15 down, and 16 on release. */
package android.goscam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class WheelView extends View {

    public interface HandleCallback {
        void onHandleMoved(int direction);
    }

    public static final int HANDLE_SCAN_LEFT = 12;
    public static final int HANDLE_SCAN_RIGHT = 13;
    public static final int HANDLE_SCAN_UP = 14;
    public static final int HANDLE_SCAN_DOWN = 15;
    public static final int HANDLE_SCAN_STOP = 16;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mEdge;
    private float mHandleX;
    private float mHandleY;
    private int mDirection;
    private boolean mPaused;
    private HandleCallback mCallback;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEdge = ViewsUtils.dp2px(context, 160);
    }

    /** edgePx is the side of the square the wheel is drawn in. */
    public void resetEdge(Context context, int edgePx) {
        mEdge = edgePx;
        requestLayout();
        invalidate();
    }

    public int getEdge() {
        return mEdge;
    }

    public void setHandleCallbackListener(HandleCallback callback) {
        mCallback = callback;
    }

    public void resume() {
        mPaused = false;
    }

    /** Releases a held direction (16) and ignores touches until resume(). */
    public void pause() {
        mPaused = true;
        release();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(mEdge, widthMeasureSpec), resolveSize(mEdge, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        int alpha = isEnabled() ? 255 : 90;
        mPaint.setColor(0xFFCCCCCC);
        mPaint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, baseRadius(), mPaint);
        mPaint.setColor(0xFF555555);
        mPaint.setAlpha(alpha);
        canvas.drawCircle(cx + mHandleX, cy + mHandleY, handleRadius(), mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // a direction held when the wheel got disabled still gets its stop
            release();
            return true;
        }
        if (!isEnabled() || mPaused) {
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            moveHandle(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f);
        }
        return true;
    }

    private void moveHandle(float dx, float dy) {
        float max = baseRadius() - handleRadius();
        float dist = (float) Math.hypot(dx, dy);
        if (dist > max && dist > 0) {
            dx = dx * max / dist;
            dy = dy * max / dist;
        }
        mHandleX = dx;
        mHandleY = dy;
        invalidate();
        // near the centre the last direction is kept
        if (dist < mEdge / 8f) {
            return;
        }
        int direction;
        if (Math.abs(dx) >= Math.abs(dy)) {
            direction = dx < 0 ? HANDLE_SCAN_LEFT : HANDLE_SCAN_RIGHT;
        } else {
            direction = dy < 0 ? HANDLE_SCAN_UP : HANDLE_SCAN_DOWN;
        }
        if (direction != mDirection) {
            mDirection = direction;
            report(direction);
        }
    }

    private void release() {
        mHandleX = 0;
        mHandleY = 0;
        invalidate();
        if (mDirection != 0) {
            mDirection = 0;
            report(HANDLE_SCAN_STOP);
        }
    }

    private void report(int direction) {
        if (mCallback != null) {
            mCallback.onHandleMoved(direction);
        }
    }

    private float baseRadius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    private float handleRadius() {
        return baseRadius() / 3f;
    }
}
