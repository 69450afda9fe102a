/*
 * Shows a draggable, zoomable globe. A GLSurfaceView drawn by GlobeRenderer only on request sits
 * under a PlaneMarkerView overlay, and both use this view's camera state (lat, lon, zoom) and
 * flags. The camera fields are volatile because GLSurfaceView draws on its own thread while
 * touches arrive on the UI thread. project and unproject convert between degrees on a unit sphere
 * and screen pixels through a perspective camera whose distance cameraDistance derives from zoom.
 * onTouchEvent turns drags into camera moves, and turns taps into a selection, a queued camera
 * target in pendingCamera and an onPick call.
 */
package app.ui;

import core.Compare;
import core.Pair;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.FrameLayout;
import arrays.Intrinsics;
import collections.CollectionUtil;
import collections.EmptyList;
import collections.EmptySet;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import functions.ActionCallback;
import functions.AddressCallback;

public final class GlobeView extends FrameLayout {
    public final GLSurfaceView glView;
    public final PlaneMarkerView overlay;
    public final ScaleGestureDetector scaleDetector;
    public final float density;
    /**
     * Vertical field of view: project and unproject take the focal length as half the view height
     * divided by tan of half this angle.
     */
    public final float fovDegrees = 30.0f;
    public volatile float lat;
    public volatile float lon;
    public volatile float zoom;
    public volatile boolean dirty;
    /**
     * Held as Object, but the tap handler reads it as a List of PositionedPlane and tests each
     * one's two screen endpoints against the touch point.
     */
    public volatile Object pickCandidates;
    public volatile Set visited;
    public volatile String selected;
    public volatile boolean splitUK;
    public boolean dark;
    public boolean idle;
    /**
     * Target camera as {lat, lon, zoom}, queued by a tap. Every touch event sets it back to null,
     * so starting a drag cancels a pending move.
     */
    public volatile float[] pendingCamera;
    public long lastTouchTime;
    public float lastX;
    public float lastY;
    public long lastEventTime;
    /**
     * Smoothed drag speed in degrees per second, X for longitude and Y for latitude. It is cleared
     * on touch down, and again when the finger rested more than 80 ms before lifting.
     */
    public float velocityX;
    public float velocityY;
    public float downX;
    public float downY;
    public boolean dragging;
    /**
     * Set when a second pointer goes down. Until the next down event it stops moves from panning
     * and stops the lift from counting as a tap.
     */
    public boolean multiTouch;
    public ActionCallback onMoved;
    public AddressCallback onPick;
    public final Set<String> activeTokens;
    public final BitmapLruCache tileCache;
    public final Set<String> loadingSet;
    public static final Pair[] TILE_GRIDS = new Pair[]{
            new Pair(8, 4), new Pair(16, 8), new Pair(24, 12)
    };
    /**
     * Each executor runs its tasks one at a time, on a single thread made by its own
     * WorkerThreadFactory.
     */
    public static final ExecutorService tileExecutor = Executors.newSingleThreadExecutor(new WorkerThreadFactory(0));
    public static final ExecutorService renderExecutor = Executors.newSingleThreadExecutor(new WorkerThreadFactory(1));
    public static final float[] ZOOM_LABELS = new float[]{13.0f, 30.0f, 46.0f};

    /**
     * Marker radius in pixels: the square root of size times cos(latitude), converted from degrees
     * through pixelsPerDegree. The cos is floored at 0.05 so polar places keep a marker, and size
     * 0 or less gives 0. Example: size 100 at 60° gives sqrt(50) = 7.07, times 0.0439 is 0.31°,
     * about 6.2 px at 20 px per degree.
     */
    public static float markerRadius(PlaceEntry place, float pixelsPerDegree) {
        int i = place.size;
        if (i <= 0) {
            return 0.0f;
        }
        float cos = (float) Math.cos(Math.toRadians((double) place.lat));
        if (cos < 0.05f) {
            cos = 0.05f;
        }
        return ((float) Math.sqrt(i * cos)) * 0.043945312f * pixelsPerDegree;
    }

