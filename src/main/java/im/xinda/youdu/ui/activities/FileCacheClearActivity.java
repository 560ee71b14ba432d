/*
 * Runs a cache cleanup the first time the screen starts, animates its progress on a bar chart,
 * then shows how many files were removed and how the storage volume splits into the app's files,
 * other used space and free space. onStart calls initToolbarViews once, which starts a 17 ms
 * progress loop in scheduleProgressUpdate and a cleanup whose callbacks, posted to the main
 * thread, feed scanPercent and later the deleted count and size. When the shown percent reaches
 * 100 and the scan is flagged finished, showClearResult swaps in the result views and calls
 * loadStorageData(true), whose size callback fills the sector chart and calls showResults. The
 * clear button opens a file browser, and a successful return reloads the storage figures.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.utils.ViewAnimator;
import im.xinda.youdu.ui.widget.BarChart;
import im.xinda.youdu.ui.widget.ScanProgressView;
import im.xinda.youdu.ui.widget.SectorChart;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.LanguageUtil;
import im.xinda.youdu.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileCacheClearActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Passed as the last argument to openFileBrowser and compared with requestCode in
     * onActivityResult, so only a RESULT_OK result carrying this value reloads the storage
     * figures.
     */
    public static final int DEEP_AT = 5;
    private TextView youduSizeText;
    private TextView otherSizeText;
    private TextView otherUnitText;
    private TextView youduUnitText;
    private TextView appSizeText;
    private TextView leftSizeText;
    private TextView leftUnitText;
    /**
     * Usable bytes on the volume holding FileUtils.fileDir, refreshed by each loadStorageData
     * call.
     */
    private long freeSpace;
    /**
     * Set when the cleanup reports 100 or the finish notification arrives; from then on, callback
     * pairs are read as deleted count and size instead of progress.
     */
    private boolean scanFinished;
    private int scanPercent;
    /**
     * Trails scanPercent by at most 2 per tick, so the bar chart moves smoothly instead of
     * jumping.
     */
    private int displayedPercent;
    /**
     * Drives the progress loop; onDestroy clears all its pending callbacks so the loop stops with
     * the screen.
     */
    private Handler handler=new Handler();
    private ScanProgressView scanProgressView;
    private int deletedFileCount;
    private long deletedFileSize;
    private TextView percentText;
    private FrameLayout barChartContainer;
    private LinearLayout resultLayout;
    private TextView resultText;
    private BarChart barChart;
    private TextView clearButton;

    private TextView recommendText;
    private SectorChart sectorChart;
    /**
     * Bytes reported by calculateCacheSize; otherSize covers all used bytes including these, so
     * the other-used share is otherSize minus youduSize.
     */
    private long youduSize;
    private long otherSize;
    /**
     * resultsShown stops showResults from repeating, sizeReported stops it running before the size
     * callback, and scanStarted keeps onStart from restarting the cleanup.
     */
    private boolean resultsShown;
    private boolean sizeReported;
    private boolean scanStarted;
    private ListView listView;

    @Override
    public void initSetting(ToolbarConfig setting) {
        setting.title=getString(R.string.clear_storage);
        setting.navigationIcon= NavigationIcon.BACK;
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void findViewsId() {
        // All widgets live in one inflated header; the list is given a null adapter, so it only
        // holds and scrolls that header.
        listView = findViewById(R.id.chat_people_listview);
        LinearLayout headView = (LinearLayout) View.inflate(this, R.layout.file_cache_clear_headview, null);
        this.sectorChart = headView.findViewById(R.id.filePercentSectorChart);
        this.scanProgressView=headView.findViewById(R.id.filePercentPendding);
        clearButton = headView.findViewById(R.id.file_clear_button);
        this.barChart=headView.findViewById(R.id.fileClearBarChart);
        percentText = headView.findViewById(R.id.fileClearShowPercentTextview);
        this.barChartContainer=headView.findViewById(R.id.clear_bar_chart_fl);
        recommendText = headView.findViewById(R.id.file_clear_recommend_textview);
        resultLayout = headView.findViewById(R.id.clear_result_ll);
        resultText =headView.findViewById(R.id.file_clear_result_textview);
        youduSizeText = headView.findViewById(R.id.clear_youdu_textivew);
        appSizeText = headView.findViewById(R.id.file_clear_app_textview);
        youduUnitText =headView.findViewById(R.id.clear_youdu_unit_textivew);
        otherSizeText = headView.findViewById(R.id.clear_other_textview);
        otherUnitText = headView.findViewById(R.id.clear_other_unit_textview);
        leftSizeText = headView.findViewById(R.id.clear_left_textview);
        leftUnitText = headView.findViewById(R.id.clear_left_unit_textview);
        listView.addHeaderView(headView);
        listView.setAdapter(null);
    }

    @Override
    public void loadDataAndBindListeners() {
        this.initScanView();
        loadStorageData(false);
        // Starting bar data is a blue entry of 1 and a white entry of 0; progress is then drawn
        // through setPercent.
        List<Pair<Integer, Long>>barDatas=new ArrayList<>();
        barDatas.add(new Pair<Integer, Long>(Color.rgb(81,153,226),1L));
        barDatas.add(new Pair<Integer, Long>(Color.rgb(255,255,255),0L));
        barChart.setData(barDatas);
        clearButton.setOnClickListener(this);
        appSizeText.setText(LanguageUtil.getAppName());
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_chat_people;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    public void initScanView(){
        scanProgressView.setPadding(36);
        scanProgressView.setBackgroundColor(Color.WHITE);
        scanProgressView.setBorderColor(colorOf(R.color.white_ee));
        scanProgressView.setBorderWidth(ResourceUtils.dpToPx(5));
        scanProgressView.setRunAngle(45);
        scanProgressView.setRunColor(colorOf(R.color.white_gray));
        scanProgressView.setText(getString(R.string.clearing));
        scanProgressView.setTextColor(colorOf(R.color.chat_font));
        scanProgressView.setTextSize(ResourceUtils.spToPx(13));
        scanProgressView.startRunning();
    }

    @Override
    public void onStart(){
        super.onStart();
        // onStart runs again whenever the screen returns, for example from the file browser, so
        // this flag limits the cleanup to the first start.
        if(!scanStarted){
            scanStarted=true;
            initToolbarViews();
        }
    }

    private void initToolbarViews(){
        scanPercent=0;
        displayedPercent=0;
        scheduleProgressUpdate();
        // Each callback pair is read in one of two ways: while scanning, first is a percent; after
        // 100 has been seen, first is the deleted file count and second the deleted size.
        AppRuntime.instance.getModelManager().getFileDataModel().cleanupCache(pair -> {
            // Posting to the main executor keeps the field updates on the same thread as the
            // handler loop that reads them.
            TaskExecutors.getMainExecutor().post(new Task() {
                @Override
                public void run() {
                    int percent = pair.first;
                    long deletedFileLength = pair.second;
                    // For example, pairs (40, x) then (100, x) set scanPercent to 40 and 100 and
                    // mark the scan finished; a following (12, 3000000) stores 12 files and
                    // 3000000 bytes as the result.
                    if (!scanFinished)
                        scanPercent = percent;
                    else {
                        deletedFileCount = percent;
                        deletedFileSize = deletedFileLength;
                    }
                    if (percent == 100)
                        scanFinished = true;
                }
            });
        });
    }

    private void showResults(){
        if(resultsShown)return;
        // Until the length callback has reported, nothing is shown. A later call with animate
        // true shows the figures.
        if(!sizeReported)return;
        // Each formatted size is split at its space into a number and a unit shown in separate
        // views, such as "12.5 MB" into "12.5" and "MB"; the code depends on the text holding a
        // space.
        String youduSizeStr=FileUtils.formatFileSize(youduSize);
        String[] youduSizeArray=youduSizeStr.split(" ");
        String youduUnit=youduSizeArray[0];
        String youduUnitStr=youduSizeArray[1];
        youduSizeText.setText(youduUnit);
        youduUnitText.setText(youduUnitStr);
        // The other-used figure excludes the app's files, since otherSize counts all used space.
        String otherUnitStr=FileUtils.formatFileSize(otherSize-youduSize);
        String[] otherUnitArray=otherUnitStr.split(" ");
        String otherUnit=otherUnitArray[0];
        String otherUnitStr1=otherUnitArray[1];
        otherSizeText.setText(otherUnit);
        otherUnitText.setText(otherUnitStr1);
        String leftUnitStr=FileUtils.formatFileSize(freeSpace);
        String[]leftUnitArray=leftUnitStr.split(" ");
        String leftUnit=leftUnitArray[0];
        String leftUnitStr1=leftUnitArray[1];
        leftSizeText.setText(leftUnit);
        leftUnitText.setText(leftUnitStr1);
        sectorChart.animateChart();
        resultsShown=true;
    }

    private void loadStorageData(boolean animate){
        resultsShown=false;
        sizeReported=false;
        List<Pair<Integer,Long>>values=new ArrayList<>();
        File fileDir=new File(FileUtils.fileDir);
        // Used space is total minus usable space on the volume of the files directory, so it
        // includes the app's own files.
        otherSize=fileDir.getTotalSpace()-fileDir.getUsableSpace();
        freeSpace=fileDir.getUsableSpace();
        // The callback sets youduSize, and the sectors are filled once it has reported.
        AppRuntime.instance.getModelManager().getFileDataModel().calculateCacheSize(length -> {
            youduSize=length;
            sizeReported=true;
            // Three slices are added in order: app size, used space without the app, and free
            // space. For example, 30,500 MB used with 500 MB from the app and 20,000 MB free gives
            // 500, 30,000 and 20,000.
            values.add(new Pair<>(colorOf(R.color.clear_green), youduSize));
            values.add(new Pair<>(Color.rgb(137,197,225),otherSize-youduSize));
            values.add(new Pair<>(Color.rgb(219,233,247),freeSpace));
            sectorChart.setData(values);
            sectorChart.setMainColor(colorOf(R.color.clear_green));
            // The first load from loadDataAndBindListeners passes false, so the chart is filled
            // but the figures stay hidden until a later load passes true.
            if(animate)
                showResults();
        });
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.file_clear_button){
            // The request code passed here is what onActivityResult checks before reloading.
            ActivityNavigator.openFileBrowser(this, "", -1, true, 1, 3, DEEP_AT);
        }
    }

    @NotificationHandler(name= "NOTIFICATION_TOTAL_FILE_LENGTH_OF_ONE_MONTH_EARLIEAR")
    private void onOneMonthTotal(long totalLength){

    }

    /**
     * Progress notifications write scanPercent directly, which the progress loop then catches up
     * to.
     */
    @NotificationHandler(name="NOTIFICATION_DELETE_FILE__OF_ONE_MONTH_EARLIEAR_PROGRESS")
    private void onOneMonthPercent(int percent){
        this.scanPercent=percent;
    }

    /**
     * Marks the scan finished and stores the result figures, which showClearResult reads once the
     * bar reaches 100.
     */
    @NotificationHandler(name="NOTIFICATION_ONE_MONTH_EARLIEAR_FILE_DELETE_FINISHED")
    private void onOneMonthFinished(final long oneMonthFileSize,final int deletedFileCount){
        scanFinished=true;
        this.deletedFileCount=deletedFileCount;
        this.deletedFileSize=oneMonthFileSize;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return from the file browser reloads sizes with animate true, so the
        // figures refresh; resultsShown is reset first, allowing showResults to run again.
        if(requestCode==DEEP_AT&&resultCode== Activity.RESULT_OK){
            loadStorageData(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // Moves the bar chart toward the reported progress in small steps until the scan finishes
    private void scheduleProgressUpdate(){
        // Each 17 ms tick either advances the bar or, at 100, waits for scanFinished before
        // showing the results; it reschedules itself until that point.
        handler.postDelayed(() -> {
            if(displayedPercent==100){
                if(!scanFinished){
                    scheduleProgressUpdate();
                }else{
                    showClearResult();
                }
            }else{
                // For example, shown 94 with reported 97 becomes 96, then 97, then holds until the
                // reported percent rises.
                displayedPercent=Math.min(displayedPercent+2,scanPercent);
                barChart.setPercent(displayedPercent);
                scheduleProgressUpdate();
            }
        },17);
    }

    private void showClearResult(){
        resultLayout.setVisibility(View.VISIBLE);
        barChartContainer.setVisibility(View.GONE);
        percentText.setVisibility(View.GONE);
        clearButton.setVisibility(View.VISIBLE);
        // The deleted size has its space removed, so it reads as one token in the message.
        resultText.setText(getString(R.string.fs2_deleting_temple_files,""+deletedFileCount,
                FileUtils.formatFileSize(deletedFileSize).replace(" ","")));
        scanProgressView.stopRunning();
        // The size callback updates youduSize asynchronously; the percent below uses whatever
        // youduSize holds when this line runs.
        loadStorageData(true);
        // This is the app's share of used plus free space, rounded up so any nonzero size shows at
        // least 1. Used space already includes the app's files. For example, 500 MB out of
        // 30,500 + 20,000 MB gives 0.99, shown as 1.
        int percent=(int)Math.ceil(youduSize*100.0/(otherSize+freeSpace));

        // 10 percent is the boundary: 10 or less gets the no-clearing message, 11 or more the
        // clearing advice.
        if(percent<=10){
            recommendText.setText(getString(R.string.fs2_current_ocupation_no_clearing_advise,LanguageUtil.getAppName(),""+percent));
        }else{
                recommendText.setText(getString(R.string.fs2_current_ocupation_requires_a_clearing, LanguageUtil.getAppName(), "" + percent));
        }
        ViewAnimator.fadeIn(resultLayout,250);
        ViewAnimator.fadeIn(clearButton,250);
    }
}
