/*
 * Makes sure the organisation data used for searching is downloaded, showing progress and the
 * result. downloadIndex checks OrgModel.isLoaded on the global executor and applies the answer on
 * the main executor through updateResultView. When the data isn't loaded, the button starts
 * syncOrgTree through retryListener. Progress and completion arrive as the kDownloadSearchIndex
 * and kSynOrgAndSwitch notifications. Once the data is loaded, the finish button runs
 * downloadIndex(true), which sets RESULT_OK or RESULT_CANCELED from a fresh check and closes the
 * activity.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.dialog.ButtonClickListener;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.widget.BarChart;
import im.xinda.youdu.ui.widget.ColorGradButton;

import java.util.ArrayList;
import java.util.List;

public class SearchIndexDownloadActivity extends BaseActivity {

    public static final int requestCodeDownloadIndex = 0x1002;

    private RelativeLayout progressLayout;
    private BarChart progressChart;
    private ColorGradButton finishButton;
    private TextView hintTextView;
    /**
     * Created lazily on first use and reused by both the failure prompt and the success prompt.
     * Each use replaces its text and click listener.
     */
    private TextDialog downloadDialog;

    View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Swaps the button for the progress bar before the sync starts. The outcome arrives
            // through onSyncOrgSwitchFinished.
            finishButton.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            AppRuntime.INSTANCE.getModelManager().getOrgModel().syncOrgTree();
        }
    };

    View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks the loaded state again and closes with a result, rather than relying on the
            // state currently shown.
            downloadIndex(true);
        }
    };

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void initSetting(ToolbarConfig config) {
        config.title = getString(R.string.search_index_download);
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        progressLayout = (RelativeLayout) findViewById(R.id.progressRl);
        progressChart = (BarChart) findViewById(R.id.progressChart);
        //set colors
        List<Pair<Integer, Long>> list = new ArrayList<Pair<Integer, Long>>();
        list.add(new Pair<Integer, Long>(Color.rgb(81, 153, 226), 1L));
        list.add(new Pair<Integer, Long>(Color.rgb(255, 255, 255), 0L));


        progressChart.setData(list);

        hintTextView = (TextView) findViewById(R.id.tvHint);

        finishButton = (ColorGradButton) findViewById(R.id.finishBtn);
        finishButton = (ColorGradButton) findViewById(R.id.finishBtn);
        finishButton.setEnabled(true);

    }

    @Override
    public int getContentViewId() {
        return R.layout.search_index_download;
    }


    @NotificationHandler(name = "kSynOrgAndSwitch")
    private void onSyncOrgSwitchFinished(boolean ok) {
        // On success the finished view is shown at once. downloadIndex(false) then confirms it
        // from OrgModel and shows the finished dialog if the data is loaded.
        if (ok) {

            updateResultView(true);
            downloadIndex(false);
        } else {
            // On failure, both the button and a dialog offer a retry, and both use retryListener.
            progressLayout.setVisibility(View.GONE);

            hintTextView.setText(getString(R.string.search_index_data_download_failed_please_try_again));

            finishButton.setText(getString(R.string.download_again));
            finishButton.setVisibility(View.VISIBLE);
            finishButton.setOnClickListener(retryListener);

            if (downloadDialog == null) {
                // The dialog is built on whatever activity YouduApp reports as current.
                downloadDialog = new TextDialog(YouduApp.currentActivity());
            }

            downloadDialog.setText(getString(R.string.search_index_data_download_failed_please_try_again))
                    .setTitle(getString(R.string.tips))
                    .setPositiveText(getString(R.string.download_again))
                    .setNegativeText(getString(R.string.cancel));

            downloadDialog.setClickListener(new ButtonClickListener() {
                @Override
                public void onClick(String txt) {
                    // Buttons are told apart by their label text. Any other button, such as
                    // cancel, leads to no action here.
                    if (txt.equals(getString(R.string.download_again))) {
                        retryListener.onClick(finishButton);
                    }
                }
            });

            downloadDialog.show();
        }
    }

    @Override
    public void initSecondaryIfOvermuch() {
        // The state is checked as the activity starts, so an index that is already loaded shows as
        // finished at once.
        downloadIndex(false);

    }

    @Override
    public void loadDataAndBindListeners() {

    }

    @NotificationHandler(name = "kDownloadSearchIndex")
    void onDownloadProgress(double total, double progress) {
        // Converts the pair to a whole percentage. For example, total 200 and progress 50 give 25,
        // and the cast drops any fraction.
        progressChart.setPercent((int) (progress * 100 / total));
    }

    private void updateResultView(boolean result) {
        // The progress bar is hidden in both outcomes. result chooses between the finish path and
        // the download path, each with its own listener.
        progressLayout.setVisibility(View.GONE);

        if (result) {
            hintTextView.setText(getString(R.string.index_database_download_finish));

            finishButton.setText(getString(R.string.finish));
            finishButton.setVisibility(View.VISIBLE);
            finishButton.setOnClickListener(finishListener);
        } else {

            hintTextView.setText(getString(R.string.index_database_might_be_large_a_wifi_environment_is_recommended));
            finishButton.setText(getString(R.string.download));
            finishButton.setVisibility(View.VISIBLE);
            finishButton.setOnClickListener(retryListener);
        }
    }

    // Checks the index state in the background, then updates the UI on the main thread
    private void downloadIndex(final boolean finishAfter) {
        TaskExecutors.getGlobalExecutor().post(new Task() {

            @Override
            public void run() {
                // isLoaded runs off the main thread, and only the boolean is carried into the UI
                // task.
                final boolean downloaded = AppRuntime.INSTANCE.getModelManager().getOrgModel().isLoaded();

                TaskExecutors.getMainExecutor().post(new Task() {

                    @Override
                    public void run() {
                        updateResultView(downloaded);

                        // finishAfter true closes with the checked result. False only refreshes
                        // the view and, when the data is loaded, shows the finished dialog.
                        if (finishAfter) {
                            if (downloaded) {
                                setResult(RESULT_OK);
                            } else {
                                setResult(RESULT_CANCELED);
                            }
                            finish();
                        } else {
                            if (downloaded) {

                                if (downloadDialog == null) {
                                    downloadDialog = new TextDialog(YouduApp.currentActivity());
                                }
                                downloadDialog.setText(getString(R.string.index_database_download_finish)).setPositiveText(getString(R.string.finish));

                                downloadDialog.setClickListener(new ButtonClickListener() {
                                    @Override
                                    public void onClick(String txt) {
                                        // Pressing finish records RESULT_OK, but the activity
                                        // itself stays open.
                                        if (txt.equals(getString(R.string.finish))) {
                                            if (downloaded) {
                                                setResult(RESULT_OK);
                                            } else {
                                                setResult(RESULT_CANCELED);
                                            }
                                        }
                                    }
                                });

                                downloadDialog.show();
                            }
                        }

                    }
                });

            }
        });
    }
}
