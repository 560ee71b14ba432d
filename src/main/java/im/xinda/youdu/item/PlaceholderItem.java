/*
 * An empty marker type with no fields or behaviour of its own.
 */
package im.xinda.youdu.item;

public class PlaceholderItem {
}
