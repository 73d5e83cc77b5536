/*
 * Lays out the adapter's items side by side in one row and scrolls them by a horizontal offset
 * that finger drags change. onLayout rebuilds every child from the adapter on each pass, measures
 * them to the content height, derives mMaxX from their total width and places them shifted left by
 * mOffsetX. Adapter changes reach it through mDataObserver, which requests a new layout. Touches
 * go to a GestureDetector: a drag moves the existing children through scrollByPx without a layout,
 * a tap reports an item click for the child under the finger, and a long press fires the view's
 * own long click.
 */
package cn.com.telnetor.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向列表：把adapter的各项从左到右排成一行，手指左右拖动滚动，点击回调OnItemClickListener，
 * 长按回调setOnLongClickListener设置的监听
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Kept within 0..mMaxX by scrollByPx and onLayout, and reset to 0 by setAdapter and
     * onInvalidated.
     */
    private int mOffsetX = 0;  // 已向左滚动的距离
    /**
     * Set only in onLayout, so a drag before the first layout cannot move anything.
     */
    private int mMaxX = 0;     // 可滚动的最大距离
    private GestureDetector mGesture;

    /**
     * onChanged keeps the offset so the row stays where it was (onLayout clamps it if the row got
     * shorter), while onInvalidated returns to the start.
     */
    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            mOffsetX = 0;
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Stops an enclosing view from intercepting the rest of this drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is the previous X minus the current X, so a finger moving left gives a
                // positive value and the content moves left.
                scrollByPx((int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Child index equals adapter position because onLayout adds one child per item in
                // order; only X is compared, and the children's left edges already include the
                // scroll shift.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // This goes to the listener set with setOnLongClickListener, so no item position
                // is reported.
                performLongClick();
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        mOffsetX = 0;
        // Drops the old adapter's children so onLayout does not pass them as convert views to the
        // new adapter.
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 高度为wrap_content时取第一项的高度
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // With an exact height the super measurement stands; otherwise the height comes from item
        // 0 measured unconstrained, e.g. a 40 px item with 4+4 padding gives 48, cut to 44 under
        // AT_MOST 44.
        if (mode != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
            View child = mAdapter.getView(0, null, this);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            if (mode == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The previous children are kept so child i can be handed back to the adapter as the
        // convert view for position i.
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        if (mAdapter == null) {
            return;
        }
        int height = bottom - top - getPaddingTop() - getPaddingBottom();
        int total = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
            LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            // Adding in layout does not request yet another layout.
            addViewInLayout(child, -1, lp, true);
            // Only a positive width is exact, so MATCH_PARENT and WRAP_CONTENT both measure at the
            // child's natural width.
            int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            total += child.getMeasuredWidth();
        }
        // Example: a total of 500 in a 320 px view with 10+10 padding leaves 300 visible, so mMaxX
        // is 200; a total of 250 gives 0.
        mMaxX = Math.max(0, total - (right - left - getPaddingLeft() - getPaddingRight()));
        // If the data shrank, e.g. an offset of 200 with a new mMaxX of 50, the offset drops to
        // 50.
        mOffsetX = Math.max(0, Math.min(mOffsetX, mMaxX));
        // Example: padding 10 with an offset of 50 starts the first child at -40.
        int x = getPaddingLeft() - mOffsetX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + height);
            x += child.getMeasuredWidth();
        }
    }

    private void scrollByPx(int dx) {
        // Example: an offset of 190, mMaxX 200 and dx 30 clamp to 200, so delta is 10 and every
        // child shifts 10 px left; at either end delta is 0 and nothing moves.
        int newOffset = Math.max(0, Math.min(mOffsetX + dx, mMaxX));
        int delta = newOffset - mOffsetX;
        if (delta != 0) {
            mOffsetX = newOffset;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).offsetLeftAndRight(-delta);
            }
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGesture.onTouchEvent(event);
        // Always consuming the event keeps the rest of the gesture coming to this view after the
        // DOWN.
        return true;
    }
}
