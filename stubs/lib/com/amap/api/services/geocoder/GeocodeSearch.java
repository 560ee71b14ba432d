/*
 * Stand-in for AMap's reverse geocoder (see com.amap.api.services.core.Places): the places within the query's
 * radius of its point, nearest first, reported on the main thread.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.Places;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    public static final String GPS = "gps";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int code);

        void onGeocodeSearched(GeocodeResult result, int code);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) throws AMapException {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the coordinate type and reports code 1000 even with no match. The result holds
     * nearby places only, where the real search asks the server and fills the full address.
     */
    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final List<PoiItem> near = new ArrayList<>();
        for (PoiItem poi : Places.all()) {
            if (Places.distance(poi.getLatLonPoint(), query.getPoint()) <= query.getRadius()) near.add(poi);
        }
        near.sort(Comparator.comparingDouble(p -> Places.distance(p.getLatLonPoint(), query.getPoint())));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onRegeocodeSearched(new RegeocodeResult(query, new RegeocodeAddress(near)), AMapException.CODE_AMAP_SUCCESS);
        });
    }
}
