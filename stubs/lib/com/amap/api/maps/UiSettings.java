/* Stand-in for AMap's map UI settings (see MapView): the plain map keeps them and draws no controls. */
package com.amap.api.maps;

public class UiSettings {
    private int logoPosition;
    private boolean scaleControls, zoomControls = true, rotateGestures = true, tiltGestures = true, myLocationButton;

    public int getLogoPosition() {
        return logoPosition;
    }

    public void setLogoPosition(int position) {
        logoPosition = position;
    }

    public boolean isScaleControlsEnabled() {
        return scaleControls;
    }

    public void setScaleControlsEnabled(boolean on) {
        scaleControls = on;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public void setZoomControlsEnabled(boolean on) {
        zoomControls = on;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGestures;
    }

    public void setRotateGesturesEnabled(boolean on) {
        rotateGestures = on;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGestures;
    }

    public void setTiltGesturesEnabled(boolean on) {
        tiltGestures = on;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }

    public void setMyLocationButtonEnabled(boolean on) {
        myLocationButton = on;
    }

    /**
     * Does nothing here; the real setting makes pinch zoom scale around the map centre.
     */
    public void setGestureScaleByMapCenter(boolean on) {
    }

    /**
     * Ignored here; the real call moves the logo up from the bottom.
     */
    public void setLogoBottomMargin(int margin) {
    }
}
