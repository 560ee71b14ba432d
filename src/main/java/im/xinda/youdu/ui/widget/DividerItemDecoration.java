/*
 * Draws a divider drawable after each child of a linear RecyclerView and reserves matching space
 * for it, below each item in vertical lists or to its right in horizontal ones. getItemOffsets
 * adds the gap during layout, and onDraw paints the drawable into that gap. Both take their size
 * from the same helpers, which use a positive custom size and otherwise fall back to the
 * drawable's intrinsic size, so the painted divider and the reserved gap agree.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;
    /**
     * Only read, never assigned, so horizontal dividers use the drawable's intrinsic width.
     */
    private int customWidth;
    private int customHeight;

    private int orientation;

    /**
     * Custom divider will be used
     */
    public DividerItemDecoration(Context context, int orientation, Drawable divider) {
        this.divider =divider;
        // Orientation goes through setOrientation, so an invalid value throws during construction.
        setOrientation(orientation);
    }

    /**
     * Sets the orientation for this divider.
     *
     * @param orientation {@link LinearLayoutManager#HORIZONTAL} or {@link LinearLayoutManager#VERTICAL}
     */
    public void setOrientation(int orientation) {
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    /**
     * A value of 0 or below falls back to the intrinsic height.
     */
    public void setDividerHeight(int height){
        this.customHeight = height ;
    }

    /**
     * The two-argument overload is reached through RecyclerView's default onDraw and paints
     * beneath the item views.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Spans the list's padded width and places each divider just under a child, after its bottom
     * margin and current vertical translation, so it follows animating items. Example: child
     * bottom 200, bottom margin 4, translation 0 and height 1 give bounds from 204 to 205.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin + Math.round(ViewCompat.getTranslationY(child));
            final int bottom = top + getDividerHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Mirrors drawVertical: the divider spans the padded height and sits right of each child,
     * shifted by the right margin and horizontal translation.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin + Math.round(ViewCompat.getTranslationX(child));
            final int right = left + getDividerWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Every item, the last included, gets the gap, matching onDraw, which paints after
            // every visible child.
            outRect.set(0, 0, 0, getDividerHeight());
        } else {
            outRect.set(0, 0, getDividerWidth(), 0);
        }
    }

    private int getDividerWidth() {
        return customWidth > 0 ? customWidth : divider.getIntrinsicWidth();
    }

    private int getDividerHeight() {
        return customHeight > 0 ? customHeight : divider.getIntrinsicHeight();
    }
}
