/*
 * Fills one page of an emoji grid: page p shows up to 23 entries from EmojiUtil.emojiItems
 * starting at index p*23, followed by one extra last cell that always shows a fixed drawable.
 * Cells reuse ExpressView instances from the grid, and each cell's drawable is loaded on first
 * display and then kept in drawables by position.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.ExpressItem;
import im.xinda.youdu.ui.widget.ExpressView;
import im.xinda.youdu.utils.EmojiUtil;
import im.xinda.youdu.utils.ResourceUtils;

/**
 * 表情Adapter
 */
public class ExpressAdapter extends BaseAdapter {

    private ExpressItem[] expressItems;

    private Context context;
    private Drawable[] drawables;
    private Drawable placeholder;

    private int page;
    private int offset;

    public ExpressAdapter(Context context, int page) {
        this.context = context;
        this.page = page;
        drawables = new Drawable[getCount()];
        placeholder = ResourceUtils.getDrawable(R.drawable.a12300_024);
        expressItems = EmojiUtil.emojiItems;
        // Offset of this page's first entry in the shared emoji array.
        offset = page * 23;
    }

    /**
     * For example, page 0 gives min(23, 105) + 1 = 24 cells, and page 4 (offset 92) gives min(23,
     * 13) + 1 = 14 cells.
     */
    @Override
    public int getCount() {
        // 每页23个表情, 共105个, 最后一格为删除键
        return Math.min(23, 105 - offset) + 1;
    }

    @Override
    public Object getItem(int position) {
        return expressItems[offset + position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExpressView expressView = null;
        if (convertView == null) {
            expressView = new ExpressView(context);
            expressView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

        } else {
            expressView = (ExpressView) convertView;
        }
        // The view is told its page and position rather than the item itself.
        expressView.setExpression(page, position);

        // The last cell never reads expressItems and always shows the placeholder drawable. Every
        // other cell caches its drawable on first bind, so later scrolls do not look it up again.
        if (position == getCount() - 1) {
            expressView.setImageDrawable(placeholder);
        } else {
            if (drawables[position] == null) {
                drawables[position] = ResourceUtils.getDrawable(expressItems[offset + position].resId);
            }
            expressView.setImageDrawable(drawables[position]);
        }

        return expressView;
    }
}
