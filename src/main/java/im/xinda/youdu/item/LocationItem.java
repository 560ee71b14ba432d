/*
 * Pairs a map position with the title and address shown for it. The position, title and address
 * can all be replaced after construction, and isLocated reflects whatever position is current.
 */
package im.xinda.youdu.item;

import com.amap.api.maps.model.LatLng;

/**
 * A place that can be sent as a location message. Without coordinates it is not located.
 */
public class LocationItem {
    private LatLng latLng;
    private String title;
    private String address;

    public LocationItem(LatLng latLng, String title, String address) {
        this.latLng = latLng;
        this.title = title;
        this.address = address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    /**
     * Only a null LatLng counts as not located, so a point at 0,0 still counts as located.
     */
    public boolean isLocated() {
        return latLng != null;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
