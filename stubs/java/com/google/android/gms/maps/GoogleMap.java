// Stand-in for Google Maps' GoogleMap (the maps library is not served): the map state a renderer
// would draw (markers, camera, my-location, type, UI settings) with Web-Mercator camera math over
// the SupportMapFragment's view size. As its renderer it shows each marker as a plain pin (a text of
// its title and snippet) at its place, which a finger taps. Camera listeners are posted to the main looper after each
// move (and after the view is laid out or resized), never called inside moveCamera.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a map's markers, camera and settings in memory and works out positions in Web-Mercator
 * world fractions, scaled by 256 dp at zoom 0 and by the view's density. Each marker becomes a
 * TextView pin added to the bound view. placePins sets each pin's translation from its offset to
 * the camera target. moveCamera swaps the CameraPosition at once and posts one main-looper message
 * that moves the pins and then calls the change and idle listeners.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    /** World width in dp at zoom 0. */
    private static final double TILE = 256.0;
    private static final double MAX_LAT = 85.05112878;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final Map<Marker, TextView> pins = new LinkedHashMap<>();
    private final UiSettings uiSettings = new UiSettings();
    private final View.OnLayoutChangeListener resizeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                postCameraEvents();
            }
        }
    };
    private View view;
    private int nextMarkerId;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private boolean myLocationEnabled;
    private int mapType = MAP_TYPE_NORMAL;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnCameraIdleListener onCameraIdleListener;

    GoogleMap() {
    }

    /** Binds the map to the fragment view whose size is the map size. */
    void setView(View view) {
        if (this.view != null) {
            this.view.removeOnLayoutChangeListener(resizeListener);
        }
        this.view = view;
        view.addOnLayoutChangeListener(resizeListener);
        pins.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker("m" + nextMarkerId++, options);
        markers.add(marker);
        if (view != null) {
            TextView pin = new TextView(view.getContext());
            pin.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            pin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tap(marker);
                }
            });
            ((ViewGroup) view).addView(pin);
            pins.put(marker, pin);
            placePins();
        }
        return marker;
    }

    public void clear() {
        markers.clear();
        for (TextView pin : pins.values()) {
            ((ViewGroup) view).removeView(pin);
        }
        pins.clear();
    }

    /** A finger on a pin: the marker listener, else its info window opens under the finger and is tapped. */
    private void tap(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        // When no marker listener is set or it returns false, Google Maps moves the camera to the
        // marker and shows its info window, which needs a second tap. In this stub the camera
        // stays where it is and the info-window listener runs at once.
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** Puts each pin where its marker is on the map view, for the camera as it stands. */
    private void placePins() {
        double density = density();
        double world = TILE * Math.pow(2, camera.zoom);
        for (Map.Entry<Marker, TextView> e : pins.entrySet()) {
            LatLng p = e.getKey().getPosition();
            e.getValue().setTranslationX((float) ((x(p.longitude) - x(camera.target.longitude)) * world * density + width() / 2.0));
            e.getValue().setTranslationY((float) ((y(p.latitude) - y(camera.target.latitude)) * world * density + height() / 2.0));
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = resolve(update);
        postCameraEvents();
    }

    /** There is no animation to run: the camera lands at once and listeners hear of it later. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        double density = density();
        double halfWidth = width() / density / 2;
        double halfHeight = height() / density / 2;
        double world = TILE * Math.pow(2, camera.zoom);
        double cx = x(camera.target.longitude) * world;
        double cy = y(camera.target.latitude) * world;
        double top = Math.max(0, cy - halfHeight) / world;
        double bottom = Math.min(world, cy + halfHeight) / world;
        double westLng;
        double eastLng;
        if (2 * halfWidth >= world) {
            westLng = -180;
            eastLng = Math.nextDown(180.0);
        } else {
            westLng = lng((cx - halfWidth) / world);
            eastLng = lng((cx + halfWidth) / world);
        }
        LatLng nearLeft = new LatLng(lat(bottom), westLng);
        LatLng nearRight = new LatLng(lat(bottom), eastLng);
        LatLng farLeft = new LatLng(lat(top), westLng);
        LatLng farRight = new LatLng(lat(top), eastLng);
        return new Projection(new VisibleRegion(nearLeft, nearRight, farLeft, farRight,
                new LatLngBounds(nearLeft, farRight)));
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** The newest last-known fix of the enabled providers, or null when my-location is off. */
    public Location getMyLocation() {
        if (!myLocationEnabled || view == null) {
            return null;
        }
        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            try {
                Location fix = lm.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            } catch (SecurityException e) {
                // No location permission: no fix.
            }
        }
        return best;
    }

    /**
     * The type is only stored and nothing draws tiles for any type, whereas Google Maps switches
     * the base map it shows.
     */
    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /** Listeners are read when the message runs, so one removed meanwhile is not called. */
    private void postCameraEvents() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                placePins();
                OnCameraChangeListener change = onCameraChangeListener;
                if (change != null) {
                    change.onCameraChange(camera);
                }
                OnCameraIdleListener idle = onCameraIdleListener;
                if (idle != null) {
                    idle.onCameraIdle();
                }
            }
        });
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.bounds == null) {
            return new CameraPosition(update.target, clampZoom(update.zoom), 0, 0);
        }
        int width = width();
        int height = height();
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.  "
                    + "Either wait until layout has occurred or use newLatLngBounds(LatLngBounds, int, int, int) which allows you to specify the map's dimensions.");
        }
        double density = density();
        double availWidth = Math.max(1, width - 2.0 * update.padding) / density;
        double availHeight = Math.max(1, height - 2.0 * update.padding) / density;
        LatLngBounds b = update.bounds;
        double west = x(b.southwest.longitude);
        double east = x(b.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = y(b.northeast.latitude);
        double south = y(b.southwest.latitude);
        double zoomX = east > west ? log2(availWidth / (TILE * (east - west))) : MAX_ZOOM;
        double zoomY = south > north ? log2(availHeight / (TILE * (south - north))) : MAX_ZOOM;
        LatLng centre = new LatLng(lat((north + south) / 2), lng((west + east) / 2));
        return new CameraPosition(centre, clampZoom((float) Math.min(zoomX, zoomY)), 0, 0);
    }

    private int width() {
        return view == null ? 0 : view.getWidth();
    }

    private int height() {
        return view == null ? 0 : view.getHeight();
    }

    private double density() {
        return view == null ? 1 : view.getResources().getDisplayMetrics().density;
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    /** Longitude to a world fraction in [0,1). */
    private static double x(double lng) {
        return (lng + 180) / 360;
    }

    /** Latitude to a Web-Mercator world fraction, 0 at the north edge and 1 at the south. */
    private static double y(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double lng(double x) {
        return x * 360 - 180;
    }

    private static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
