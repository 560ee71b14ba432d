/*
 * Builds a full-screen drop-down popup that holds a vertical recycler list for the caller's
 * adapter, with one-pixel dividers and an optional watermark. The constructor does all the wiring.
 * show anchors the popup below a view, and any dismissal is reported to the listener passed in.
 */
package im.xinda.youdu.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.ui.adapter.ItemListAdapter2;
import im.xinda.youdu.utils.UiStyleHelper;
import im.xinda.youdu.utils.ResourceUtils;

public class DeptPopupWindow {

    int screenWidth;

    private PopupWindow popupWindow;

    Context context;
    public YDRecyclerView recyclerView ;

    public DeptPopupWindow(Activity context, ItemListAdapter2 adapter, PopupWindow.OnDismissListener dismissListener) {
        screenWidth = context.getWindowManager().getDefaultDisplay().getWidth();

        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.poplist_dept, null);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView = (YDRecyclerView) contentView.findViewById(R.id.other_equal_recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        // The watermark is the profile summary only when the cached model has watermarking
        // enabled; null shows none.
        recyclerView.setWaterMark(AppRuntime.instance.getModelManager().getCacheModel().isWaterMarkEnabled() ? UiStyleHelper.INSTANCE.getProfileSummary() : null,-1);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(context, LinearLayoutManager.VERTICAL, ResourceUtils.getDrawable(R.color.spilt_line));
        // Overrides the drawable's own height, so each divider is one pixel tall.
        dividerItemDecoration.setDividerHeight(1);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(adapter);
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable and outside-touchable with a background drawable set, so a tap outside or the
        // back key closes the popup and fires the dismiss listener.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.setOnDismissListener(dismissListener);
    }

    public void show(View anchor) {
        popupWindow.showAsDropDown(anchor);
    }

    public void dismiss(){
        popupWindow.dismiss();
    }
}
