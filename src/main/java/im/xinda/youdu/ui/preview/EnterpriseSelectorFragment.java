/*
 * Shows a list of enterprise accounts over the login screen and reports the choice to
 * LoginActivity. Accounts may be set before or after the view exists. Choosing an entry calls
 * LoginActivity.setEnterprise and closes with a true result, while the close button closes with
 * false; either way the anchor view fades out.
 */
package im.xinda.youdu.ui.preview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.jgapi.EntAccount;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.adapter.EnterpriseAdapter;
import im.xinda.youdu.ui.utils.ViewAnimator;

import java.util.ArrayList;

public class EnterpriseSelectorFragment extends Fragment {
    private ArrayList<EntAccount> enterprises;

    private ListView listView;
    private ImageButton closeButton;
    private EnterpriseAdapter adapter;

    private boolean selectorShowing;
    private View anchorView;

    /**
     * Before onCreateView the list is only stored, and the adapter is built from it later.
     * Afterwards the existing adapter is updated in place.
     */
    public void setEnterprises(ArrayList<EntAccount> enterprises) {
        this.enterprises = enterprises;
        if (listView != null) {
            adapter.setAccounts(enterprises);
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isShowing() {
        return selectorShowing;
    }

    /**
     * The anchor is made visible and faded in over 150 ms. It is kept so closeWithResult can fade
     * it out.
     */
    public void showAnchored(View anchorView) {
        this.anchorView = anchorView;
        anchorView.setVisibility(View.VISIBLE);
        selectorShowing = true;
        ViewAnimator.fadeIn(anchorView, 150L);
    }

    public void hide() {
        closeWithResult(false);
    }

    /**
     * The showing flag clears first and the anchor fades out only once. LoginActivity is told
     * whether an account was chosen, and other host activities are not notified.
     */
    public void closeWithResult(boolean hasSelection) {
        selectorShowing = false;

        if (anchorView != null) {
            ViewAnimator.fadeOut(anchorView, 150L);
            anchorView = null;
        }

        if (getActivity() instanceof LoginActivity) {
            ((LoginActivity) getActivity()).closeEnterpriseFragment(hasSelection);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedState) {
        View view = View.inflate(getActivity(), R.layout.fragment_enterprise_selector, null);

        // 拦截触摸事件，避免传递到下层视图
        view.setOnTouchListener((v, event) -> true);

        listView = (ListView) view.findViewById(R.id.fragment_enterprise_listview);
        closeButton = (ImageButton) view.findViewById(R.id.fragment_enterprise_close_button);

        closeButton.setOnClickListener(v -> hide());

        adapter = new EnterpriseAdapter(getActivity(), enterprises);
        // The adapter reports the chosen row as a string index into enterprises, which is parsed
        // back to an int.
        adapter.setListener(item -> {
            if (getActivity() instanceof LoginActivity) {
                ((LoginActivity) getActivity()).setEnterprise(enterprises.get(Integer.valueOf(item)));
            }

            closeWithResult(true);
        });

        listView.setAdapter(adapter);
        return view;
    }
}
