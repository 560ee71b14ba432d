/*
 * Stand-in for AMap's map controller (see MapView): keeps the camera and the markers; a camera move lands at once
 * and is reported on the main thread; a screenshot is the view drawn into a bitmap.
 */
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        void onMapScreenShot(Bitmap bitmap, int status);
    }

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    OnMapTouchListener touchListener;
    private OnCameraChangeListener cameraListener;
    /** Where the map opens before any move. */
    private CameraPosition camera = new CameraPosition(new LatLng(39.909187, 116.397451), 10, 0, 0);

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * durationMs is ignored: the camera jumps on the next main-loop turn, where the real map
     * animates over that time. The callback's onCancel is never called.
     */
    public void animateCamera(CameraUpdate update, long durationMs, final CancelableCallback callback) {
        final CameraPosition to = update.applyTo(camera);
        main.post(() -> {
            camera = to;
            view.invalidate();
            if (cameraListener != null) {
                // Reports one change and then the finish, while the real map reports changes as
                // the camera moves.
                cameraListener.onCameraChange(to);
                cameraListener.onCameraChangeFinish(to);
            }
            if (callback != null) callback.onFinish();
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    public void getMapScreenShot(final OnMapScreenShotListener listener) {
        main.post(() -> {
            Bitmap shot = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(shot));
            listener.onMapScreenShot(shot);
            listener.onMapScreenShot(shot, 1);
        });
    }
}
