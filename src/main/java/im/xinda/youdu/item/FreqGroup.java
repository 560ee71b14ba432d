/*
 * Holds one list entry's session id, name, type and pinyin through plain getters and setters. Only
 * the pinyin is normalised when it is set.
 */
package im.xinda.youdu.item;

/**
 * A session in the group and favourite lists, sorted by the pinyin of its title.
 */
public class FreqGroup {
    private String sessionId;
    private String name;
    private int type;
    private String pinyin = "";

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        // A null pinyin is stored as the empty string. Together with the field's empty default,
        // this means getPinyin never returns null, whether or not it was set.
        this.pinyin = pinyin == null ? "" : pinyin;
    }
}
