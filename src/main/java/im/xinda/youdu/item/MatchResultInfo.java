package im.xinda.youdu.item;

/**
 * Where a search key matched: the field, its text, the matched span and the key. hasMatch is true
 * when the match shows within the result's name.
 */
public class MatchResultInfo {
    public enum Type {
        Name, Account, Mobile, Phone, Member, Time
    }

    private final Type type;
    private final String text;
    private final int start;
    private final int length;
    private final String keyword;
    private boolean hasMatch;
    private long time;

    public MatchResultInfo(Type type, String text, int start, int length, String keyword) {
        this.type = type;
        this.text = text;
        this.start = start;
        this.length = length;
        this.keyword = keyword;
    }

    public Type getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

    public String getKeyword() {
        return keyword;
    }

    public boolean getHasMatch() {
        return hasMatch;
    }

    public void setHasMatch(boolean hasMatch) {
        this.hasMatch = hasMatch;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
