package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mifors.akano.R;

/**
 * Slider with two thumbs for choosing a range of whole numbers between min and max. Thumb 0 is the
 * lower end and thumb 1 the upper end; the thumbs cannot pass each other.
 */
public class MultiSlider extends View {

    private int min = 0;
    private int max = 100;
    private Thumb[] thumbs = new Thumb[]{new Thumb(), new Thumb()};
    private Thumb draggedThumb;
    private OnThumbValueChangeListener onThumbValueChangeListener;

    private Paint paintTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintRange = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintThumb = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float thumbRadius;
    private float trackHeight;
    private int minHeight;

    public MultiSlider(Context context) {
        super(context);
        init(context);
    }

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MultiSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        thumbRadius = dp(10);
        trackHeight = dp(2);
        minHeight = (int) dp(40);

        thumbs[0].value = min;
        thumbs[1].value = max;

        int colorAccent = ContextCompat.getColor(context, R.color.colorPrimary);
        paintTrack.setColor(Color.LTGRAY);
        paintTrack.setStrokeWidth(trackHeight);
        paintRange.setColor(colorAccent);
        paintRange.setStrokeWidth(trackHeight * 2);
        paintThumb.setColor(colorAccent);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * A thumb sitting on the old minimum moves with it; the others are only kept inside the range.
     */
    public void setMin(int min) {
        int oldMin = this.min;
        this.min = min;
        if (max < min) {
            max = min;
        }
        for (Thumb thumb : thumbs) {
            if (thumb.value == oldMin) {
                thumb.value = min;
            }
            thumb.value = clamp(thumb.value, this.min, max);
        }
        invalidate();
    }

    public void setMax(int max) {
        setMax(max, false);
    }

    /**
     * A thumb sitting on the old maximum moves with it, unless it is a lower thumb that also sits on
     * the minimum (after setMin raised the maximum to it); the others are only kept inside the range.
     * With moveLastThumb the upper thumb is put on the new maximum in any case.
     */
    public void setMax(int max, boolean moveLastThumb) {
        int oldMax = this.max;
        this.max = max;
        if (min > max) {
            min = max;
        }
        for (Thumb thumb : thumbs) {
            if (thumb.value == oldMax && (thumb == thumbs[thumbs.length - 1] || oldMax != min)) {
                thumb.value = max;
            }
            thumb.value = clamp(thumb.value, min, this.max);
        }
        if (moveLastThumb) {
            thumbs[thumbs.length - 1].value = this.max;
        }
        invalidate();
    }

    /**
     * Sets a thumb's value, kept inside the range and on its side of the other thumb. With notify
     * the listener is told the resulting value even when it did not change, so a caller that
     * typed a wrong value gets the corrected one back.
     */
    public void setThumbValue(int thumbIndex, int value, boolean notify) {
        Thumb thumb = thumbs[thumbIndex];
        thumb.value = limitForThumb(thumbIndex, value);
        invalidate();
        if (notify && onThumbValueChangeListener != null) {
            onThumbValueChangeListener.onValueChanged(this, thumb, thumbIndex, thumb.value);
        }
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener onThumbValueChangeListener) {
        this.onThumbValueChangeListener = onThumbValueChangeListener;
    }

    private int limitForThumb(int thumbIndex, int value) {
        int low = thumbIndex == 0 ? min : thumbs[thumbIndex - 1].value;
        int high = thumbIndex == thumbs.length - 1 ? max : thumbs[thumbIndex + 1].value;
        return clamp(value, low, high);
    }

    private static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }

    private float getTrackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float getTrackRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float valueToX(int value) {
        if (max == min) {
            return getTrackLeft();
        }
        return getTrackLeft() + (getTrackRight() - getTrackLeft()) * (value - min) / (float) (max - min);
    }

    private int xToValue(float x) {
        float width = getTrackRight() - getTrackLeft();
        if (width <= 0) {
            return min;
        }
        float part = (x - getTrackLeft()) / width;
        return clamp(Math.round(min + part * (max - min)), min, max);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        int desiredHeight = Math.max(minHeight, (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(getTrackLeft(), centerY, getTrackRight(), centerY, paintTrack);

        float startX = valueToX(thumbs[0].value);
        float endX = valueToX(thumbs[thumbs.length - 1].value);
        canvas.drawLine(startX, centerY, endX, centerY, paintRange);

        for (Thumb thumb : thumbs) {
            float radius = thumb == draggedThumb ? thumbRadius * 1.2f : thumbRadius;
            canvas.drawCircle(valueToX(thumb.value), centerY, radius, paintThumb);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedThumb = findNearestThumb(event.getX());
                // The slider sits in a scroll view, which must not take the drag away.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveDraggedThumb(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveDraggedThumb(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moveDraggedThumb(event.getX());
                draggedThumb = null;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * When both thumbs sit on one spot, the side of the touch decides: to the right takes the
     * upper thumb, otherwise the lower one.
     */
    private Thumb findNearestThumb(float x) {
        Thumb nearest = thumbs[0];
        float nearestDistance = Float.MAX_VALUE;
        for (Thumb thumb : thumbs) {
            float thumbX = valueToX(thumb.value);
            float distance = Math.abs(x - thumbX);
            if (distance < nearestDistance || (distance == nearestDistance && x > thumbX)) {
                nearest = thumb;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private void moveDraggedThumb(float x) {
        if (draggedThumb == null) {
            return;
        }
        int index = indexOf(draggedThumb);
        int value = limitForThumb(index, xToValue(x));
        if (value != draggedThumb.value) {
            draggedThumb.value = value;
            if (onThumbValueChangeListener != null) {
                onThumbValueChangeListener.onValueChanged(this, draggedThumb, index, value);
            }
        }
        invalidate();
    }

    private int indexOf(Thumb thumb) {
        for (int i = 0; i < thumbs.length; i++) {
            if (thumbs[i] == thumb) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One handle of the slider.
     */
    public static class Thumb {
        private int value;

        public int getValue() {
            return value;
        }
    }

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }
}
