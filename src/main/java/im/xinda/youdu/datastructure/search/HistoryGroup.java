/*
 * Groups the message indexes a search found under one name. Its summary depends on how many
 * matches there are: one match is shown as highlighted text, while any other count becomes a
 * localized count string.
 */
package im.xinda.youdu.datastructure.search;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.datastructure.tables.MessageIndex;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.List;

public class HistoryGroup extends SearchResult {
	private String name;
	private List<MessageIndex> items;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A null list counts as 0, so a group whose items were never set is not single.
	 */
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	/**
	 * With exactly one item, the match is highlighted in its key at its range. Otherwise the count
	 * fills the resource string: three items pass "3", and zero or null items pass "0".
	 */
	public CharSequence getSummary() {
		if (isSingle()) {
			MessageIndex item = items.get(0);
			return AppUtils.highlightMatch(item.getKey(), item.getRange());
		} else {
			return ResourceUtils.getString(AppResources.StringRes.fs_amout_of_history, getCount() + "");
		}
	}

	public boolean isSingle() {
		return getCount() == 1;
	}

	public List<MessageIndex> getItems() {
		return items;
	}

	public void setItems(List<MessageIndex> items) {
		this.items = items;
	}
}
