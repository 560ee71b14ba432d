package im.xinda.youdu.item;

/**
 * A voice message's file and its length in seconds.
 */
public class UIAudioInfo extends UIFileInfo {
    private int duration;

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
