/*
 * Stand-in for the us.ba3.me map renderer (not served): the map view. Draws nothing; it keeps the
 * maps (layers) and markers it is given and a camera (latitude, longitude, altitude). Points and
 * locations are converted in spherical Mercator from the camera and the view size: the camera
 * sees, across the view's width, 2 * altitude * tan(FIELD_OF_VIEW / 2) metres of the projection.
 * While the view is attached to a window, for each virtual map, the tile under the camera (at the
 * level whose one tile spans that width) is asked of the map's tile provider on a render thread;
 * a BackgroundTileProvider answers through tileLoadComplete. A tap hit-tests the markers of the layers that have a delegate.
 */
package us.ba3.me;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import us.ba3.me.markers.DynamicMarker;
import us.ba3.me.markers.DynamicMarkerMapDelegate;
import us.ba3.me.markers.DynamicMarkerMapInfo;
import us.ba3.me.styles.LineStyle;
import us.ba3.me.virtualmaps.BackgroundTileProvider;
import us.ba3.me.virtualmaps.SphericalMercatorRasterTile;
import us.ba3.me.virtualmaps.TileProvider;
import us.ba3.me.virtualmaps.TileProviderRequest;
import us.ba3.me.virtualmaps.VirtualMapInfo;

public class MapView extends View {

	/** Horizontal field of view of the camera, in degrees */
	public static final double FIELD_OF_VIEW = 60;
	/** Earth radius of the spherical Mercator projection, in metres */
	public static final double EARTH_RADIUS = 6378137;

	private static final double WORLD_WIDTH = 2 * Math.PI * EARTH_RADIUS;

	private static class Layer {
		MapInfo info;
		final LinkedHashMap<String, DynamicMarker> markers = new LinkedHashMap<String, DynamicMarker>();
		final Set<String> hiddenMarkers = new HashSet<String>();
		final List<Location[]> lines = new ArrayList<Location[]>();
		final List<LineStyle> lineStyles = new ArrayList<LineStyle>();
		double tesselationThreshold;
		/** "z/x/y" of the tile last asked for this layer (virtual maps only) */
		String neededTile;
	}

	private final Map<String, Layer> layers = new LinkedHashMap<String, Layer>();
	private final List<TileProviderRequest> loadedTiles = new ArrayList<TileProviderRequest>();
	private final Location3D camera = new Location3D(0, 0, altitudeForLevel(1));
	private double minimumZoom;

