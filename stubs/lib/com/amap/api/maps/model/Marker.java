/*
 * Stand-in for AMap's marker (see com.amap.api.maps.MapView): a point on the plain map; pinned to a screen pixel
 * it stays there until it is given a position again.
 */
package com.amap.api.maps.model;

import android.view.View;

public final class Marker {
    private final View map;
    private LatLng position;

    public Marker(MarkerOptions options, View map) {
        this.map = map;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.invalidate();
    }

    public void setPositionByPixels(int x, int y) {
    }
}
