/*
 * Holds one chat match from a search: a display name, the matched message index, and a count that
 * starts at 0 until a caller sets it.
 */
package im.xinda.youdu.datastructure.search;

import im.xinda.youdu.datastructure.tables.MessageIndex;

public class ChatItem extends SearchResult {
	private String name;
	private MessageIndex item;
	private int count = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public MessageIndex getItem() {
		return item;
	}

	public void setItem(MessageIndex item) {
		this.item = item;
	}

}
