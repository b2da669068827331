package fr.velsara.itineraires.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import us.ba3.me.MapView;
import us.ba3.me.virtualmaps.TileDownloader;
import us.ba3.me.virtualmaps.TileFactory;
import us.ba3.me.virtualmaps.VirtualMapInfo;

/**
 * The map view of the app: tells its listener of every touch and of each tap, and shows internet
 * tiles cached on the device.
 */
public class CustomMap extends MapView {

	/**
	 * Java system property holding the tiles URL template, with {s} (sub-domain), {z}, {x} and
	 * {y}. A run points it at another tile server with -Ditineraires.tiles.url=...
	 */
	public static final String TILES_URL_PROPERTY = "itineraires.tiles.url";
	public static final String DEFAULT_TILES_URL = "https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png";
	public static final String TILES_SUBDOMAINS = "a,b,c";
	/** Folder of the tiles, in the app's cache folder */
	public static final String TILES_CACHE_FOLDER = "osm_tiles";
	private static final int TILE_WORKERS = 2;
	private static final int MAX_ZOOM_LEVEL = 18;

	public interface MapListener {
		/** Every touch event on the map */
		void onTouchMap(MotionEvent evt);

		/** A tap: a press and release that stayed in place (evt is the release) */
		void onClickMap(MotionEvent evt);
	}

	private MapListener mapListener;

	private float downX, downY;
	private boolean tapping = false;

	public CustomMap(Context context) {
		super(context);
	}

	public CustomMap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMapListener(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	/**
	 * Adds the internet tiles layer: a TileFactory whose TileDownloader workers download the tiles
	 * into the cache folder and serve the cached ones.
	 */
	public void setupInternetMap() {
		String urlTemplate = System.getProperty(TILES_URL_PROPERTY, DEFAULT_TILES_URL);

		TileFactory factory = new TileFactory(this);
		for (int i = 0; i < TILE_WORKERS; i++) {
			factory.addWorker(new TileDownloader(getContext().getCacheDir(), TILES_CACHE_FOLDER, urlTemplate, TILES_SUBDOMAINS, true, false));
		}

		VirtualMapInfo mapInfo = new VirtualMapInfo();
		mapInfo.name = "internet";
		mapInfo.zOrder = 1;
		mapInfo.maxLevel = MAX_ZOOM_LEVEL;
		mapInfo.setTileProvider(factory);
		addMapUsingMapInfo(mapInfo);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mapListener != null) {
			mapListener.onTouchMap(event);
		}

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
			// a second finger or a cancelled gesture is no tap
			tapping = false;
			break;
		case MotionEvent.ACTION_UP:
			// the listener hears of the tap before the engine hit-tests the markers under it
			if (tapping && Math.hypot(event.getX() - downX, event.getY() - downY) <= slop && mapListener != null) {
				mapListener.onClickMap(event);
			}
			tapping = false;
			break;
		}

		return super.onTouchEvent(event);
	}
}
