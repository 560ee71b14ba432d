/*
 * Lists enterprise accounts, one row each with an enterprise title and a display name, and reports
 * the index of a tapped row to an OnItemSelectedListener.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.jgapi.EntAccount;
import im.xinda.youdu.ui.activities.LoginActivity;

import java.util.ArrayList;

public class EnterpriseAdapter extends BaseAdapter {

    class EnterpriseViewHolder {
        TextView title;
        TextView name;
        LinearLayout container;
    }

    private Context context;
    private ArrayList<EntAccount> accounts;
    private OnItemSelectedListener listener;

    public EnterpriseAdapter(Context context, ArrayList<EntAccount> accounts) {
        this.context = context;
        this.accounts = accounts;
    }

    public void setAccounts(ArrayList<EntAccount> accounts) {
        this.accounts = accounts;
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null account list shows as empty.
        return accounts == null ? 0 : accounts.size();
    }

    @Override
    public Object getItem(int i) {
        return accounts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view;
        EnterpriseViewHolder holder;
        if (convertView == null) {
            view  = View.inflate(context, R.layout.enterprise_selector_item,null);
            holder = new EnterpriseViewHolder();
            holder.title = view.findViewById(R.id.enterprise_title);
            holder.name = view.findViewById(R.id.enterprise_name);
            holder.container = view.findViewById(R.id.enterprise_ll);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (EnterpriseViewHolder) view.getTag();
        }
        // The click handler is replaced on every bind, so a recycled row reports the index it
        // shows now. listener is read at click time, so it may be set after binding. The index is
        // sent as a string, e.g. "3" for the fourth row.
        holder.container.setOnClickListener(view1 -> {
            if (listener != null) {
                listener.onItemSelected("" + i);
            }
        });
        holder.title.setText(accounts.get(i).getEntName());
        // The second line is computed by LoginActivity.getEntName from the whole account.
        holder.name.setText(LoginActivity.getEntName(accounts.get(i)));
        return view;
    }
}
