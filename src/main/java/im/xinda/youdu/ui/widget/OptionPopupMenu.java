/*
 * Shows an options menu as a full-screen popup whose card holds a list of icon-and-title rows,
 * optionally topped by a header view. The constructor sizes the card to fit the widest title,
 * copies the given items into the adapter and wires up clicks. show drops the popup over the
 * anchor and animates the card in; hide animates it out before dismissing. Row clicks go straight
 * to the listener with the row's index in the item list, and a row click does not close the menu
 * by itself.
 */
package im.xinda.youdu.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.ListItem;
import im.xinda.youdu.ui.utils.ViewAnimator;
import im.xinda.youdu.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class OptionPopupMenu {

    public interface OnItemClickListener {
        /**
         * Receives the index into the item list; a header view is not counted.
         */
        void onItemClick(int position);
    }

    public ListView listView;
    public CardView cardView ;
    private OptionAdapter adapter;
    Context context;
    View contentView;
    private PopupWindow popupWindow;

    /**
     * Filled once in the constructor with addAll, so later additions or removals in the caller's
     * list are not seen.
     */
    private List<ListItem> items = new ArrayList<>();

    public OptionPopupMenu(Activity activity, View headerView, List<ListItem> listItems, OnItemClickListener listener) {
        context = activity;
        LayoutInflater inflater = LayoutInflater.from(activity);
        contentView = inflater.inflate(R.layout.poplist, null);
        listView = (ListView) contentView.findViewById(R.id.lvMenu);
        cardView = (CardView) contentView.findViewById(R.id.lv_card_view);

        //计算弹窗大小
        View view = inflater.inflate(R.layout.option_item, null) ;
        TextView tv = (TextView) view.findViewById(R.id.title) ;
        int itemWidth = AppUtils.getScreenWidth(activity)*9/21 ;
        // listItems must not be empty. The first item decides the extra width for every row: 20 dp
        // without an icon, 68 dp with one. Width starts at 9/21 of the screen (462 on a 1080-pixel
        // screen) and grows to the widest row, measured as title width times 1.1 plus the extra.
        // For example, a 500-pixel title with an icon at 3x density needs 550 + 204 = 754.
        int extWidth = AppUtils.dp2px(activity, listItems.get(0).iconRes == 0 ? 20 : 68)  ;
        for (ListItem item:listItems){
            int width = (int)(AppUtils.measureTextWidth(tv,item.title)*1.1f) + extWidth ;
            itemWidth = Math.max(itemWidth,width) ;
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardView.getLayoutParams() ;
        params.width = itemWidth;
        params.height =  ViewGroup.LayoutParams.WRAP_CONTENT;
        // Below API 19 the card also gets an explicit 33 dp top margin and 6 dp right margin.
        if (Build.VERSION.SDK_INT < 19) {
            params.setMargins(0, AppUtils.dp2px(activity, 33), AppUtils.dp2px(activity, 6), 0);
        }
        cardView.setLayoutParams(params);

        if (headerView != null){
            // The header takes ListView row 0, but clicks are attached to each row view, so
            // listener positions still index items.
            listView.addHeaderView(headerView);
        }
        items.addAll(listItems);
        adapter = new OptionAdapter();
        listView.setAdapter(adapter);
        adapter.setListener(listener);

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.anim.none_animation);
        popupWindow.update();
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Any dismissal of the window, such as the back key, also calls hide.
        popupWindow.setOnDismissListener(() -> hide());

        // Tapping the full-screen backdrop around the card closes the menu with the exit
        // animation.
        contentView.setOnClickListener(view1 -> hide());
    }

    public void hide() {
        // The window stays up for the 150 ms exit animation and is dismissed only when it ends.
        ViewAnimator.animateOut(cardView, 150L, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                popupWindow.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void show(View anchor) {
        // A negative 48 dp offset lifts the popup so it starts over the anchor rather than below
        // it.
        getPopupWindow().showAsDropDown(anchor, 0, -AppUtils.dp2px(context, 48));
        ViewAnimator.animateIn(cardView, 150L);
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }


    private class ViewHolder {
        ImageView icon;
        TextView title;
    }

    /**
     * getItem and getItemId return fixed placeholders; only the position passed to getView is
     * used.
     */
    private class OptionAdapter extends BaseAdapter {

        private OnItemClickListener listener;
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                convertView = View.inflate(context, R.layout.option_item, null);

                holder = new ViewHolder();

                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ListItem item = items.get(position);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
            // The margin is reset to 0 because views are reused, then set to 10 dp for rows
            // without an icon so their titles keep a small indent.
            params.leftMargin = 0;
            holder.title.setText(item.title);

            if (item.iconRes == 0) {
                holder.icon.setVisibility(View.GONE);
                params.leftMargin = AppUtils.dp2px(context, 10);
                holder.title.setLayoutParams(params);
            } else {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(item.iconRes);
            }

            // A fresh listener is attached on every bind, so a recycled view reports the position
            // it currently shows.
            convertView.setOnClickListener(view1 -> {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            });

            return convertView;
        }

        public void setListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }
}
