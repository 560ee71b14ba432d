/*
 * Describes one page of a group listing by group id, name, start offset and count. It converts to
 * and from a fastjson JSONObject using the keys gid, name, count and start.
 */
package im.xinda.youdu.item;

import com.alibaba.fastjson.JSONObject;

public class GroupPage {
    private String name;
    private int start;
    private int count;
    private long gid;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("gid", gid);
        json.put("name", name);
        json.put("count", count);
        json.put("start", start);
        return json;
    }

    /**
     * Any exception while reading makes this return null instead of throwing; a null json argument
     * is one such case.
     */
    public static GroupPage fromJson(JSONObject json) {
        try {
            GroupPage pager = new GroupPage();
            pager.start = json.getIntValue("start");
            pager.count = json.getIntValue("count");
            pager.gid = json.getLongValue("gid");
            pager.name = json.getString("name");
            return pager;
        } catch (Exception e) {
            return null;
        }
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStart() {
        return this.start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getGid() {
        return this.gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }
}
