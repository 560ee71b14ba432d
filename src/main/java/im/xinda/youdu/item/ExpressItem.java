package im.xinda.youdu.item;

/**
 * One emoji of the picker: its position, its text code and its picture.
 */
public class ExpressItem {
    public final int index;
    public final String code;
    public final int resId;

    public ExpressItem(int index, String code, int resId) {
        this.index = index;
        this.code = code;
        this.resId = resId;
    }
}
