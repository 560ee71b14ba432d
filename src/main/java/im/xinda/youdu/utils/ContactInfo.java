package im.xinda.youdu.utils;

/**
 * A colleague as shown by name, with the gid to open or mention them.
 */
public class ContactInfo {
    public final long gid;
    public final String name;

    public ContactInfo(long gid, String name) {
        this.gid = gid;
        this.name = name;
    }
}
