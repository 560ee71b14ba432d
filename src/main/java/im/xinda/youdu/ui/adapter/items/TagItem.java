package im.xinda.youdu.ui.adapter.items;

import im.xinda.youdu.ui.adapter.base.Item;

/**
 * A row that shows only its label.
 */
public class TagItem extends Item {
    public TagItem(String tag) {
        super(tag, true, true);
        setType(Type.Text);
    }
}
