package im.xinda.youdu.ui.adapter.base;

/**
 * An adapter whose flat positions include group (spacer) rows between sections.
 */
public interface GroupAdapter {
    boolean isGroupPosition(int position);

    boolean isEmptyGroupHeader(int position);
}
