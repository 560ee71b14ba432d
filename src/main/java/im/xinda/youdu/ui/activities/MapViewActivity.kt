/*
 * Shows a location received through the intent on a map, alongside the user's own position from
 * live location fixes, and offers recentering, external navigation and reposting of the message.
 * Intent extras are read into latLng, title, content, sessionId and msgId, and onCreate finishes
 * when latLng was never set. Once running, the location client delivers fixes to locationListener,
 * which places the user's marker and keeps the destination marker on the map. The lifecycle
 * callbacks forward to mapView and locationClient. Their isInitialized guards let an early finish
 * skip views and a client that were never built.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions

import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.utils.ViewAnimator
import im.xinda.youdu.utils.AppUtils

/**
 * Clicks from the back, more, locate, navigate, bottom bar and repost views all arrive in the
 * single onClick and are told apart by view id.
 */
class MapViewActivity : BaseActivity(), View.OnClickListener {

    private lateinit var backImageView: ImageView
    private lateinit var moreImageView: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var contentTextView: TextView
    private lateinit var mapView: MapView
    private lateinit var locationImageView: ImageView
    private lateinit var navigationImageView: ImageView
    private lateinit var bottomLayout: LinearLayout
    private lateinit var menuLayout: RelativeLayout
    private lateinit var menuListLayout: LinearLayout
    private lateinit var repostTextView: TextView

    private lateinit var context: Context

    /**
     * Null until onCreate takes it from mapView; the listener, click handlers and initTag
     * dereference it with !!, so they rely on onCreate having run first.
     */
    private var aMap: AMap? = null
    /**
     * The user's own position; it stays null until the first accepted fix, and the locate and
     * navigation actions show an error dialog while it is null.
     */
    private var myMarker: Marker? = null
    /**
     * Marker at the shared latLng; it is set back to null whenever the map is cleared so that
     * addInfoMarker draws it again.
     */
    private var infoMarker: Marker? = null
    private var lastClickTime: Long = 0

    /**
     * initialZoom comes from the intent, while currentZoom follows the camera and is later clamped
     * when recentering.
     */
    private var initialZoom = 15.0f
    private var currentZoom = 15.0f

