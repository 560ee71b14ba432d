/*
 * Contract for adding, removing and querying selected ids, one at a time or as a set.
 */
package im.xinda.youdu.ui.adapter;

import java.util.HashSet;

public interface SelectionListener {
    boolean onSelected(String id);
    boolean onSelected(HashSet<String> ids);
    boolean onRemoved(String id);
    boolean contain(String id);
    void onMultiSelected();
}