	/** One render thread, in order, ended when idle for a second */
	private final ExecutorService renderThread = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "MapView render");
					t.setDaemon(true);
					return t;
				}
			});

	private float downX, downY;
	private boolean tapping;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/* Maps */

	public void addMapUsingMapInfo(MapInfo info) {
		synchronized (this) {
			Layer layer = new Layer();
			layer.info = info;
			layers.put(info.name, layer);
		}
		requestNeededTiles();
	}

	public synchronized void removeMap(String mapName, boolean clearCache) {
		layers.remove(mapName);
	}

	public synchronized void setTesselationThresholdForMap(String mapName, double threshold) {
		Layer layer = layers.get(mapName);
		if (layer != null) layer.tesselationThreshold = threshold;
	}

	public synchronized void addLineToVectorMap(String mapName, Location[] points, LineStyle style) {
		Layer layer = layers.get(mapName);
		if (layer != null) {
			layer.lines.add(points);
			layer.lineStyles.add(style);
		}
	}

	/* Markers */

	public synchronized void addDynamicMarkerToMap(String mapName, DynamicMarker marker) {
		Layer layer = layers.get(mapName);
		if (layer != null) layer.markers.put(marker.name, marker);
	}

	public synchronized void removeDynamicMarkerFromMap(String mapName, String markerName) {
		Layer layer = layers.get(mapName);
		if (layer != null) {
			layer.markers.remove(markerName);
			layer.hiddenMarkers.remove(markerName);
		}
	}

	public synchronized void hideDynamicMarker(String mapName, String markerName) {
		Layer layer = layers.get(mapName);
		if (layer != null) layer.hiddenMarkers.add(markerName);
	}

	public synchronized void showDynamicMarker(String mapName, String markerName) {
		Layer layer = layers.get(mapName);
		if (layer != null) layer.hiddenMarkers.remove(markerName);
	}

	public synchronized void setDynamicMarkerImage(String mapName, String markerName, Bitmap image) {
		DynamicMarker marker = getDynamicMarker(mapName, markerName);
		if (marker != null) marker.setImage(image, false);
	}

	public synchronized void setDynamicMarkerAnchorPoint(String mapName, String markerName, PointF anchorPoint) {
		DynamicMarker marker = getDynamicMarker(mapName, markerName);
		if (marker != null) marker.anchorPoint = anchorPoint;
	}

	public synchronized void setDynamicMarkerLocation(String mapName, String markerName, Location location, double animationDuration) {
		DynamicMarker marker = getDynamicMarker(mapName, markerName);
		if (marker != null) marker.location = location;
	}

	/** Read back: the marker, or null when the map or the marker is not there. */
	public synchronized DynamicMarker getDynamicMarker(String mapName, String markerName) {
		Layer layer = layers.get(mapName);
		return layer == null ? null : layer.markers.get(markerName);
	}

	/** Read back: the markers of a map, in the order they were added. */
	public synchronized List<DynamicMarker> getDynamicMarkers(String mapName) {
		Layer layer = layers.get(mapName);
		return layer == null ? new ArrayList<DynamicMarker>() : new ArrayList<DynamicMarker>(layer.markers.values());
	}

	/** Read back: true when the marker was hidden and not shown again. */
	public synchronized boolean isDynamicMarkerHidden(String mapName, String markerName) {
		Layer layer = layers.get(mapName);
		return layer != null && layer.hiddenMarkers.contains(markerName);
	}

	/* Camera */

	public synchronized void setMinimumZoom(double minimumZoom) {
		// Kept: there is no zoom gesture here for it to bound.
		this.minimumZoom = minimumZoom;
	}

	public void setLocation3D(Location3D location) {
		synchronized (this) {
			camera.latitude = location.latitude;
			camera.longitude = location.longitude;
			camera.altitude = location.altitude;
		}
		requestNeededTiles();
	}

	/** Read back: a copy of the camera. */
	public synchronized Location3D getLocation3D() {
		return new Location3D(camera.latitude, camera.longitude, camera.altitude);
	}

	/** Centres the camera on the locations, high enough to show them all inside the paddings. */
	public void setLocationThatFitsCoordinates(Location[] locations, int widthPadding, int heightPadding, double animationDuration) {
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Location location : locations) {
			double x = mercatorX(location.longitude), y = mercatorY(location.latitude);
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		int width = viewWidth(), height = viewHeight();
		double unitsPerPixel = Math.max((maxX - minX) / Math.max(1, width - 2 * widthPadding),
				(maxY - minY) / Math.max(1, height - 2 * heightPadding));
		double groundWidth = unitsPerPixel * width;
		setLocation3D(new Location3D(latitude((minY + maxY) / 2), longitude((minX + maxX) / 2),
				groundWidth / 2 / Math.tan(Math.toRadians(FIELD_OF_VIEW / 2))));
	}

	public void setLocationThatFitsCoordinates(Location upperLeft, Location lowerRight, int widthPadding, int heightPadding) {
		setLocationThatFitsCoordinates(new Location[] { upperLeft, lowerRight }, widthPadding, heightPadding, 0);
	}

	/* Conversions */

	public void getLocationForPoint(PointF point, ConvertPointCallback callback) {
		Location location;
		synchronized (this) {
			double u = unitsPerPixel();
			double x = mercatorX(camera.longitude) + (point.x - viewWidth() / 2.0) * u;
			double y = mercatorY(camera.latitude) - (point.y - viewHeight() / 2.0) * u;
			location = new Location(latitude(y), longitude(x));
		}
		callback.convertComplete(location);
	}

	public synchronized PointF convertCoordinate(Location location) {
		double u = unitsPerPixel();
		return new PointF((float) (viewWidth() / 2.0 + (mercatorX(location.longitude) - mercatorX(camera.longitude)) / u),
				(float) (viewHeight() / 2.0 - (mercatorY(location.latitude) - mercatorY(camera.latitude)) / u));
	}

	/* Tiles */

	/** TileFactory asks it before queuing: is the request's tile still under the camera? */
	public synchronized boolean tileIsNeeded(TileProviderRequest request) {
		String key = tileKey(request);
		for (Layer layer : layers.values()) {
			if (key.equals(layer.neededTile)) return true;
		}
		return false;
	}

	/** A background tile provider hands back a filled request. */
	public synchronized void tileLoadComplete(TileProviderRequest request) {
		loadedTiles.add(request);
		notifyAll();
	}

	/** Read back: the requests answered so far, oldest first. */
	public synchronized List<TileProviderRequest> getLoadedTiles() {
		return new ArrayList<TileProviderRequest>(loadedTiles);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		requestNeededTiles();
	}

	/** Asks each virtual map for the tile under the camera when it is not the one last asked. */
	private void requestNeededTiles() {
		if (!isAttachedToWindow()) return;
		final List<TileProvider> providers = new ArrayList<TileProvider>();
		final List<TileProviderRequest> requests = new ArrayList<TileProviderRequest>();
		synchronized (this) {
			for (Layer layer : layers.values()) {
				if (!(layer.info instanceof VirtualMapInfo)) continue;
				VirtualMapInfo info = (VirtualMapInfo) layer.info;
				TileProviderRequest request = requestForCamera(info.maxLevel);
				String key = tileKey(request);
				if (info.getTileProvider() == null || key.equals(layer.neededTile)) continue;
				layer.neededTile = key;
				providers.add(info.getTileProvider());
				requests.add(request);
			}
		}
		for (int i = 0; i < requests.size(); i++) {
			final TileProvider provider = providers.get(i);
			final TileProviderRequest request = requests.get(i);
			renderThread.execute(new Runnable() {
				@Override
				public void run() {
					provider.requestTile(request);
					if (!(provider instanceof BackgroundTileProvider)) {
						tileLoadComplete(request);
					}
				}
			});
		}
	}

	private TileProviderRequest requestForCamera(int maxLevel) {
		double groundWidth = 2 * camera.altitude * Math.tan(Math.toRadians(FIELD_OF_VIEW / 2));
		int z = (int) Math.round(Math.log(WORLD_WIDTH / groundWidth) / Math.log(2));
		z = Math.max(0, Math.min(maxLevel, z));
		int n = 1 << z;
		double tileSize = WORLD_WIDTH / n;
		int x = clamp((int) Math.floor((mercatorX(camera.longitude) + WORLD_WIDTH / 2) / tileSize), n);
		int y = clamp((int) Math.floor((WORLD_WIDTH / 2 - mercatorY(camera.latitude)) / tileSize), n);

		SphericalMercatorRasterTile tile = new SphericalMercatorRasterTile();
		tile.slippyX = x;
		tile.slippyY = y;
		tile.slippyZ = z;
		tile.minX = -WORLD_WIDTH / 2 + x * tileSize;
		tile.maxX = tile.minX + tileSize;
		tile.maxY = WORLD_WIDTH / 2 - y * tileSize;
		tile.minY = tile.maxY - tileSize;

		TileProviderRequest request = new TileProviderRequest();
		request.sphericalMercatorRasterTiles = new SphericalMercatorRasterTile[] { tile };
		request.bounds = new CoordinateBounds(new Location(latitude(tile.minY), longitude(tile.minX)),
				new Location(latitude(tile.maxY), longitude(tile.maxX)));
		return request;
	}

	private static int clamp(int i, int n) {
		return Math.max(0, Math.min(n - 1, i));
	}

	private static String tileKey(TileProviderRequest request) {
		SphericalMercatorRasterTile tile = request.sphericalMercatorRasterTiles[0];
		return tile.slippyZ + "/" + tile.slippyX + "/" + tile.slippyY;
	}

	/* Touch: a press and release that stays in place is a tap, hit-tested against the markers */

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			tapping = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) tapping = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_CANCEL:
			tapping = false;
			break;
		case MotionEvent.ACTION_UP:
			if (tapping && Math.hypot(event.getX() - downX, event.getY() - downY) <= slop) {
				hitTest(new PointF(event.getX(), event.getY()));
			}
			tapping = false;
			break;
		}
		return true;
	}

	private void hitTest(PointF point) {
		DynamicMarkerMapDelegate delegate = null;
		String mapName = null, markerName = null;
		PointF markerPoint = null;
		synchronized (this) {
			List<Layer> ordered = new ArrayList<Layer>(layers.values());
			Collections.sort(ordered, new Comparator<Layer>() {
				@Override
				public int compare(Layer a, Layer b) {
					return b.info.zOrder - a.info.zOrder;
				}
			});
			search:
			for (Layer layer : ordered) {
				if (!(layer.info instanceof DynamicMarkerMapInfo)) continue;
				DynamicMarkerMapInfo info = (DynamicMarkerMapInfo) layer.info;
				if (info.delegate == null || !info.hitTestingEnabled) continue;
				List<DynamicMarker> markers = new ArrayList<DynamicMarker>(layer.markers.values());
				Collections.reverse(markers);
				for (DynamicMarker marker : markers) {
					if (marker.image == null || marker.location == null || layer.hiddenMarkers.contains(marker.name)) continue;
					PointF at = convertCoordinate(marker.location);
					float anchorX = marker.anchorPoint != null ? marker.anchorPoint.x : marker.image.getWidth() / 2f;
					float anchorY = marker.anchorPoint != null ? marker.anchorPoint.y : marker.image.getHeight() / 2f;
					float localX = point.x - (at.x - anchorX), localY = point.y - (at.y - anchorY);
					if (localX >= 0 && localY >= 0 && localX < marker.image.getWidth() && localY < marker.image.getHeight()) {
						delegate = info.delegate;
						mapName = info.name;
						markerName = marker.name;
						markerPoint = new PointF(localX, localY);
						break search;
					}
				}
			}
		}
		if (delegate != null) delegate.tapOnMarker(mapName, markerName, point, markerPoint);
	}

	/* Projection */

	private double unitsPerPixel() {
		return 2 * camera.altitude * Math.tan(Math.toRadians(FIELD_OF_VIEW / 2)) / viewWidth();
	}

	private int viewWidth() {
		return Math.max(1, getWidth());
	}

	private int viewHeight() {
		return Math.max(1, getHeight());
	}

	private static double altitudeForLevel(int level) {
		return WORLD_WIDTH / (1 << level) / 2 / Math.tan(Math.toRadians(FIELD_OF_VIEW / 2));
	}

	private static double mercatorX(double longitude) {
		return EARTH_RADIUS * Math.toRadians(longitude);
	}

	private static double mercatorY(double latitude) {
		return EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	private static double longitude(double x) {
		return Math.toDegrees(x / EARTH_RADIUS);
	}

	private static double latitude(double y) {
		return Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2);
	}
}
