package im.xinda.youdu.item;

/**
 * A receiver of an SMS sent through the server: a colleague (type 0, with gid) or a typed number
 * (type 1).
 */
public class SmsRecipient {
    private String name;
    private String mobile;
    private long gid;
    private int type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
