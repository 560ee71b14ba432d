/*
 * Flattens a list of sections into one RecyclerView sequence where a separator row comes before
 * each section and one more follows the last. The separator at group index g holds the footer of
 * section g-1 and the header of section g above a spacer whose height comes from both sections'
 * spacing values. Subclasses supply the child rows through the three abstract methods, addressed
 * by (group, child) pairs that getChildPosition derives from flat positions, while view type 0 is
 * reserved for separators.
 */
package im.xinda.youdu.ui.adapter.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.List;

public abstract class SectionedRecyclerAdapter extends RecyclerView.Adapter implements GroupAdapter {

    public Context context;
    /**
     * Zero means no colour was chosen, so the spacer keeps the background from its layout.
     */
    public int backgroundColor = 0;
    public List<ItemList> sections;
    public SectionedRecyclerAdapter(Context ctx, List<ItemList> sections) {
        context = ctx;
        this.sections = sections;
    }
    @Override
    public int getItemViewType(int position) {
        // Subclass child view types must not be 0, or onCreateViewHolder would build a separator
        // holder for them.
        if (isGroupPosition(position)) {
            return 0;
        } else {
            Pair<Integer, Integer> p = getChildPosition(position);
            return getChildViewType(p.first, p.second);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new GroupViewHolder(LayoutInflater.from(context).inflate(R.layout.group_empty_view, parent, false));
        } else {
            return createChildViewHolder((RecyclerView) parent, viewType);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GroupViewHolder) {
            int groupIndex = getGroupIndex(position);
            GroupViewHolder vh = (GroupViewHolder) holder;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getSpacingHeight(groupIndex));
            vh.topEmptyView.setLayoutParams(layoutParams);
            // The holder may have shown another group before, so views from its previous bind are
            // removed first.
            vh.bottomContainer.removeAllViews();
            vh.topContainer.removeAllViews();
            if (backgroundColor != 0)
                vh.topEmptyView.setBackgroundColor(backgroundColor);
            // Group index 0 has no section before it, so it gets no footer.
            if (groupIndex > 0) {
                View v = getFooterView(groupIndex - 1);
                if (v == null) {
                    String footerText = sections.get(groupIndex - 1).getTips();
                    TextView footerTextView = createTextView();
                    v = footerTextView;
                    // Empty tips text hides the default label so it takes no height.
                    footerTextView.setVisibility(StringUtils.isEmpty(footerText) ? View.GONE : View.VISIBLE);
                    footerTextView.setText(footerText);
                } else {
                    // A helper view may still sit in an older holder; it is detached first because
                    // an Android View can have only one parent.
                    if (v.getParent() != null) {
                        ((ViewGroup) v.getParent()).removeView(v);
                    }
                }
                vh.bottomContainer.addView(v);
            }
            // The trailing separator, whose index equals sections.size(), has no header.
            if (groupIndex < sections.size()) {
                View v = getHeaderView(groupIndex);
                if (v == null) {
                    String headerText = sections.get(groupIndex).getTitle();
                    TextView headerTextView = createTextView();
                    v = headerTextView;
                    headerTextView.setVisibility(StringUtils.isEmpty(headerText) ? View.GONE : View.VISIBLE);
                    headerTextView.setText(headerText);
                } else {
                    if (v.getParent() != null) {
                        ((ViewGroup) v.getParent()).removeView(v);
                    }
                }
                vh.topContainer.addView(v);
            }
        } else {
            Pair<Integer, Integer> p = getChildPosition(position);
            bindChildViewHolder(holder, p.first, p.second);
        }
    }

    /**
     * Returns the section's custom header from its group helper, or null so the title text is used
     * instead; subclasses may override this and getFooterView.
     */
    public View getHeaderView(int groupIndex) {
        ItemGroupHelper helper = sections.get(groupIndex).getGroupHelper();
        if (helper != null) {
            return helper.getHeaderView();
        } else {
            return null;
        }
    }

    public View getFooterView(int groupIndex) {
        ItemGroupHelper helper = sections.get(groupIndex).getGroupHelper();
        if (helper != null) {
            return helper.getFooterView();
        } else {
            return null;
        }
    }

    @Override
    public final int getItemCount() {
        // Example: sections of 2 and 3 items give 2 + 1 separators plus 5 children, 8 rows in all.
        int ret = 0;
        ret += sections.size() + 1;
        for (ItemList sec : sections) {
            ret += sec.getItemCount();
        }
        return ret;
    }

    public abstract RecyclerView.ViewHolder createChildViewHolder(@NonNull RecyclerView parent, int viewType);

    public abstract int getChildViewType(int group, int child);

    public abstract void bindChildViewHolder(@NonNull RecyclerView.ViewHolder holder, int group, int child);

    /**
     * Sums the gap below the previous section and the space above the current one, each negative
     * value choosing a default: with all values negative, group 0 gets 16dp, a middle separator
     * 8dp + 8dp, and the trailing separator 16dp.
     */
    private int getSpacingHeight(int groupIndex) {
        int height = 0;
        if (groupIndex > 0) {
            int bottomSize = sections.get(groupIndex - 1).getGapSize();
            if (bottomSize < 0) {
                bottomSize = AppUtils.dp2px(context, groupIndex == sections.size() ? 16f : 8f);
            }
            height += bottomSize;
        }
        if (groupIndex < sections.size()) {
            int topSize = sections.get(groupIndex).getSpanCount();
            if (topSize < 0) {
                topSize = AppUtils.dp2px(context, groupIndex == 0 ? 16f : 8f);
            }
            height += topSize;
        }
        return height;
    }

    /**
     * True only for a separator with zero spacing and no custom footer or header view; title and
     * tips text are not checked, and child positions give false.
     */
    public boolean isEmptyGroupHeader(int position) {
        int groupIndex = getGroupIndex(position);
        if (groupIndex == -1) {
            return false;
        }
        int height = getSpacingHeight(groupIndex);
        if (height > 0) {
            return false;
        }
        if (groupIndex > 0) {
            View footer = getFooterView(groupIndex - 1);
            if (footer != null) {
                return false;
            }
        }
        if (groupIndex < sections.size()) {
            View header = getHeaderView(groupIndex);
            if (header != null) {
                return false;
            }
        }
        return true;
    }


    public boolean isGroupPosition(int position) {
        return getGroupIndex(position) != -1;
    }

    /**
     * Walks section by section, adding one for the separator and then the item count, until it
     * reaches the position. With sections of 2 and 3 items, position 3 gives 1, position 7 gives 2
     * (the trailing separator), and position 4 overshoots to 7 and returns -1 as a child row.
     */
    public int getGroupIndex(int position) {
        int groupIndex = 0;
        int count = 0;
        while (count < position && groupIndex < sections.size()) {
            count++;
            count += sections.get(groupIndex++).getItemCount();
        }
        if (count == position) {
            return groupIndex;
        }
        return -1;
    }
    /**
     * Only meaningful for positions that are not separators. With sections of 2 and 3 items,
     * position 5 starts at 4, which exceeds 2, so it drops by 3 to 1 in group 1, giving child 1 of
     * section 1.
     */
    private Pair<Integer, Integer> getChildPosition(int position) {
        int childPosition = position - 1;
        int groupIndex = 0;
        while (childPosition > sections.get(groupIndex).getItemCount()) {
            childPosition -= sections.get(groupIndex++).getItemCount() + 1;
        }
        return new Pair<>(groupIndex, childPosition);
    }

    private TextView createTextView() {
        // The default label is 14sp grey text with 15dp side padding, 5dp above and 3dp below,
        // each scaled from a one-dp unit.
        int unit = AppUtils.dp2px(context, 1);
        TextView footerTextView = new TextView(context);
        footerTextView.setTextSize(14f);
        footerTextView.setPadding(15 * unit, 5 * unit, 15 * unit, 3 * unit);
        footerTextView.setTextColor(ResourceUtils.getColor(R.color.text_gary));
        return footerTextView;
    }

    /**
     * topContainer receives the section header, bottomContainer the previous section's footer, and
     * topEmptyView is the spacer whose height is set on each bind.
     */
    private class GroupViewHolder extends RecyclerView.ViewHolder {
        FrameLayout topContainer;
        FrameLayout bottomContainer;
        View topEmptyView;
        private GroupViewHolder(View itemView) {
            super(itemView);
            topContainer = itemView.findViewById(R.id.group_top_fl);
            bottomContainer = itemView.findViewById(R.id.group_bottom_fl);
            topEmptyView = itemView.findViewById(R.id.group_top_empty_view);
        }
    }
}
