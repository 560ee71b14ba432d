/*
 * Lists enterprise server search results held in a fastjson array, one row per JSON object showing
 * its "name" field and its "buin" field after a localized prefix. Tapping a row passes that row's
 * object to the hosting search activity's onTouch.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.ui.activities.EnterpriseServerInfoSearchActivity;
import im.xinda.youdu.utils.ResourceUtils;

/**
 * 搜索内容Adapter
 */
public class EnterpriseServerInfoAdapter extends BaseAdapter {
    private JSONArray items;
    private Context context;

    public EnterpriseServerInfoAdapter(Context context, JSONArray items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null array shows as an empty list instead of failing here.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public JSONObject getItemObject(int position) {
        return items.getJSONObject(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: an existing view is reused and only its texts and click listener are
        // rebound.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.enterprise_server_info_item, null);
        }
        ((TextView) (convertView.findViewById(R.id.name))).setText(items.getJSONObject(position).getString("name"));
        ((TextView) (convertView.findViewById(R.id.buin))).setText(ResourceUtils.getString(R.string.buin_str) + items.getJSONObject(position).getString("buin"));
        // The listener is replaced on every bind so a recycled view reports its current position;
        // the context must be an EnterpriseServerInfoSearchActivity or the cast fails on click.
        convertView.setOnClickListener(v -> {
            ((EnterpriseServerInfoSearchActivity) context).onTouch(items.getJSONObject(position));
        });
        return convertView;
    }
}
