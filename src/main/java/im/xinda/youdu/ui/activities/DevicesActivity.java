/*
 * Lists the account's devices in a pull-to-refresh list and lets the user send a wipe command to
 * devices other than the current one. Loading starts in loadDataAndBindListeners and again on each
 * pull. The model callback posts to the main executor, which builds the adapter on the first
 * result, swaps in the new list and shows or hides an empty overlay. A row's wipe button calls the
 * model; on success it sets the entry's type to 1 and redraws, so that row then shows a flag
 * instead of the button.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.ContactEntry;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.ui.adapter.BaseViewHolder;
import im.xinda.youdu.ui.widget.DividerItemDecoration;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.TimeFormatter;

import java.util.List;

public class DevicesActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private DeviceAdapter deviceAdapter;
    private DividerItemDecoration dividerDecoration;
    /**
     * Overlay placed over the whole content view. It is visible only while the adapter reports
     * zero items after a load.
     */
    private View emptyView;
    private TextView emptyTipView;

    @Override
    public int getContentViewId() {
        return R.layout.devices;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void initSetting(ToolbarConfig setting) {
        setting.title = getString(R.string.devices_list);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.logo_blue);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);

        // Inflated with a null root, so its layout params come from the addContentView call below.
        emptyView = LayoutInflater.from(this).inflate(R.layout.emptyview_nocontent,null);
        emptyTipView = (TextView) emptyView.findViewById(R.id.listview_empty_tip);
        emptyTipView.setText(getString(R.string.device_list_empty_please_pull_to_refresh));
        addContentView(emptyView,new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // Hidden at start, so the empty hint does not flash while the first request is still
        // running.
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void loadDataAndBindListeners() {
        // Built here but attached to the list only when the first device result creates the
        // adapter.
        dividerDecoration = new DividerItemDecoration(this,1,
                drawableOf(R.drawable.listview_divider));
        dividerDecoration.setDividerHeight(1);

        AppRuntime.instance.getModelManager().getVibrationModel().setLoading(true);
        initTag();
    }

    /**
     * Requests the device list for both the first load and every pull. The result may arrive on
     * another thread, so all view work is posted to the main executor.
     */
    private void initTag() {
        AppRuntime.instance.getModelManager().getVibrationModel().loadDevices(new Callback[]{
            (devices) -> TaskExecutors.getMainExecutor().post(new Task() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                    // The adapter, layout manager and divider are set up only on the first result.
                    // Later results reuse them, so the divider is never added a second time.
                    if(deviceAdapter == null) {
                        deviceAdapter = new DeviceAdapter();
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setLayoutManager(new LinearLayoutManager(DevicesActivity.this));
                        recyclerView.addItemDecoration(dividerDecoration,0);
                        recyclerView.setAdapter(deviceAdapter);
                    }
                    // The callback value is untyped and is cast to a list of ContactEntry.
                    // setDevices stores this same reference.
                    deviceAdapter.setDevices((List<ContactEntry>) devices);
                    deviceAdapter.notifyDataSetChanged();
                    // Shows the empty overlay when the new list has no items and hides it
                    // otherwise.
                    initToolbarViews();
                }
            })
        });
    }

    private void initToolbarViews() {
        // A null list counts as zero items, so a load that delivers null also shows the overlay.
        if(deviceAdapter.getItemCount() == 0){
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        // Each pull issues a fresh request. The delayed task below only hides the spinner after
        // 1000 * 10 = 10000 ms; it does not cancel the request.
        initTag();
        // stop the refresh indicator after 10 seconds even if no result arrives
        TaskExecutors.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        },1000 * 10);
    }

    /**
     * Raw-typed adapter over the device entries, with every row using device_item. The list is
     * replaced as a whole by setDevices and then notifyDataSetChanged.
     */
    private class DeviceAdapter extends RecyclerView.Adapter{

        private List<ContactEntry> devices;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createItemHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindItemHolder((BaseViewHolder)viewHolder, i);
        }

        public BaseViewHolder createItemHolder(ViewGroup viewGroup, int i){
            return new DeviceViewHolder(R.layout.device_item,viewGroup,i);
        }

        public void bindItemHolder(final BaseViewHolder baseViewHolder, final int i){
            // i comes from RecyclerView and stays below getItemCount, which is the list size.
            baseViewHolder.bind(devices.get(i),i);
        }

        @Override
        public int getItemCount() {
            if(devices == null){
                return 0;
            }

            return devices.size();
        }

        public void setDevices(List<ContactEntry> devices) {
            this.devices = devices;
        }

    }

    /**
     * bind wires the wipe button and chooses between the button and a text flag from the entry's
     * type and isSelf.
     */
    private class DeviceViewHolder extends BaseViewHolder<ContactEntry>{
        private TextView deviceNameView;
        private TextView loginTimeView;
        private TextView wipeButton;
        private TextView flagView;

        public DeviceViewHolder(int layoutId, ViewGroup root,int messageType) {
            super(layoutId, root,messageType);

            deviceNameView = (TextView)itemView.findViewById(R.id.tvDeviceName);
            loginTimeView = (TextView)itemView.findViewById(R.id.tvLoginTime);
            wipeButton = (TextView)itemView.findViewById(R.id.btnWipe);
            flagView = (TextView)itemView.findViewById(R.id.tvFlag);
        }

        @Override
        public void bind(ContactEntry t, int index) {
            super.bind(t, index);
            // The listener is set again on every bind, so a recycled holder always acts on the
            // entry it currently shows.
            wipeButton.setOnClickListener(v -> {
                LogUtils.info("wipe device" + t.getDisplayName());
                // wipeDevice is keyed by the entry's getUserId(), and result.second is the success
                // flag. The entry is changed inside the callback, while the redraw or hint is
                // posted to the main executor.
                AppRuntime.instance.getModelManager().getVibrationModel().wipeDevice(t.getUserId(),result -> {
                    // Only a sent wipe command marks the row; a refused one is told.
                    if (result.second)
                        t.setType(1);
                    TaskExecutors.getMainExecutor().post(new Task() {
                        @Override
                        public void run() {
                            if (result.second)
                                deviceAdapter.notifyDataSetChanged();
                            else
                                showHint(getString(R.string.failed), false);
                        }
                    });
                });
            });
            // The label text comes from the entry's getAvatar(). The second line joins the
            // formatted time and getDisplayName() with one space.
            deviceNameView.setText(t.getAvatar());

            String logInDate = TimeFormatter.format(t.getTime());
            String logInInfo = logInDate + " " + t.getDisplayName();
            loginTimeView.setText(logInInfo);

            // Each case sets both views' visibility, because a recycled holder may carry the
            // previous row's state. A type other than 0, 1 or 2 leaves the views as they were.
            switch(t.getType()){
                case 0:// normal
                    // The current device gets a flag and no wipe button, so this list offers no
                    // way to wipe it.
                    if(t.isSelf()){
                        wipeButton.setVisibility(View.GONE);
                        flagView.setVisibility(View.VISIBLE);
                        flagView.setText(getString(R.string.current_device));
                    } else{
                        wipeButton.setVisibility(View.VISIBLE);
                        flagView.setVisibility(View.GONE);
                    }
                    break;
                case 1:// sent wipecmd
                    flagView.setVisibility(View.VISIBLE);
                    flagView.setText(getString(R.string.wipe_command_sent));
                    wipeButton.setVisibility(View.GONE);
                    break;
                case 2:// wiped data
                    flagView.setVisibility(View.VISIBLE);
                    flagView.setText(getString(R.string.data_wiped));
                    wipeButton.setVisibility(View.GONE);
                    break;

            }

        }
    }

}