    /**
     * Brings an angle into [-180, 180] by whole turns, looping so several turns are removed: 540
     * becomes 180 and -190 becomes 170. Exactly ±180 is left as is.
     */
    public static float wrapDegrees(float deg) {
        while (deg > 180.0f) {
            deg -= 360.0f;
        }
        while (deg < -180.0f) {
            deg += 360.0f;
        }
        return deg;
    }

    /**
     * Distance from the sphere centre (radius 1) chosen so the globe's outline has a screen radius
     * of min(width, height) · 0.44 · zoom. A unit sphere seen from distance D has screen radius
     * focal / sqrt(D² - 1), so D = sqrt(d² + 1) with d = focal / target radius. Example: an 800 x
     * 1000 view at zoom 1 gives focal ≈ 1866, target 352, d ≈ 5.30 and D ≈ 5.39. Sizes are floored
     * at 1 to avoid dividing by zero before layout.
     */
    public final float cameraDistance() {
        float w = (float) Math.max(1, getWidth());
        float h = (float) Math.max(1, getHeight());
        float fovS = (float) Math.tan(Math.toRadians(this.fovDegrees / 2.0d));
        float d = ((h / 2.0f) / fovS) / ((Math.min(w, h) * 0.44f) * this.zoom);
        return (float) Math.sqrt((d * d) + 1.0f);
    }

    // Rotates the point on the unit sphere into camera space and projects it onto the screen.
    public final boolean project(double deg, double deg2, float[] point) {
        // Longitude is taken relative to the camera's, and the point is then pitched by the camera
        // latitude. depth is its component toward the camera, and scale = focal / (cameraDistance
        // - depth). A point at the camera's own lat/lon gets yPrime 0 and depth 1, so it lands at
        // the view centre. Returns false before layout. point[2] runs from 1 facing the camera to
        // -1 at the far side.
        float w = (float) getWidth();
        float h = (float) getHeight();
        if (w <= 0.0f || h <= 0.0f) {
            return false;
        }
        double lat = Math.toRadians(deg);
        double lon = Math.toRadians(deg2 - ((double) this.lon));
        double x = Math.cos(lat) * Math.sin(lon);
        double y = Math.sin(lat);
        double zPrime = Math.cos(lat) * Math.cos(lon);
        double cl = Math.toRadians((double) this.lat);
        double yPrime = (Math.cos(cl) * y) - (Math.sin(cl) * zPrime);
        double depth = (Math.sin(cl) * y) + (Math.cos(cl) * zPrime);
        float cd = cameraDistance();
        float fov = h / 2.0f;
        float focal = fov / (float) Math.tan(Math.toRadians(this.fovDegrees / 2.0d));
        float depthF = (float) depth;
        float scale = focal / (cd - depthF);
        point[0] = (w / 2.0f) + (((float) x) * scale);
        point[1] = fov - (((float) yPrime) * scale);
        point[2] = depthF;
        return true;
    }

    /**
     * Pixels per degree of latitude at the screen centre, measured between points half a degree
     * either side of the camera latitude. That latitude is clamped to ±88 first. The result is
     * floored at 0.01 so callers can divide by it, and is 1 while the view has no size.
     */
    public final float pixelsPerDegree() {
        float[] projA = new float[3];
        float[] projB = new float[3];
        double lat = Compare.clampDouble((double) this.lat, -88.0d, 88.0d);
        if (project(lat - 0.5d, (double) this.lon, projA) && project(lat + 0.5d, (double) this.lon, projB)) {
            float degPx = (float) Math.hypot(projB[0] - projA[0], projB[1] - projA[1]);
            if (degPx < 0.01f) {
                degPx = 0.01f;
            }
            return degPx;
        }
        return 1.0f;
    }

