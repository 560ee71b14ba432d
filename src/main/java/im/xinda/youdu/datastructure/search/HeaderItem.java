/*
 * A plain holder for a section's title row: title stays null until setTitle, and the int icon
 * stays 0 until setIcon.
 */
package im.xinda.youdu.datastructure.search;

/**
 * The title row of a result section.
 */
public class HeaderItem extends SearchResult {
	private String title;
	private int icon;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}
}
