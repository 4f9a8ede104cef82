// Stand-in for SwipeRevealLayout (com.chauthai, not served here): a small working replacement, not
// the real library. It holds two children, the secondary view first (behind) and the main view
// second; dragging the main view sideways, or open()/close(), reveals or hides the secondary one.
// The drag edge is right unless the layout sets app:dragEdge (left = 1, right = 2); the
// app:mode attribute is not read, the secondary view always stays under the main one. Open and
// close move the main view at once, without a slide animation.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SwipeRevealLayout extends ViewGroup {
    public static final int DRAG_EDGE_LEFT = 0x1;
    public static final int DRAG_EDGE_RIGHT = 0x1 << 1;

    private static final String NAMESPACE_APP = "http://schemas.android.com/apk/res-auto";
    private static final int MIN_FLING_VELOCITY = 300; // dp per second

    private final ViewDragHelper dragHelper;
    private final int minFlingVelocity;
    private int dragEdge = DRAG_EDGE_RIGHT;
    private boolean opened;
    private boolean lockDrag;
    private SwipeListener swipeListener;
    private StateListener stateListener;

    /**
     * onOpened and onClosed come after a drag ends and after open(true) or close(true) moved the
     * main view; open(false) and close(false) call nothing, as in the real library.
     */
    public interface SwipeListener {
        void onClosed(SwipeRevealLayout view);

        void onOpened(SwipeRevealLayout view);

        void onSlide(SwipeRevealLayout view, float slideOffset);
    }

    /**
     * Tells ViewBinderHelper every change of the open state, with or without animation.
     */
    interface StateListener {
        void onStateChanged(boolean opened);
    }

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            dragEdge = attrs.getAttributeIntValue(NAMESPACE_APP, "dragEdge", DRAG_EDGE_RIGHT);
        }
        minFlingVelocity = (int) (MIN_FLING_VELOCITY * context.getResources().getDisplayMetrics().density);
        dragHelper = ViewDragHelper.create(this, 1.0f, dragCallback);
    }

    public void setSwipeListener(SwipeListener listener) {
        this.swipeListener = listener;
    }

    void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public void setLockDrag(boolean lock) {
        this.lockDrag = lock;
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(boolean animation) {
        moveMainView(true, animation, false);
    }

    public void close(boolean animation) {
        moveMainView(false, animation, false);
    }

    private View getSecondaryView() {
        return getChildCount() >= 2 ? getChildAt(0) : null;
    }

    private View getMainView() {
        return getChildCount() >= 2 ? getChildAt(1) : null;
    }

    private int getSecondaryWidth() {
        View secondary = getSecondaryView();
        return secondary == null ? 0 : secondary.getMeasuredWidth();
    }

    private int getMainLeft(boolean open) {
        if (!open) {
            return getPaddingLeft();
        }
        return dragEdge == DRAG_EDGE_LEFT ? getPaddingLeft() + getSecondaryWidth() : getPaddingLeft() - getSecondaryWidth();
    }

    private float getSlideOffset() {
        View main = getMainView();
        int range = getSecondaryWidth();
        return main == null || range == 0 ? 0 : Math.abs(main.getLeft() - getPaddingLeft()) / (float) range;
    }

    private void moveMainView(boolean open, boolean notify, boolean afterDrag) {
        View main = getMainView();
        boolean moved = false;
        if (main != null) {
            int offset = getMainLeft(open) - main.getLeft();
            if (offset != 0) {
                main.offsetLeftAndRight(offset);
                moved = true;
                invalidate();
            }
        }
        boolean changed = opened != open;
        opened = open;
        if (changed && stateListener != null) {
            stateListener.onStateChanged(open);
        }
        if (notify && (moved || changed || afterDrag) && swipeListener != null) {
            if (open) {
                swipeListener.onOpened(this);
            } else {
                swipeListener.onClosed(this);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View main = getMainView();
        View secondary = getSecondaryView();
        if (main == null) {
            throw new IllegalStateException("SwipeRevealLayout needs two children: the secondary view, then the main view");
        }
        measureChild(main, widthMeasureSpec, heightMeasureSpec);
        int width = resolveSize(main.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(main.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        // The secondary view is as high as the main view when it asks for match_parent, and no
        // wider than the layout.
        LayoutParams lp = secondary.getLayoutParams();
        int innerWidth = Math.max(width - getPaddingLeft() - getPaddingRight(), 0);
        secondary.measure(
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.AT_MOST), 0, lp.width),
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(main.getMeasuredHeight(), MeasureSpec.EXACTLY), 0, lp.height));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View main = getMainView();
        View secondary = getSecondaryView();
        int top = getPaddingTop();
        int secondaryLeft = dragEdge == DRAG_EDGE_LEFT ? getPaddingLeft() : r - l - getPaddingRight() - secondary.getMeasuredWidth();
        secondary.layout(secondaryLeft, top, secondaryLeft + secondary.getMeasuredWidth(), top + secondary.getMeasuredHeight());
        // A layout pass during a drag keeps the main view where the finger has it.
        int mainLeft = dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING ? main.getLeft() : getMainLeft(opened);
        main.layout(mainLeft, top, mainLeft + main.getMeasuredWidth(), top + main.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return true;
    }

    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getMainView() && !lockDrag && getSecondaryWidth() > 0;
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getSecondaryWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int closed = getMainLeft(false);
            int open = getMainLeft(true);
            return Math.max(Math.min(closed, open), Math.min(left, Math.max(closed, open)));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            if (swipeListener != null) {
                swipeListener.onSlide(SwipeRevealLayout.this, getSlideOffset());
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            float towardsOpen = dragEdge == DRAG_EDGE_LEFT ? xvel : -xvel;
            boolean open;
            if (towardsOpen > minFlingVelocity) {
                open = true;
            } else if (towardsOpen < -minFlingVelocity) {
                open = false;
            } else {
                open = getSlideOffset() > 0.5f;
            }
            moveMainView(open, true, true);
        }
    };
}
