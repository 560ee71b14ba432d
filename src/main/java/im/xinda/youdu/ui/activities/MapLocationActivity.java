/*
 * Lets the user pick a location to send to a chat session. A high-accuracy fix from the AMap
 * location client fills currentLocation and adds a marker. Every camera move ends in
 * onCameraChangeFinish, which records the map centre in nowLatLng; when a touch or the
 * own-location button set recenterPending, it also reloads nearby points through PoiGeocoder into
 * the list. Choosing a list row pans the map to it. The toolbar send button captures the map,
 * saves the image to a temporary file, posts ON_SEND_LOCATION_NOTIFICATION with the session id,
 * selected row, zoom and file path, and closes the screen.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.map.PoiGeocoder;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.LocationItem;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.ui.adapter.PoiListAdapter;
import im.xinda.youdu.ui.decoration.LineDividerDecoration;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.YDProgressbar;
import im.xinda.youdu.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class MapLocationActivity extends BaseActivity implements View.OnClickListener, AMap.OnMapTouchListener {
    private AMap aMap;
    private YDProgressbar progressBar;
    private RecyclerView recyclerView;
    private ImageView locationImageView, centerImageView;
    private MapView mapView;
    private ColorGradButton sendButton;
    private PoiListAdapter addressAdapter;
    private LinearLayout failLayout;
    private String sessionId;
    private PoiGeocoder reverseGeocoder;

    public AMapLocationClientOption aMapLocationClientOption;
    /**
     * Map centre the activity works from: the camera target after each finished move, or the point
     * just passed to switchAddress. It is null until a saved location or the first fix arrives.
     */
    public LatLng nowLatLng;
    private Marker locationMarker;
    private Projection projection;
    // 声明mLocationClient对象
    public AMapLocationClient mLocationClient = null;

    /**
     * autoCenter decides whether a new fix pans the camera (true) or only moves the marker;
     * touches and list picks clear it, and onResume sets it. recenterPending asks the next
     * finished camera move to reload the point list.
     */
    private boolean autoCenter = true, recenterPending = false;
    private CameraCallback cameraCallback = new CameraCallback();
    /**
     * Own position from the last good fix; its LatLng stays null until then, and isLocated() gates
     * the point search.
     */
    private LocationItem currentLocation = new LocationItem(null, "", "");
    /**
     * Zoom used for every camera move; it is updated from each finished move and clamped to 13..17
     * by switchAddress.
     */
    private float zoomLevel = 15;
    /**
     * Set while a screenshot is pending, so that repeated taps on send produce one send.
     */
    private boolean sending = false;
    public static final String ON_SEND_LOCATION_NOTIFICATION = "ON_SEND_LOCATION_NOTIFICATION";

    @Override
    public int getContentViewId() {
        return R.layout.activity_map_location;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        // Returns true only when the intent carries no sessionId extra; the id is later posted
        // along with the sent location.
        sessionId = intent.getStringExtra("sessionId");
        return (sessionId == null);
    }

    @Override
    public void initSetting(ToolbarConfig config) {
        config.title = getString(R.string.location);
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        mapView = (MapView) findViewById(R.id.location_map_view);
        recyclerView = (RecyclerView) findViewById(R.id.location_map_recycler_view);
        locationImageView = (ImageView) findViewById(R.id.location_imageview);
        centerImageView = (ImageView) findViewById(R.id.location_center_imageview);
        progressBar = (YDProgressbar) findViewById(R.id.location_progressbar);
        failLayout = (LinearLayout) findViewById(R.id.location_fail_ll);

    }

    @Override
    public void loadDataAndBindListeners() {
        // Requests high-accuracy fixes with a 2000 ms network timeout and no cached fixes. Results
        // land in mLocationListener, which stops the client after its first good fix.
        mLocationClient = new AMapLocationClient(this);
        mLocationClient.setLocationListener(mLocationListener);
        //初始化定位参数
        aMapLocationClientOption = new AMapLocationClientOption();
        aMapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        aMapLocationClientOption.setHttpTimeOut(2000);
        aMapLocationClientOption.setLocationCacheEnable(false);
        mLocationClient.setLocationOption(aMapLocationClientOption);
        mLocationClient.startLocation();

        addressAdapter = new PoiListAdapter(this, new ArrayList<>());
        // The adapter reports the chosen row as a string, which is parsed here into the index
        // handed to switchTo.
        addressAdapter.setOnItemSelectedListener(item -> switchTo(Integer.parseInt(item)));
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new LineDividerDecoration());
        recyclerView.setAdapter(addressAdapter);

        locationImageView.setOnClickListener(this);
        centerImageView.setOnClickListener(this);

        reverseGeocoder = new PoiGeocoder(this);

    }

    @Override
    public void initSecondaryIfOvermuch() {


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mapView is used right after super.onCreate, so the views must already be bound by then;
        // the map view gets the saved state to restore itself.
        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        initUiSetting();
        // Before any fix arrives, the map opens at the last saved location if one exists.
        if (nowLatLng == null) {
            nowLatLng = AppRuntime.instance.getModelManager().getFileModel().getLocation();
        }
        if (nowLatLng != null) {
            location();
        }


    }

    public void initUiSetting() {
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_LEFT);
        uiSettings.setScaleControlsEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        //缩放手势中心为地图中间
        uiSettings.setGestureScaleByMapCenter(true);
        //logo位置
        uiSettings.setLogoBottomMargin(-50);


        aMap.setOnMapTouchListener(this);
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Every finished move, whether by gesture or animation, makes the new centre and
                // zoom current. The flag is cleared afterwards whether or not a reload ran.
                nowLatLng = cameraPosition.target;
                zoomLevel = cameraPosition.zoom;

                updateLocationButton();
                if (recenterPending) {
                    initTag();
                }
                recenterPending = false;
            }
        });

    }

    /**
     * Reloads the point list around nowLatLng. If the first listed point lies under 10 m from the
     * centre, the list is kept: a drag of 8 m changes nothing, while 12 m clears the list, shows
     * the spinner and queries again. Without a fix it stops after clearing and shows the failure
     * tip.
     */
    private void initTag() {
        if (addressAdapter.getItemCount() > 0) {
            if (AMapUtils.calculateLineDistance(nowLatLng, addressAdapter.getItem(0).getLatLng()) < 10) {
                return;
            }

        }

        addressAdapter.setItems((List) null);
        addressAdapter.setSelectedIndex(0);
        addressAdapter.notifyDataSetChanged();

        progressBar.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.GONE);
        updateSendButton();

        if (!currentLocation.isLocated()) {
            progressBar.setVisibility(View.GONE);
            updateSendButton();
            initToolbarViews();
            return;
        }

        final LatLonPoint point = new LatLonPoint(nowLatLng.latitude, nowLatLng.longitude);
        // A reply is dropped when it has results and the centre has since moved more than 5 m from
        // the queried point, so a slow reply cannot overwrite the list for a newer position. A
        // null result list is still applied and leads to the empty-list tip.
        reverseGeocoder.reverseGeocode(point, pair -> {
            if (pair.getSecond() != null && AMapUtils.calculateLineDistance(nowLatLng, new LatLng(point.getLatitude(), point.getLongitude())) > 5) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            addressAdapter.setItems(pair.getSecond());
            addressAdapter.setSelectedIndex(0);

            updateSendButton();
            initToolbarViews();
        });

    }

    /**
     * Picks the failure message: one for no fix yet, another for a fix with no nearby points. It
     * hides the layout when the list has entries.
     */
    private void initToolbarViews() {
        if (!currentLocation.isLocated()) {
            failLayout.setVisibility(View.VISIBLE);
            ((TextView) failLayout.findViewById(R.id.location_fail_textview)).setText(
                    getString(R.string.location_search_fail_tip1));
        } else if (addressAdapter.getItemCount() == 0) {
            failLayout.setVisibility(View.VISIBLE);
            ((TextView) failLayout.findViewById(R.id.location_fail_textview)).setText(
                    getString(R.string.location_search_fail_tip));
        } else {
            failLayout.setVisibility(View.GONE);
        }
    }

    public void location() {
        animateCameraAndAddMarkerIfNeeded();
    }

    /**
     * True when either point is missing or the map centre is within 5 m of the own fix; this picks
     * the icon of the own-location button.
     */
    public boolean isMyLocation() {
        return nowLatLng == null || currentLocation.getLatLng() == null || AMapUtils.calculateLineDistance(nowLatLng, currentLocation.getLatLng()) < 5;
    }

    /**
     * Holds only for an index inside the list. With an empty list every selection fails, including
     * the 0 set by initTag.
     */
    public boolean canSend() {
        return addressAdapter.getSelectedIndex() >= 0
                && addressAdapter.getSelectedIndex() < addressAdapter.getItemCount();
    }

    public void updateLocationButton() {
        locationImageView.setImageResource(
                isMyLocation() ? R.drawable.a12300_053_002 : R.drawable.a12300_053_001);
    }

    public void updateSendButton() {
        sendButton.setEnabled(canSend());
    }

    /**
     * Position -1 means the own fix, and recenterPending makes the finished move reload points
     * there. A list row keeps the current list and is only marked selected before the pan.
     */
    public void switchTo(int position) {
        if (position != -1) {
            addressAdapter.setSelectedIndex(position);
            switchAddress(addressAdapter.getItem(position).getLatLng());
        } else {
            recenterPending = true;
            switchAddress(currentLocation.getLatLng());
        }
    }

    /**
     * Clamps zoom into 13..17: for example, 15 stays, 19 becomes 17 and 10 becomes 13. Clearing
     * autoCenter stops later fixes from pulling the camera away.
     */
    public void switchAddress(LatLng latLng) {
        nowLatLng = latLng;
        zoomLevel = Math.max(13, zoomLevel);
        zoomLevel = Math.min(17, zoomLevel);
        autoCenter = false;
        animateCameraAndAddMarkerIfNeeded();
    }

    public void animateCameraAndAddMarkerIfNeeded() {
        // Animates to nowLatLng at zoomLevel with zero tilt and bearing; the move ends in
        // onCameraChangeFinish.
        aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(nowLatLng, zoomLevel, 0, 0)));
    }

    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Null callbacks are ignored. A fix counts only with error code 0 and a non-null
            // address; otherwise the failure tip is refreshed.
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0 && aMapLocation.getAddress() != null) {
                    // This local shadows the field, which is why the field is written through
                    // MapLocationActivity.this.
                    LatLng nowLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    currentLocation.setLatLng(nowLatLng);
                    Pair<String, String> locationInfo = AppUtils.getLocationAddress(aMapLocation);
                    currentLocation.setTitle(locationInfo.first);
                    currentLocation.setAddress(locationInfo.second);


                    if (LogUtils.isDebugBuild) {
                        LogUtils.debug("location success:" + currentLocation.getLatLng().toString() + "," + locationInfo.first + "," + locationInfo.second);
                    }

                    // The first fix adds the marker and centres the camera on it. Later fixes pan
                    // the camera only while autoCenter holds; otherwise they just move the marker.
                    if (locationMarker == null) {
                        locationMarker = aMap.addMarker(new MarkerOptions().position(nowLatLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.a12300_051)).anchor(0.5f, 0.5f));

                        MapLocationActivity.this.nowLatLng = nowLatLng;
                        location();
                    } else {
                        if (autoCenter) {
                            MapLocationActivity.this.nowLatLng = nowLatLng;
                            moveCameraTo(nowLatLng);
                        } else {
                            moveMarkerTo(nowLatLng);
                        }
                    }
                    // Saves the activity centre, which equals the fix unless the user had moved
                    // the map and autoCenter was off.
                    AppRuntime.instance.getModelManager().getFileModel().saveLastLocation(MapLocationActivity.this.nowLatLng);

                    // Stopping after one good fix keeps the list and camera steady; onResume
                    // restarts the client only while no fix exists.
                    mLocationClient.stopLocation();

                    updateSendButton();

                    initTag();
                } else {
                    initToolbarViews();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // deactivate in onPause may already have destroyed the client and cleared the field.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        //销毁地图
        mapView.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Only while no fix has arrived: after one good fix updates stop, and a new fix would
        // move the camera away from the point the user picked.
        if (mLocationClient == null && aMapLocationClientOption != null && !currentLocation.isLocated()) {
            mLocationClient = new AMapLocationClient(this);
            mLocationClient.setLocationListener(mLocationListener);
            mLocationClient.setLocationOption(aMapLocationClientOption);
            mLocationClient.startLocation();
        }
        autoCenter = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Stops and releases the client, so no fixes arrive while paused; onResume recreates it.
        deactivate();
        autoCenter = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_location, menu);

        // The send button lives in the toolbar menu, so it exists only from here on. It stays
        // disabled until updateSendButton finds a valid selection.
        sendButton = (ColorGradButton) menu.findItem(R.id.location_send).getActionView().findViewById(R.id.toolbar_text_button);
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(v -> {
            if (sending) return;
            sending = true;
            // Clearing removes the own-location marker and any other overlay before the capture.
            aMap.clear();
            aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                @Override
                public void onMapScreenShot(Bitmap bitmap) {

                }

                @Override
                public void onMapScreenShot(Bitmap bitmap, int i) {
                    sending = false;
                    if (bitmap == null) {
                        return;
                    }

                    String path = FileUtils.getPathFor(FileUtils.PathType.Tmp);
                    // The file name is "location" plus the current time in milliseconds, saved at
                    // quality 80 in the temporary directory.
                    String filename = "location" + System.currentTimeMillis();
                    ImageUtils.saveBitmap(bitmap, path, filename, 80);
                    // When the first row is selected, it is sent with the exact map centre instead
                    // of its own coordinates.
                    if (addressAdapter.getSelectedIndex() == 0) {
                        addressAdapter.getItem(addressAdapter.getSelectedIndex()).setLatLng(nowLatLng);
                    }
                    NotificationDispatcher.post(ON_SEND_LOCATION_NOTIFICATION,sessionId, addressAdapter.getItem(addressAdapter.getSelectedIndex()), zoomLevel, path + "/" + filename);
                    finish();
                }
            });
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 停止定位
     */
    public void deactivate() {
        // Stops and destroys the client, then clears the field so that onResume knows it must
        // build a new one.
        if (null != mLocationClient) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }

        mLocationClient = null;
    }

    @Override
    public void onTouch(MotionEvent motionEvent) {
        // Any touch on the map ends auto-centring and makes the next finished camera move reload
        // the point list.
        autoCenter = false;
        recenterPending = true;
    }

    public void onScrollEnd() {

    }

    /**
     * Pins the marker to its present pixel spot so it stays put on screen while the camera pans
     * for 1000 ms; cameraCallback then places it at the target when the pan ends or is cancelled.
     * The cached projection only gates that step, and the pixel spot comes from a fresh
     * projection.
     */
    private void moveCameraTo(LatLng latLng) {
        if (projection == null) {
            projection = aMap.getProjection();
        }
        if (locationMarker != null && projection != null) {
            LatLng markerLocation = locationMarker.getPosition();
            Point screenPosition = aMap.getProjection()
                    .toScreenLocation(markerLocation);
            locationMarker.setPositionByPixels(screenPosition.x, screenPosition.y);

        }

        cameraCallback.setTarget(latLng);
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng), 1000, cameraCallback);
    }

    private void moveMarkerTo(LatLng latLng) {
        // Sets the position only when it differs, and does nothing before the first fix has added
        // the marker.
        if (locationMarker != null) {
            LatLng markerLocation = locationMarker.getPosition();
            if (markerLocation == null || !markerLocation.equals(latLng)) {
                locationMarker.setPosition(latLng);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The centre image is clickable but does nothing.
            case R.id.location_center_imageview:
                break;
            case R.id.location_imageview:
                // Recentres only when the map centre differs from the fix, compared by exact
                // equality.
                if (nowLatLng != null && currentLocation.getLatLng() != null && !nowLatLng.equals(currentLocation.getLatLng())) {
                    switchTo(-1);
                }
                break;
        }
    }

    /**
     * A single shared instance: each moveCameraTo overwrites target, so an older pan that finishes
     * or is cancelled after a newer call places the marker at the newest target.
     */
    class CameraCallback implements AMap.CancelableCallback {
        LatLng target;

        public void setTarget(LatLng target) {
            this.target = target;
        }

        @Override
        public void onFinish() {
            if (MapLocationActivity.this.locationMarker != null && target != null) {
                MapLocationActivity.this.locationMarker.setPosition(target);
            }
        }

        @Override
        public void onCancel() {
            if (MapLocationActivity.this.locationMarker != null && target != null) {
                MapLocationActivity.this.locationMarker.setPosition(target);
            }
        }
    }
}
