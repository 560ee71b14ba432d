package im.xinda.youdu.ui.adapter.items;

import im.xinda.youdu.ui.adapter.base.Item;

/**
 * A file row: the name is the tag, sizeText the formatted size, Item.size the icon drawable.
 */
public class ListFileItem extends Item {
    private final String sizeText;

    public ListFileItem(String name, String sizeText) {
        super(name, true, true);
        this.sizeText = sizeText;
        setType(Type.File);
    }

    public String getSizeText() {
        return sizeText;
    }

    public static class Builder {
        private final ListFileItem item;

        public Builder(String name, String sizeText) {
            item = new ListFileItem(name, sizeText);
        }

        public Builder setSize(int size) {
            item.setSize(size);
            return this;
        }

        public ListFileItem build() {
            return item;
        }
    }
}
