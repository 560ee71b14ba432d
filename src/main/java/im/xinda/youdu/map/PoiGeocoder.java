/*
 * Runs one asynchronous reverse geocode per call through the map library's GeocodeSearch and turns
 * the nearby points of interest into LocationItems. reverseGeocode builds a new search object,
 * registers a listener that converts the answer, and then sends the query. The callback fires from
 * that listener, except when building the search object throws; then the callback is called at
 * once with the exception's error code.
 */
package im.xinda.youdu.map;

import android.content.Context;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import im.xinda.youdu.item.LocationItem;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.utils.Callback;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

/**
 * Looks up the places around a point. The callback gets the map service's result code and the
 * places (null when the lookup failed).
 */
public class PoiGeocoder {
    /**
     * Search radius around the point, passed to each RegeocodeQuery.
     */
    private static final float RADIUS_METERS = 200f;
    private final Context context;

    public PoiGeocoder(Context context) {
        this.context = context;
    }

    public void reverseGeocode(LatLonPoint point, final Callback<Pair<Integer, List<LocationItem>>> callback) {
        GeocodeSearch search;
        try {
            search = new GeocodeSearch(context);
        } catch (AMapException e) {
            LogUtils.logThrowable(e);
            callback.onResult(new Pair<Integer, List<LocationItem>>(e.getErrorCode(), null));
            return;
        }
        search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int code) {
                // Any non-success code, or an answer without an address, reaches the callback as
                // (code, null), so a null list always means failure.
                if (code != AMapException.CODE_AMAP_SUCCESS || result == null || result.getRegeocodeAddress() == null) {
                    callback.onResult(new Pair<Integer, List<LocationItem>>(code, null));
                    return;
                }
                List<LocationItem> items = new ArrayList<>();
                List<PoiItem> pois = result.getRegeocodeAddress().getPois();
                if (pois != null) {
                    for (PoiItem poi : pois) {
                        LatLonPoint p = poi.getLatLonPoint();
                        // A place without coordinates keeps a null position rather than being
                        // dropped.
                        items.add(new LocationItem(p == null ? null : new LatLng(p.getLatitude(), p.getLongitude()),
                                poi.getTitle(), poi.getSnippet()));
                    }
                }
                // Success with no places gives an empty list, not null.
                callback.onResult(new Pair<Integer, List<LocationItem>>(code, items));
            }

            // Only reverse lookups are sent, so forward results are ignored.
            @Override
            public void onGeocodeSearched(GeocodeResult result, int code) {
            }
        });
        search.getFromLocationAsyn(new RegeocodeQuery(point, RADIUS_METERS, GeocodeSearch.AMAP));
    }
}