    // Intersects the view ray through the screen point with the unit sphere; returns {lat, lon} or null.
    public final double[] unproject(float x, float y) {
        // Casts a ray from the eye at (0, 0, d) along (dirX, dirY, -1) and solves |origin +
        // t·dir|² = 1 as a quadratic. A negative discriminant means the ray misses the globe, and
        // the smaller root is the near surface. Example: the screen centre gives t = d - 1 and a
        // hit at (0, 0, 1), which maps back to exactly the camera's lat and lon.
        float w = (float) getWidth();
        float h = (float) getHeight();
        if (w <= 0.0f || h <= 0.0f) {
            return null;
        }
        float fov = h / 2.0f;
        float fovS = (float) Math.tan(Math.toRadians(this.fovDegrees / 2.0d));
        float f = fov / fovS;
        double d = (double) cameraDistance();
        double dirX = (x - (w / 2.0f)) / f;
        double dirY = -(y - fov) / f;
        double dirZ = -1.0d;
        double quadA = (dirY * dirY) + (dirX * dirX) + 1.0d;
        double b = (((double) 2) * d) * dirZ;
        double dist = (b * b) - ((((double) 4) * quadA) * ((d * d) - 1.0d));
        if (dist < 0.0d) {
            return null;
        }
        double t = (-b - Math.sqrt(dist)) / (((double) 2) * quadA);
        double xEye = t * dirX;
        double yEye = t * dirY;
        double zEye = (t * dirZ) + d;
        double pitch = Math.toRadians((double) this.lat);
        // Undoes project's pitch rotation. The clamp keeps asin's argument inside [-1, 1] despite
        // rounding.
        double yPrime = (yEye * Math.cos(pitch)) + (zEye * Math.sin(pitch));
        double zPrime = ((-yEye) * Math.sin(pitch)) + (zEye * Math.cos(pitch));
        double lat = Math.toDegrees(Math.asin(Compare.clampDouble(yPrime, -1.0d, 1.0d)));
        // The longitude is shifted back by the camera longitude, then wrapped into [-180, 180].
        double lon = Math.toDegrees(Math.atan2(xEye, zPrime)) + ((double) this.lon);
        while (lon > 180.0d) {
            lon -= 360.0d;
        }
        while (lon < -180.0d) {
            lon += 360.0d;
        }
        return new double[]{lat, lon};
    }

    public final float getZoom() {
        return this.zoom;
    }

    public final boolean getDark() {
        return this.dark;
    }

    public final Set<String> getVisited() {
        return this.visited;
    }

    public final String getSelected() {
        return this.selected;
    }

    public final boolean getSplitUK() {
        return this.splitUK;
    }

    public final float getLat() {
        return this.lat;
    }

    public final float getLon() {
        return this.lon;
    }

    public final AddressCallback getOnPick() {
        return this.onPick;
    }

    public final ActionCallback getOnMoved() {
        return this.onMoved;
    }

    public final void setZoom(float f) {
        this.zoom = f;
    }

    public final void setDark(boolean z) {
        this.dark = z;
    }

    public final void setVisited(Set<String> set) {
        Intrinsics.checkNotNullParameter(set, "<set-?>");
        this.visited = set;
    }

    public final void setSelected(String str) {
        this.selected = str;
    }

    public final void setSplitUK(boolean z) {
        this.splitUK = z;
    }

    public final void setLat(float f) {
        this.lat = f;
    }

    public final void setLon(float f) {
        this.lon = f;
    }

    public final void setOnPick(AddressCallback addressCallback) {
        this.onPick = addressCallback;
    }

    public final void setOnMoved(ActionCallback actionCallback) {
        this.onMoved = actionCallback;
    }

