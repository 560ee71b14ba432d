package im.xinda.youdu.datastructure.search;

/**
 * The "more" row closing a cut section; resultType names the section to search further.
 */
public class FooterItem extends SearchResult {
	private String resultType;

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}
}
