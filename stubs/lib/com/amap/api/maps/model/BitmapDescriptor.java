/* Stand-in for AMap's marker icon (see com.amap.api.maps.MapView): the drawable resource it comes from. */
package com.amap.api.maps.model;

public final class BitmapDescriptor {
    final int resource;

    BitmapDescriptor(int resource) {
        this.resource = resource;
    }
}
