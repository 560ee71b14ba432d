/*
 * Overlay shown while recording voice. It switches between a recording look with a volume meter
 * and a cancel look with a red background and a release-to-cancel hint. Callers feed volume
 * readings through setVolume and the cancel gesture through updateCancelState. showTooShort sets
 * status to 1, and isValid reports whether status is still 0. Views exist only after the first
 * show, which is why several methods check hintText.
 */
package im.xinda.youdu.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.utils.ResourceUtils;

public class VoiceRecordDialog extends TranslucentDialog {
    /**
     * cancelEnabled is only stored and returned here.
     */
    private boolean cancelling, cancelEnabled=false;
    private TextView hintText;
    private ImageView volumeIcon;
    private ImageView recordIcon;
    private LinearLayout background;
    private int level;

    //取状态：0为正常录音，1为录音太短
    private int status;
    private Context context;

    private int[] levelIcons = new int[]{
            R.drawable.a12300_064_01, R.drawable.a12300_064_02,
            R.drawable.a12300_064_03, R.drawable.a12300_064_04,
            R.drawable.a12300_064_05, R.drawable.a12300_064_06,
            R.drawable.a12300_064_07, R.drawable.a12300_064_08,
            R.drawable.a12300_064_09, R.drawable.a12300_064_10,
            R.drawable.a12300_064_11, R.drawable.a12300_064_12,
            R.drawable.a12300_064_13,
    };

    public VoiceRecordDialog(Context context) {
        super(context);
        this.context=context;
        // The back key cannot close the overlay.
        setCancelable(false);
    }

    public boolean isCancelEnabled() {
        return cancelEnabled;
    }

    public void setCancelEnabled(boolean enabled) {
        cancelEnabled = enabled;
    }

    public void updateCancelState(boolean cancel) {
        // Any cancel-state update resets a too-short status back to valid.
        status = 0;
        if (hintText == null)
            return;
        // Views change only on a transition, so repeated calls with the same value do not redraw.
        if (cancel && !cancelling) {
            hintText.setText(ResourceUtils.getString(R.string.release_and_cancel));
            volumeIcon.setVisibility(View.INVISIBLE);
            recordIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.a12300_063));
            background.setBackground(ResourceUtils.getDrawable(R.drawable.shape_red_round_70));
        } else if (!cancel && cancelling) {
            hintText.setText(ResourceUtils.getString(R.string.slide_up_to_cancel));
            // Returning to recording resets the meter to levelIcons[0] until the next setVolume.
            volumeIcon.setImageDrawable(ResourceUtils.getDrawable(levelIcons[0]));
            recordIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.a12300_062));
            volumeIcon.setVisibility(View.VISIBLE);
            background.setBackground(ResourceUtils.getDrawable(R.drawable.shape_black_round));
        }
        cancelling = cancel;
    }

    public boolean isValid(){
        return status == 0;
    }

    public void setVolume(int volume) {
        if (volume < 0)
            return;
        // The division is in double. Examples: 70 gives 30/2.5 = 12; 45 gives 2; 41 gives 0.4,
        // rounded to 0 and raised to 1; 100 gives 24, capped at 12. The level stays within 1 to 12
        // of the 13 icons.
        int levelValue = (int) Math.rint((volume - 40)/2.5);
        status = 0;
        level = Math.max(1,levelValue);
        level = Math.min(12,level);
        // The meter is hidden in the cancel look, so its icon is left alone.
        if (!cancelling)
            updateLevelIcon();
    }

    public void updateLevelIcon() {
        volumeIcon.setImageDrawable(ResourceUtils.getDrawable(levelIcons[level]));
    }

    public void showTooShort() {
        status = 1;
        // Marking it as cancelling keeps setVolume from replacing the warning icon, and a later
        // updateCancelState(false) restores the recording look.
        cancelling = true;
        if (hintText != null){
            hintText.setText(ResourceUtils.getString(R.string.speech_too_short));
            volumeIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.record_warn_icon));
        }
        else{
            // With no views built there is nothing to show, so the dialog is closed if it is
            // showing.
            if(isShowing())
                dismiss();
        }
    }

    @Override
    protected View createContentView() {
        // Starting as cancelling makes the first updateCancelState(false) apply the recording
        // hint, icons and black background.
        cancelling = true;
        background = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_voice_layout2, null);
        hintText = (TextView) background.findViewById(R.id.dialog_voice_textview);
        volumeIcon = (ImageView) background.findViewById(R.id.ivVolumn);
        recordIcon = (ImageView) background.findViewById(R.id.dialog_voice_imageview);
        level = 0;
        return background;
    }
}
