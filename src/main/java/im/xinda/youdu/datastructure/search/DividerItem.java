package im.xinda.youdu.datastructure.search;

/**
 * A separator row between result sections.
 */
public class DividerItem extends SearchResult {
}
