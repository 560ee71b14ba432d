/* Stand-in for AMap's input-tips query (see com.amap.api.services.core.Places). */
package com.amap.api.services.help;

public class InputtipsQuery {
    private final String keyword;
    /**
     * Kept but never read; AMap's getCity() is missing here.
     */
    private final String city;
    private boolean cityLimit;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
        this.city = city;
    }

    public String getKeyword() {
        return keyword;
    }

    public boolean getCityLimit() {
        return cityLimit;
    }

    public void setCityLimit(boolean cityLimit) {
        this.cityLimit = cityLimit;
    }
}
