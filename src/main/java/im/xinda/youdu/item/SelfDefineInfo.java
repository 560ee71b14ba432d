package im.xinda.youdu.item;

import java.util.ArrayList;
import java.util.List;

/**
 * The links of a system tip: each one names a range of the tip's text and what it opens.
 */
public class SelfDefineInfo {
    private final List<Link> links = new ArrayList<>();

    public List<Link> getLinks() {
        return links;
    }

    public static class Link {
        public final int start;
        public final int end;
        public final String url;

        public Link(int start, int end, String url) {
            this.start = start;
            this.end = end;
            this.url = url;
        }
    }
}