    private lateinit var locationClient: AMapLocationClient
    private val locationListener = object : AMapLocationListener {
        override fun onLocationChanged(location: AMapLocation?) {
            // A fix is used only when errorCode is 0 and an address is present; anything else is
            // ignored silently.
            if (location != null && location.errorCode == 0 && null != location.address) {
                val latLng = LatLng(location.latitude, location.longitude)
                AppRuntime.instance
                        .modelManager
                        .fileModel.saveLastLocation(latLng)
                // On the first good fix the map is cleared, which also removes the destination
                // marker, so infoMarker is nulled and re-added after the user's marker.
                if (myMarker == null) {
                    aMap!!.clear()
                    myMarker = aMap!!.addMarker(
                            MarkerOptions()
                                    .position(latLng)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.a12300_051))
                                    .anchor(0.5f, 0.5f)
                    )
                    infoMarker = null
                    addInfoMarker()
                }

                if (LogUtils.isDebugBuild) {
                    LogUtils.debug("location success:$latLng")
                }
                // Later fixes only move the existing marker, and only when the position actually
                // changed.
                if (myMarker!!.position == null || myMarker!!.position != latLng) {
                    myMarker!!.position = latLng
                }
            }
        }
    }

    override fun handleIntent(intent: Intent?): Boolean {
        if (intent == null) {
            return true
        }
        initialZoom = intent.getFloatExtra("zoom", 15f)
        val lat = intent.getDoubleExtra("lat", 0.0)
        val lng = intent.getDoubleExtra("lng", 0.0)
        title = intent.getStringExtra("title")
        content = intent.getStringExtra("content")
        sessionId = intent.getStringExtra("sessionId")
        msgId = intent.getLongExtra("msgId", 0L)

        // A zero in either coordinate counts as no location: for example lat 0.0 with lng 116.4
        // returns before latLng is set, so onCreate then finishes.
        if (lat == 0.0 || lng == 0.0) {
            return true
        }

        latLng = LatLng(lat, lng)

        // A translucent status bar is used on API 19 and above; loadDataAndBindListeners adjusts
        // margins for older versions to match.
        if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        return false
    }

    override fun initSetting(setting: BaseActivity.ToolbarConfig) {
        this.context = this@MapViewActivity
        setting.title = getString(R.string.location_msg)
        setting.navigationIcon = BaseActivity.NavigationIcon.NONE
    }

    override fun getContentViewId(): Int = R.layout.activity_map_view

    override fun findViewsId() {
        backImageView = findViewById(R.id.location_view_back_imageview)
        moreImageView = findViewById(R.id.location_view_more_imageview)
        titleTextView = findViewById(R.id.location_view_title_textview)
        contentTextView = findViewById(R.id.location_view_content_textview)
        mapView = findViewById(R.id.location_view_mapview)
        locationImageView = findViewById(R.id.location_view_location_imageview)
        navigationImageView = findViewById(R.id.location_view_navigation_imageview)
        bottomLayout = findViewById(R.id.location_view_bottom_ll)
        menuLayout = findViewById(R.id.location_view_menu_rl)
        repostTextView = findViewById(R.id.location_view_repost_textview)
        menuListLayout = findViewById(R.id.location_view_menu_list_ll)
    }

    override fun loadDataAndBindListeners() {
        // Without a translucent status bar, the overlaid back and more buttons need no top inset,
        // and the menu is placed 48 dp down instead.
        if (Build.VERSION.SDK_INT < 19) {
            (backImageView.layoutParams as RelativeLayout.LayoutParams).topMargin = 0
            (moreImageView.layoutParams as RelativeLayout.LayoutParams).topMargin = 0
            (menuLayout.layoutParams as RelativeLayout.LayoutParams).topMargin = AppUtils.dp2px(this, 48f)
        }

        // The base toolbar is hidden because this layout draws its own back and more buttons over
        // the map.
        toolbar.visibility = View.GONE

        backImageView.setOnClickListener(this@MapViewActivity)
        moreImageView.setOnClickListener(this@MapViewActivity)
        locationImageView.setOnClickListener(this@MapViewActivity)
        navigationImageView.setOnClickListener(this@MapViewActivity)
        bottomLayout.setOnClickListener(this@MapViewActivity)
        repostTextView.setOnClickListener(this@MapViewActivity)
        // Any touch on the menu overlay closes the menu and consumes the event, so the map below
        // does not receive it.
        menuLayout.setOnTouchListener { _, _ ->
            hideMenu()
            true
        }

        // Without a session there is nothing to repost into, so the more button that opens the
        // repost menu is hidden.
        if (sessionId == null) {
            moreImageView.visibility = View.GONE
        }

        titleTextView.text = title
        contentTextView.text = content

        locationClient = AMapLocationClient(this@MapViewActivity)
        locationClient.setLocationListener(locationListener)

        val locationOption = AMapLocationClientOption()
        // Uses high accuracy mode, a 2000 ms HTTP timeout and no cached fixes, so each reported
        // position is freshly obtained.
        locationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        locationOption.httpTimeOut = 2000
        locationOption.isLocationCacheEnable = false
        locationClient.setLocationOption(locationOption)
        locationClient.startLocation()
    }

    override fun initSecondaryIfOvermuch() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // latLng stays uninitialized when handleIntent rejected the intent, and the activity then
        // closes before touching mapView.
        if (!::latLng.isInitialized) {
            finish()
            return
        }

        mapView.onCreate(savedInstanceState)

        if (aMap == null) {
            aMap = mapView.map
        }

        initTag()
        // Opens centered on the shared point at the zoom from the intent, which defaults to 15.
        aMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(latLng, initialZoom, 0f, 0f)))
    }

    override fun onResume() {
        super.onResume()
        // A refused intent finishes in onCreate before the views and the client exist.
        if (!::locationClient.isInitialized) return
        // Location updates run only while the activity is in the foreground; onPause stops them
        // again.
        mapView.onResume()
        locationClient.startLocation()
    }

    override fun onPause() {
        super.onPause()
        if (!::locationClient.isInitialized) return
        locationClient.stopLocation()
        mapView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::mapView.isInitialized) mapView.onSaveInstanceState(outState)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.location_view_back_imageview -> finish()
            R.id.location_view_bottom_ll -> {
                // Keeps the zoom within 13 to 17 before recentering: 10 becomes 13, 19 becomes 17,
                // and 15 is left unchanged.
                currentZoom = Math.max(13f, currentZoom)
                currentZoom = Math.min(17f, currentZoom)
                aMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(latLng, currentZoom, 0f, 0f)))
            }
            R.id.location_view_location_imageview -> {
                if (null == myMarker) {
                    showAlterDialog(getString(R.string.locate_my_location_fail))
                } else {
                    currentZoom = Math.max(13f, currentZoom)
                    currentZoom = Math.min(17f, currentZoom)
                    aMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(myMarker!!.position, currentZoom, 0f, 0f)))
                }
            }
            R.id.location_view_more_imageview -> showMenu()
            R.id.location_view_navigation_imageview -> {
                val mapList = ArrayList<String>()
                mapList.add(getString(R.string.gaode_map))
                mapList.add(getString(R.string.baidu_map))

                val mapListDialog = ListDialog(this@MapViewActivity, mapList)
                mapListDialog.setItemClickListener(object : ListDialog.ItemClickListener {
                    override fun onItemClick(str: String) {
                        // That value closes nothing and does nothing, so the dialog stays open.
                        if (str == "/out_side") {
                            return
                        }

                        mapListDialog.dismiss()

                        // The dialog is dismissed before this check, so a missing own position
                        // ends in the error dialog and not in the list.
                        if (null == myMarker) {
                            showAlterDialog(getString(R.string.navigation_for_get_my_location_fail))
                            return
                        }

                        // Both choices use the user's marker as the start point and the shared
                        // latLng as the destination; only the ActivityNavigator call differs.
                        if (str == getString(R.string.gaode_map)) {
                            ActivityNavigator.openMapNavigationWeb(
                                    this@MapViewActivity,
                                    myMarker!!.position.latitude, myMarker!!.position.longitude, getString(R.string.starting_point),
                                    latLng.latitude, latLng.longitude, getString(R.string.destination))
                        } else if (str == getString(R.string.baidu_map)) {
                            ActivityNavigator.openMapNavigation(
                                    this@MapViewActivity,
                                    myMarker!!.position.latitude, myMarker!!.position.longitude, getString(R.string.starting_point),
                                    latLng.latitude, latLng.longitude, getString(R.string.destination))
                        }
                    }
                })
                mapListDialog.show()
            }
            R.id.location_view_repost_textview -> {
                menuLayout.visibility = View.GONE
                // The result comes back through onActivityResult under AT_SHARE.
                ActivityNavigator.shareMessageForResult(context, sessionId, msgId, AT_SHARE)
            }
            else -> {
            }
        }
    }

    private fun initTag() {
        val uiSettings = aMap!!.uiSettings
        uiSettings.logoPosition = 1
        uiSettings.isScaleControlsEnabled = false
        uiSettings.isZoomControlsEnabled = false
        uiSettings.isRotateGesturesEnabled = false
        uiSettings.isTiltGesturesEnabled = false
        uiSettings.isMyLocationButtonEnabled = false
        uiSettings.setGestureScaleByMapCenter(true)
        uiSettings.setLogoBottomMargin(-50)
        // Each camera move records the zoom, so later recentering keeps the user's zoom within the
        // clamp, and the destination marker is restored if it was cleared.
        aMap!!.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(cameraPosition: CameraPosition) {
                addInfoMarker()
                currentZoom = cameraPosition.zoom
            }

            override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {

            }
        })
    }

    // Rejects calls that come within 300 ms of the last accepted one
    private fun initToolbarViews(): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastClickTime < 300) {
            return false
        }
        // showMenu and hideMenu share this one timestamp, so a close that comes 200 ms after an
        // open is ignored and the menu stays visible.
        lastClickTime = now
        return true
    }

    private fun showMenu() {
        if (!initToolbarViews()) {
            return
        }

        menuLayout.visibility = View.VISIBLE
        // The overlay becomes visible at once, and then the list animates in over 150 ms.
        ViewAnimator.animateIn(menuListLayout, 150)
    }

    private fun hideMenu() {
        if (!initToolbarViews()) {
            return
        }
        ViewAnimator.animateOut(menuListLayout, 150, object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                // The overlay is hidden only once the 150 ms animation ends, so the list stays
                // visible while it slides out.
                menuLayout.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
    }

    private fun addInfoMarker() {
        if (infoMarker == null) {
            // The 0.86 vertical anchor places the point near the bottom of the icon on the
            // location, not the icon's center.
            infoMarker = aMap!!.addMarker(
                    MarkerOptions()
                            .position(latLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.a12300_052))
                            .anchor(0.5f, 0.86f))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful share started from the repost action shows the sent hint.
        if (resultCode == Activity.RESULT_OK && requestCode == AT_SHARE) {
            showHint(getString(R.string.sent), true)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Either field may be unset when the activity finished early, so each one is released only
        // if it was created.
        if (::locationClient.isInitialized) {
            locationClient.onDestroy()
        }
        if (::mapView.isInitialized) {
            mapView.onDestroy()
        }
    }

    /**
     * Filled from the intent in handleIntent; msgId and sessionId are passed on when reposting.
     */
    private var msgId: Long = 0
    private lateinit var latLng: LatLng
    private var title: String? = null
    private var content: String? = null
    private var sessionId: String? = null

    companion object {
        /**
         * Request code that links the share started in onClick with the result checked in
         * onActivityResult.
         */
        const val AT_SHARE = 1
    }
}
