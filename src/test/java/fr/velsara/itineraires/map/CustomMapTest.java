/*
 * Tests the tile map view in two ways. The first test starts a local HTTP server that answers
 * /tiles/ paths with the app's marker PNG and anything else with 404. It points CustomMap at that
 * server through a system property and opens the point-locating screen three times to check
 * download, reuse of the cache and failure. The property is global, so finally restores
 * NO_TILES_SERVER. The second test feeds touch events straight to a CustomMap and counts what
 * reaches its listener.
 */
package fr.velsara.itineraires.map;

import static fr.velsara.itineraires.map.MapTestHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import fr.velsara.itineraires.LocatePointMapActivity;
import fr.velsara.itineraires.R;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.ba3.me.virtualmaps.TileProviderRequest;
import us.ba3.me.virtualmaps.TileProviderResponse;

@RunWith(RobolectricTestRunner.class)
public class CustomMapTest {

	/** Opens the point map on (latitude, longitude), at zoom 7, and waits for its tile. */
	private static TileProviderRequest tileOfMapOn(double latitude, double longitude) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocatePointMapActivity.class)
				.putExtra("latitude", latitude).putExtra("longitude", longitude);
		final CustomMap map = (CustomMap) Robolectric.buildActivity(LocatePointMapActivity.class, intent).setup().get().findViewById(R.id.map);
		// Tiles load asynchronously, so the request is read only once one has arrived.
		waitFor("tile", () -> map.getLoadedTiles().size() > 0);
		return map.getLoadedTiles().get(0);
	}

	/** x and y of the slippy tile of zoom 7 holding (latitude, longitude). */
	private static int[] tile7(double latitude, double longitude) {
		double lat = Math.toRadians(latitude);
		// Slippy-map tile numbering at zoom 7, 128 tiles a side: for Dijon, x = floor(185.04 / 360
		// × 128) = 65 and y = floor(0.3504 × 128) = 44.
		return new int[] { (int) Math.floor((longitude + 180) / 360 * 128),
				(int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * 128) };
	}

	private static File cachedTile(int[] xy) {
		File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), CustomMap.TILES_CACHE_FOLDER);
		return new File(folder, "z7x" + xy[0] + "y" + xy[1] + ".png");
	}

	@Test
	public void tilesAreDownloadedToTheCacheThenServedFromIt() throws Exception {
		InputStream png = RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.marker);
		final byte[] tile = png.readAllBytes();
		// Synchronized because the server's handler threads add to it while the test thread reads
		// it.
		final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 lets the system pick a free port, read back below to build the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			boolean found = exchange.getRequestURI().getPath().startsWith("/tiles/");
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? tile.length : -1);
			if (found) exchange.getResponseBody().write(tile);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			System.setProperty(CustomMap.TILES_URL_PROPERTY, base + "/tiles/{z}/{x}/{y}.png");

			// Dijon's tile is downloaded into the cache
			int[] xy = tile7(47.32, 5.04);
			File dijon = cachedTile(xy);
			TileProviderRequest first = tileOfMapOn(47.32, 5.04);
			assertEquals(TileProviderResponse.kTileResponseRenderFilename, first.responseType);
			assertEquals(dijon.getAbsolutePath(), first.sphericalMercatorRasterTiles[0].fileName);
			assertEquals(tile.length, dijon.length());
			// Exactly one request, for the zoom, x and y of Dijon's tile.
			assertEquals(Collections.singletonList("/tiles/7/" + xy[0] + "/" + xy[1] + ".png"), asked);

			// and served from the cache the next time
			TileProviderRequest again = tileOfMapOn(47.32, 5.04);
			assertEquals(TileProviderResponse.kTileResponseRenderFilename, again.responseType);
			assertEquals(dijon.getAbsolutePath(), again.sphericalMercatorRasterTiles[0].fileName);
			// Still one request: the second opening read the cached file.
			assertEquals(1, asked.size());

			// a failed download answers "not available" and leaves no file
			System.setProperty(CustomMap.TILES_URL_PROPERTY, base + "/missing/{z}/{x}/{y}.png");
			// Another point, so no cached tile answers and the download from /missing/ gets a 404.
			TileProviderRequest failed = tileOfMapOn(44.84, -0.58);
			assertEquals(TileProviderResponse.kTileResponseNotAvailable, failed.responseType);
			assertEquals(2, asked.size());
			assertFalse(cachedTile(tile7(44.84, -0.58)).exists());
		} finally {
			server.stop(0);
			System.setProperty(CustomMap.TILES_URL_PROPERTY, NO_TILES_SERVER);
		}
	}

	@Test
	public void onlyAPressAndReleaseInPlaceIsATap() {
		// An array and a list so the anonymous listener can update them.
		final int[] touches = new int[1];
		final List<Float> taps = new ArrayList<Float>();
		CustomMap map = new CustomMap(RuntimeEnvironment.getApplication());
		map.setMapListener(new CustomMap.MapListener() {
			@Override
			public void onTouchMap(MotionEvent evt) {
				touches[0]++;
			}

			@Override
			public void onClickMap(MotionEvent evt) {
				taps.add(evt.getX());
			}
		});

		tap(map, 100, 100);
		touch(map, 200, 100, 2, 1);   // a finger's jitter is still a tap
		touch(map, 300, 100, 80, 0);  // a drag is not
		touch(map, 400, 100, 0, 0);
		// ... nor is a press that moved away and came back
		long t = SystemClock.uptimeMillis();
		// All three events share one time; the press moves 100 pixels away and is released where
		// it began.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 600, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 500, 100, 0));

		// Three taps, at 100, 202 and 400: the jittered press reports 202, not the 200 it started
		// at, while the drag and the moved-and-returned press give none.
		assertEquals(15, touches[0]);
		assertEquals(3, taps.size());
		assertEquals(100f, taps.get(0), 0);
		assertEquals(202f, taps.get(1), 0);
		assertEquals(400f, taps.get(2), 0);
	}
}
