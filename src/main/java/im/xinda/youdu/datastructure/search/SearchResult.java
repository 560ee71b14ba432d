package im.xinda.youdu.datastructure.search;

import im.xinda.youdu.item.MatchResultInfo;

/**
 * One row of the search results. Results sort by where their match starts, then by the shorter
 * matched text; results without a match come last.
 */
public abstract class SearchResult implements Comparable<SearchResult> {
	private MatchResultInfo matchInfo;

	public MatchResultInfo getMatchInfo() {
		return matchInfo;
	}

	public void setMatchInfo(MatchResultInfo matchInfo) {
		this.matchInfo = matchInfo;
	}

	@Override
	public int compareTo(SearchResult other) {
		MatchResultInfo a = matchInfo;
		MatchResultInfo b = other.matchInfo;
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? 1 : -1);
		}
		if (a.getStart() != b.getStart()) {
			return a.getStart() < b.getStart() ? -1 : 1;
		}
		int lengthA = a.getText() == null ? 0 : a.getText().length();
		int lengthB = b.getText() == null ? 0 : b.getText().length();
		return Integer.compare(lengthA, lengthB);
	}
}
