/*
 * Holds one SMS's id, address, body, date and read flag in mutable fields. Its toJson copies all
 * five into a fastjson object keyed by the field names.
 */
package im.xinda.youdu.item;

import com.alibaba.fastjson.JSONObject;

/**
 * One SMS of the device's message store, as handed to web pages.
 */
public class SmsInfo {
    private int id;
    private String address;
    private String body;
    private long date;
    private boolean read;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean getRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("address", address);
        json.put("body", body);
        json.put("date", date);
        // The read flag goes in as a JSON boolean and the date as the raw long, with no formatting
        // applied here.
        json.put("read", read);
        return json;
    }
}
