/* Stand-in for AMap's camera update (see MapView): a new camera, or a new centre keeping the zoom. */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;

    CameraUpdate(CameraPosition position, LatLng target) {
        this.position = position;
        this.target = target;
    }

    CameraPosition applyTo(CameraPosition from) {
        return position != null ? position : new CameraPosition(target, from.zoom, from.tilt, from.bearing);
    }
}