    public GlobeView(MainActivity mainActivity, float f, float f2, float f3) {
        super(mainActivity);
        Intrinsics.checkNotNullParameter(mainActivity, "ctx");
        this.lat = f;
        this.lon = f2;
        // The starting zoom is clamped to the same [1, 8] range that tap targets use.
        this.zoom = Compare.clampFloat(f3, 1.0f, 8.0f);
        this.visited = EmptySet.INSTANCE;
        this.dark = true;
        this.lastTouchTime = SystemClock.uptimeMillis();
        this.idle = true;
        this.glView = new GLSurfaceView(mainActivity);
        GlobeRenderer globeRenderer = new GlobeRenderer(this);
        this.overlay = new PlaneMarkerView(this, mainActivity);
        this.density = mainActivity.getResources().getDisplayMetrics().density;
        this.dirty = true;
        // Requests OpenGL ES 2 with 8-bit RGBA, a 16-bit depth buffer and no stencil, and keeps
        // the context across pause. Render mode 0 (RENDERMODE_WHEN_DIRTY) draws frames only when
        // requestRender is called.
        this.glView.setEGLContextClientVersion(2);
        this.glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        this.glView.setPreserveEGLContextOnPause(true);
        this.glView.setRenderer(globeRenderer);
        this.glView.setRenderMode(0);
        // Both children fill the view; the overlay is added second so it draws above the GL
        // surface.
        addView(this.glView, new LayoutParams(-1, -1));
        addView(this.overlay, new LayoutParams(-1, -1));
        this.scaleDetector = new ScaleGestureDetector(mainActivity, new ZoomScaleListener(this));
        this.pickCandidates = EmptyList.INSTANCE;
        // Thread-safe sets backed by ConcurrentHashMap.
        Set<String> newSetFromMap = Collections.newSetFromMap(new ConcurrentHashMap());
        Intrinsics.checkNotNullExpressionValue(newSetFromMap, "newSetFromMap(...)");
        this.activeTokens = newSetFromMap;
        this.tileCache = new BitmapLruCache(16, 0.75f, true);
        Set<String> newSetFromMap2 = Collections.newSetFromMap(new ConcurrentHashMap());
        Intrinsics.checkNotNullExpressionValue(newSetFromMap2, "newSetFromMap(...)");
        this.loadingSet = newSetFromMap2;
    }

    /**
     * When splitUK is off, each code in CountryData2.splitCodes collapses to "GB". With it on, or
     * for any other code, the input comes back unchanged.
     */
    public final String remapForSplit(String code) {
        if (!this.splitUK && CountryData2.splitCodes.contains(code)) {
            return "GB";
        }
        return code;
    }

