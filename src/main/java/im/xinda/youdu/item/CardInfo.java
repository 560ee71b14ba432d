package im.xinda.youdu.item;

import java.util.ArrayList;
import java.util.List;

/**
 * A help-desk card message: title, the mobile and QQ contacts with their labels, and rows that
 * each open a link.
 */
public class CardInfo {
    private String title;
    private String mobile;
    private String mobileTitle;
    private String qq;
    private String qqTitle;
    private List<String> items = new ArrayList<>();
    private List<String> links = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getMobileTitle() {
        return mobileTitle;
    }

    public void setMobileTitle(String mobileTitle) {
        this.mobileTitle = mobileTitle;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getQqTitle() {
        return qqTitle;
    }

    public void setQqTitle(String qqTitle) {
        this.qqTitle = qqTitle;
    }

    /**
     * Row texts; links holds the link of the row at the same index.
     */
    public List<String> getItems() {
        return items;
    }

    public List<String> getLinks() {
        return links;
    }
}
