package im.xinda.youdu.item;

import java.io.Serializable;

/**
 * A server setting: whether the feature is on, its number (a size in MB for upload limits) and
 * the tip shown when it stops the user.
 */
public class CommonConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean enable;
    private int value;
    private String tip;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * The value, taken as megabytes, in bytes.
     */
    public long getValueByMB() {
        return value * 1024L * 1024L;
    }

    /**
     * For the settings of a profile field (mobile, phone, email): the value 1 hides the field
     * from colleagues.
     */
    public boolean isHide() {
        return value == 1;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