    /**
     * Decodes the asset globus/kacheln/{x}/{y}_{z}.jpg. RGB_565 takes 2 bytes per pixel instead of
     * ARGB_8888's 4, and inScaled false keeps the asset's own size whatever the screen density. A
     * missing asset, any other exception or running out of memory gives null, as does data
     * BitmapFactory cannot decode.
     */
    public final Bitmap loadTile(int x, int y, int z) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            InputStream openStream = getContext().getApplicationContext().getAssets().open("globus/kacheln/" + x + "/" + y + "_" + z + ".jpg");
            Bitmap input;
            try {
                input = BitmapFactory.decodeStream(openStream, null, options);
            } catch (Throwable th) {
                // On a decode failure the stream is closed with the original throwable attached
                // before it propagates; on success it is closed with null.
                try {
                    throw th;
                } catch (Throwable th2) {
                    Compare.closeFinally(openStream, th);
                    throw th2;
                }
            }
            Compare.closeFinally(openStream, null);
            return input;
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError unused) {
            return null;
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        Intrinsics.checkNotNullParameter(ev, "ev");
        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        // Every event first feeds the pinch detector, requests a frame, marks the view busy and
        // drops any queued pendingCamera.
        this.scaleDetector.onTouchEvent(e);
        this.glView.requestRender();
        this.lastTouchTime = SystemClock.uptimeMillis();
        this.idle = false;
        this.pendingCamera = null;
        // Masked actions: 0 down, 1 up, 2 move, 3 cancel, 5 another pointer down.
        int action = e.getActionMasked();
        if (action != 0) {
            if (action != 1) {
                if (action == 2) {
                    // While pinching, only the last position is tracked. When one finger remains,
                    // the next move step then starts where that finger is instead of jumping.
                    if (this.multiTouch || e.getPointerCount() > 1) {
                        this.lastX = e.getX();
                        this.lastY = e.getY();
                        return true;
                    }
                    // A drag starts once the finger is more than 10 dp from the down point on
                    // either axis. Smaller jitter neither moves the globe nor spoils a tap.
                    if (Math.abs(e.getX() - this.downX) > this.density * 10.0f || Math.abs(e.getY() - this.downY) > 10.0f * this.density) {
                        this.dragging = true;
                    }
                    if (this.dragging) {
                        // Horizontal moves use pixels per degree of longitude at the camera
                        // centre, found by projecting lon and lon + 1; vertical moves use
                        // pixelsPerDegree. The x delta is negated so the surface follows the
                        // finger.
                        float[] projGa1 = new float[3];
                        float[] projGa0 = new float[3];
                        project((double) this.lat, (double) this.lon, projGa0);
                        project((double) this.lat, ((double) this.lon) + 1.0d, projGa1);
                        float degPx = Math.abs(projGa1[0] - projGa0[0]);
                        if (degPx < 0.01f) {
                            degPx = 0.01f;
                        }
                        float dLon = -(e.getX() - this.lastX) * (1.0f / degPx);
                        float dLat = (e.getY() - this.lastY) * (1.0f / pixelsPerDegree());
                        this.lon = wrapDegrees(this.lon + dLon);
                        this.lat = Compare.clampFloat(this.lat + dLat, -80.0f, 80.0f);
                        // Velocity is an exponential blend, 0.4 old plus 0.6 new, with the time
                        // step floored at 1 ms. Example: a 50 px leftward move at 10 px per degree
                        // gives dLon 5°. Over 16 ms that is 312.5°/s, so from rest velocityX
                        // becomes 187.5.
                        float dtSec = ((float) Math.max(1L, e.getEventTime() - this.lastEventTime)) / 1000.0f;
                        this.velocityX = (this.velocityX * 0.4f) + ((dLon / dtSec) * 0.6f);
                        this.velocityY = (this.velocityY * 0.4f) + ((dLat / dtSec) * 0.6f);
                        this.lastEventTime = e.getEventTime();
                    }
                    this.lastX = e.getX();
                    this.lastY = e.getY();
                } else if (action == 3) {
                    ActionCallback actionCallback = this.onMoved;
                    if (actionCallback != null) {
                        actionCallback.onMoved();
                    }
                } else if (action == 5) {
                    this.multiTouch = true;
                }
            } else {
                // A lift counts as a tap only when no drag started and no second finger joined.
                if (!this.dragging && !this.multiTouch) {
                    float x = e.getX();
                    float y = e.getY();
                    float ppd = pixelsPerDegree();
                    Iterator iterator = ((List) this.pickCandidates).iterator();
                    float closest = Float.MAX_VALUE;
                    PlaceEntry near = null;
                    while (iterator.hasNext()) {
                        PositionedPlane candidate = (PositionedPlane) iterator.next();
                        // A candidate's distance is to the nearer of its two screen endpoints.
                        float dist = Math.min((float) Math.hypot(candidate.x1 - x, candidate.y1 - y), (float) Math.hypot(candidate.x2 - x, candidate.y2 - y));
                        if (dist < closest) {
                            near = candidate.place;
                            closest = dist;
                        }
                    }
                    double[] unprojected = unproject(x, y);
                    PlaceEntry country = null;
                    if (unprojected != null) {
                        double ll1 = unprojected[1];
                        // Looks up the country under the finger in a row-major grid. The column is
                        // (lon + 180) / 360 · width and the row is (90 - lat) / 180 · height, both
                        // clamped to the grid. A byte of 0 means none; otherwise it is a 1-based
                        // index into CountryLoader.countries, and an out-of-range index gives
                        // null. Example: width 360 and lon 10.5 give column 190.
                        byte[] gridData = CountryLoader.gridData;
                        if (gridData != null) {
                            int gridWidth = CountryLoader.gridWidth;
                            int x2 = Compare.clampInt((int) (((ll1 + 180.0d) / 360.0d) * ((double) gridWidth)), 0, gridWidth - 1);
                            int gridHeight = CountryLoader.gridHeight;
                            int y2 = Compare.clampInt((int) (((double) gridHeight) * ((90.0d - unprojected[0]) / 180.0d)), 0, gridHeight - 1);
                            int b = gridData[(y2 * CountryLoader.gridWidth) + x2] & 255;
                            if (b != 0) {
                                country = (PlaceEntry) CollectionUtil.getOrNull((List) CountryLoader.countries, b - 1);
                            }
                        }
                    }
                    PlaceEntry polity = country;
                    // A candidate within 14 dp wins first. Next comes the country under the
                    // finger, then a candidate within 26 dp. Failing all three the result is null,
                    // which clears the selection.
                    if (near != null && closest < 14 * this.density) {
                        country = near;
                    } else {
                        country = polity == null ? near != null && closest < 26 * this.density ? near : null : polity;
                    }
                    if (country != null) {
                        String remapped = remapForSplit(country.name);
                        // If the split rule renames the pick, the country entry with the new name
                        // replaces it when one exists, so a tap on a merged region selects the
                        // "GB" entry.
                        if (!remapped.equals(country.name)) {
                            Iterator countryIterator = ((Iterable) CountryLoader.countries).iterator();
                            PlaceEntry match = null;
                            while (countryIterator.hasNext()) {
                                PlaceEntry element = (PlaceEntry) countryIterator.next();
                                if (element.name.equals(remapForSplit(country.name))) {
                                    match = element;
                                    break;
                                }
                            }
                            if (match != null) {
                                country = match;
                            }
                        }
                    } else {
                        country = null;
                    }
                    PlaceEntry picked = country;
                    String str = picked != null ? picked.name : null;
                    this.selected = str;
                    this.dirty = true;
                    this.glView.requestRender();
                    if (picked != null) {
                        // A marker smaller than 26 dp raises zoom until it would reach that size,
                        // capped at 4 and never below the current zoom. Places with size 0 or less
                        // get a zoom of at least 4. Example: zoom 1, density 2 and a 13 px marker
                        // give 1 · 52 / 13 = 4.
                        float t = this.zoom;
                        float maxVal = markerRadius(picked, ppd);
                        if (maxVal < 26 * this.density) {
                            if (picked.size <= 0) {
                                t = Math.max(this.zoom, 4.0f);
                            } else {
                                t = Math.max(this.zoom, Math.min(4.0f, (this.zoom * (26 * this.density)) / Math.max(maxVal, 1.0f)));
                            }
                        }
                        double d8 = (double) picked.lat;
                        double d9 = (double) 8;
                        // The target latitude sits 8 / t degrees below the place (2° at zoom 4),
                        // so the place shows above the screen centre. Latitude is clamped to ±70
                        // and zoom to [1, 8].
                        this.pendingCamera = new float[]{Compare.clampFloat((float) (d8 - (d9 / ((double) t))), -70.0f, 70.0f), picked.lon, Compare.clampFloat(t, 1.0f, 8.0f)};
                        this.idle = false;
                        this.glView.requestRender();
                    }
                    AddressCallback addressCallback = this.onPick;
                    if (addressCallback != null) {
                        // onPick gets the selected name, or null when the tap hit nothing.
                        addressCallback.invoke(str);
                    }
                } else {
                    ActionCallback actionCallback2 = this.onMoved;
                    if (actionCallback2 != null) {
                        actionCallback2.onMoved();
                    }
                }
                // If the last move came more than 80 ms before the lift, the stored velocity is
                // zeroed, so a pause before lifting leaves no speed behind.
                if (SystemClock.uptimeMillis() - this.lastEventTime > 80) {
                    this.velocityX = 0.0f;
                    this.velocityY = 0.0f;
                }
            }
        } else {
            // A new gesture resets all tracking state. The parent request keeps ancestor views
            // from taking over this gesture.
            this.downX = e.getX();
            this.downY = e.getY();
            this.lastX = e.getX();
            this.lastY = e.getY();
            this.lastEventTime = e.getEventTime();
            this.dragging = false;
            this.multiTouch = false;
            this.velocityX = 0.0f;
            this.velocityY = 0.0f;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        // Every event is consumed.
        return true;
    }
}
