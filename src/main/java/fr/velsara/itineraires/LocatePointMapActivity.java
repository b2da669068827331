/*
 * Lets the user pick one point on a map and returns its latitude and longitude to the caller as an
 * activity result. onCreate reads a journey id, centres the map on the start location or on
 * coordinates passed in the intent, and draws the journey's existing places as black markers,
 * fitting the view to them when there are several. A tap on empty map, a chosen geocoding result
 * or incoming coordinates each place the "current_point" marker and set currentPoint, which
 * clickValidate sends back. Taps on existing markers show an info bubble drawn into a bitmap, and
 * a short delay in onClickMap lets tapOnMarker flag such taps so they do not also move the current
 * point.
 */
package fr.velsara.itineraires;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Address;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout.Alignment;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import fr.velsara.commons.log.L;
import fr.velsara.commons.utils.BitmapUtils;
import fr.velsara.commons.utils.DeviceUtils;
import fr.velsara.commons.utils.ViewUtils;
import fr.velsara.itineraires.map.CustomMap;
import fr.velsara.itineraires.map.MapUtils;
import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.Journey;
import fr.velsara.itineraires.params.CustomApplication;

import java.io.IOException;
import java.util.List;

import org.osmdroid.bonuspack.location.GeocoderNominatim;

import us.ba3.me.ConvertPointCallback;
import us.ba3.me.Location;
import us.ba3.me.Location3D;
import us.ba3.me.markers.DynamicMarker;
import us.ba3.me.markers.DynamicMarkerMapDelegate;
import us.ba3.me.markers.DynamicMarkerMapInfo;

public class LocatePointMapActivity extends Activity implements CustomMap.MapListener, DynamicMarkerMapDelegate  {

	/**
	 * Static, so it is shared by every instance of the activity. initMap overwrites its latitude
	 * and longitude when coordinates are passed, so a later opening without coordinates starts
	 * from the last passed point instead of this default.
	 */
	private static Location3D startLocation = new Location3D(46.977, 2.076, MapUtils.getAltitudeForZoom(7));

	protected CustomMap map;

	/**
	 * -1 when the intent has no "journeyId"; showExistingPlaces then draws nothing and journey
	 * stays null.
	 */
	protected int journeyId;
	protected Journey journey;
	
	protected Bitmap placeMarkerBitmap;
	/**
	 * Half width and full height form the anchor that puts the bottom centre of the pin on the
	 * place, e.g. a 40x60 bitmap gets the anchor (20, 60).
	 */
	protected int placeMarkerHalfWidth;
	protected int placeMarkerHeight;

	protected Bitmap newPlaceMarkerBitmap;
	protected int newPlaceMarkerHalfWidth;
	protected int newPlaceMarkerHeight;

	/**
	 * Null until a point is chosen; clickValidate refuses to finish while it is null.
	 */
	protected Location currentPoint;
	protected String currentPointAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locate_point_map);

		journeyId = getIntent().getIntExtra("journeyId", -1);

		initMap();
		initMarkerOverlay();
		showExistingPlaces();
	}
	
	private void initMap() {

		map = (CustomMap) findViewById(R.id.map);
		map.setMapListener(this);

		map.setupInternetMap();
		map.setMinimumZoom(1.0e-6);
		
		newPlaceMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker);
		newPlaceMarkerHeight = newPlaceMarkerBitmap.getHeight();
		// Shifting right by one halves the width, rounding down: a width of 41 gives 20.
		newPlaceMarkerHalfWidth = newPlaceMarkerBitmap.getWidth() >> 1;

		double currentLatitude = getIntent().getDoubleExtra("latitude", 0);
		double currentLongitude = getIntent().getDoubleExtra("longitude", 0);

		// getDoubleExtra returns 0 when the extra is absent, so any coordinate equal to exactly 0
		// is treated as "no point given" and nothing is preselected.
		if (currentLatitude != 0 && currentLongitude != 0) {
			startLocation.latitude = currentLatitude;
			startLocation.longitude = currentLongitude;
			setCurrentPoint(new Location(currentLatitude, currentLongitude));
		}

		// Runs after the possible update above, so the map opens on the passed coordinates when
		// there are any.
		map.setLocation3D(startLocation);

	}
	
	/**
	 * Create the map for the markers used for the infoboxes
	 */
	private void initMarkerOverlay() {
		DynamicMarkerMapInfo mapInfo = new DynamicMarkerMapInfo();
		mapInfo.name = "info";
		// The highest zOrder here (places use 8, the current point 9), so the bubble is drawn
		// above all other markers.
		mapInfo.zOrder = 9999;
		mapInfo.hitTestingEnabled = true;
		map.addMapUsingMapInfo(mapInfo);

		DynamicMarker marker = new DynamicMarker();
		marker.name = "info";
		// Starts with an empty image and hidden; handleTapOnExistingPlaceMarker later swaps in the
		// image, anchor and location before showing it.
		marker.setImage(BitmapUtils.EMPTY_BITMAP, false);
		map.addDynamicMarkerToMap("info", marker);
		map.hideDynamicMarker("info", "info");

	}

	private void showExistingPlaces() {
		if (journeyId != -1) {
			Model model = new Model(this);
			model.openDB();
			journey = model.getJourney(journeyId, true);
			model.closeDB();

			List<GeoPlace> places = journey.getGeoPlaces();

			DynamicMarkerMapInfo mapInfo = new DynamicMarkerMapInfo();
			mapInfo.name = "existing_places";
	        mapInfo.zOrder = 8;
	        // The delegate is what routes taps on these markers to tapOnMarker.
	        mapInfo.delegate = this;

	        map.addMapUsingMapInfo(mapInfo);

	        // Decoded even when the journey has no places, before the early return below.
	        placeMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker_black);
			placeMarkerHeight = placeMarkerBitmap.getHeight();
			placeMarkerHalfWidth = placeMarkerBitmap.getWidth() >> 1;

	        if (places == null || places.size() == 0) return;

	        int i = 0;

	        Location[] locationsToZoomOn = new Location[places.size()];

	        for (GeoPlace place : places) {
	        	
	        	DynamicMarker marker = new DynamicMarker();
	        	marker.setImage(placeMarkerBitmap, true);
				marker.anchorPoint = new PointF(placeMarkerHalfWidth, placeMarkerHeight);
				marker.location = new Location(place.getLatitude(), place.getLongitude());
				// The name is the place's index in the journey's list;
				// handleTapOnExistingPlaceMarker parses it back to find the GeoPlace.
				marker.name = String.valueOf(i);
				map.addDynamicMarkerToMap("existing_places", marker);
				
				locationsToZoomOn[i] = new Location(place.getLatitude(), place.getLongitude());
				
				i++;
	        }
	        
	        // With a single place the view is not fitted and stays on the start location.
	        if (places.size() > 1) {
	        	
	        	// Ten or more places get 40 dp of padding, fewer get 80 dp, converted to pixels
	        	// for this device.
	        	int padding = DeviceUtils.convertDpsToPixels(this, places.size() >= 10 ? 40 : 80);
	        	
	    		map.setLocationThatFitsCoordinates(locationsToZoomOn, padding, padding, 0.0);
	        	
	        }

		}
	}

	/* Current point (the point selected by tapping the map) */

	protected void hideNewPlaceMarker() {
		// Removes both the marker and its map layer, so setCurrentPoint can add them again under
		// the same name.
		map.removeDynamicMarkerFromMap("current_point", "current_point");
		map.removeMap("current_point", true);
	}

	/**
	 * Each call adds a "current_point" map layer at zOrder 9 with one marker anchored by its
	 * bottom centre on loc.
	 */
	protected void setCurrentPoint(Location loc) {

		currentPoint = loc;

		DynamicMarkerMapInfo mapInfo = new DynamicMarkerMapInfo();
		mapInfo.name = "current_point";
        mapInfo.zOrder = 9;
		map.addMapUsingMapInfo(mapInfo);

        DynamicMarker marker = new DynamicMarker();
        marker.name = "current_point";
		marker.setImage(newPlaceMarkerBitmap, true);
		marker.anchorPoint = new PointF(newPlaceMarkerHalfWidth, newPlaceMarkerHeight);
		marker.location = loc;
		map.addDynamicMarkerToMap("current_point", marker);

	}

	/**************** Marker / info boxes *****************/
	
	private String lastOpenedMarker = null;

	/**
	 * When an existing place marker is tapped
	 * @param markerName the name of the tapped marker, an integer showing the index in places list
	 */
	private void handleTapOnExistingPlaceMarker(String markerName) {

		L.main("handleTapOnExistingPlacerMarker");

		// Throws NumberFormatException for a name that is not an integer; the names given in
		// showExistingPlaces are always indices.
		int placeIndex = Integer.valueOf(markerName);

		// Hides any open bubble right away, while the new bitmap is built on the worker thread.
		map.hideDynamicMarker("info", "info");

		final GeoPlace place = journey.getGeoPlaces().get(placeIndex);

		new Thread(new Runnable() {
			@Override
			public void run() {

				final Location placeLocation = new Location(place.getLatitude(), place.getLongitude());

				final PointF screenPoint = map.convertCoordinate(placeLocation);

				int maxWidth = DeviceUtils.getScreenDimensions(LocatePointMapActivity.this)[0] / 3;
				int horizontalMargin = DeviceUtils.convertDpsToPixels(LocatePointMapActivity.this, 20);
				int verticalMargin = DeviceUtils.convertDpsToPixels(LocatePointMapActivity.this, 15);

				// Chooses the side of the bubble. With a screen 1080 px wide, maxWidth is 360;
				// with a 40 px margin, a place at x=300 gives 300-360-20=-80, so the bubble is
				// flipped to the right, while x=700 gives 320 and it stays on the left.
				boolean flipped = (screenPoint.x - maxWidth - (horizontalMargin / 2)) <= 0;

				Bitmap markerBitmap = createMarkerInfoBitmap(place, maxWidth, flipped);

				int markerHeight = markerBitmap.getHeight();

				map.setDynamicMarkerImage("info", "info", markerBitmap);
				
				if (!flipped) {
					// An anchor x of the bitmap width plus the margin leaves the bubble's right
					// edge that many pixels left of the place; the y anchor lifts the bubble's
					// middle verticalMargin above it.
					map.setDynamicMarkerAnchorPoint("info", "info", new PointF(markerBitmap.getWidth() + horizontalMargin, markerHeight / 2 + verticalMargin));
				} else {
					// A negative anchor x puts the bubble's left edge horizontalMargin pixels
					// right of the place.
					map.setDynamicMarkerAnchorPoint("info", "info", new PointF(-horizontalMargin, markerHeight / 2 + verticalMargin));
				}

				map.setDynamicMarkerLocation("info", "info", placeLocation, 0);
				map.showDynamicMarker("info", "info");

			}
		}).start();
		
		// handleTapOnNoMarker only checks that some bubble has been opened at least once.
		lastOpenedMarker = markerName;

	}
	
	private void handleTapOnNoMarker() {
		if (lastOpenedMarker != null) {
			map.hideDynamicMarker("info", "info");
		}
	}

	/**
	 * The loop trims the name at its last space until the measured width fits maxWidth; that width
	 * becomes the TextView width and the full name then wraps inside it. For a name "A B C" too
	 * wide, "A B" is measured next, then "A".
	 */
	private Bitmap createMarkerInfoBitmap(GeoPlace place, int maxWidth, boolean flipped) {

		TextView textview = new TextView(this);
		textview.setGravity(Gravity.CENTER_VERTICAL);

		textview.setTextSize(15);
		textview.setTextColor(Color.BLACK);

		TextPaint tp = textview.getPaint();

		float textWidth;
		String firstLineText = place.getName();

		// Shorten the text word by word until it fits in the max width
		while (true) {
			textWidth = getHtmlTextWidth(tp, Html.fromHtml(firstLineText));
			if (textWidth > maxWidth) {
				int lastSpace = firstLineText.lastIndexOf(" ");
				// A single word wider than maxWidth ends the loop with textWidth still above
				// maxWidth, so the view gets that larger width.
				if (lastSpace < 0) break;
				firstLineText = firstLineText.substring(0, lastSpace);
			} else {
				break;
			}
		}

		L.main("firstLineText = " + firstLineText + " textWidth=" + textWidth + " maxWidth=" + maxWidth);

		LayoutParams layoutParams = new LayoutParams((int) textWidth, LayoutParams.WRAP_CONTENT);
		textview.setLayoutParams(layoutParams);

		// The whole name is set, not the trimmed first line, which only fixed the width.
		textview.setText(Html.fromHtml(place.getName()));

		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		layout.setGravity(Gravity.CENTER_VERTICAL);

		layout.addView(textview);
		ViewUtils.setBackground(layout, 
				getResources().getDrawable(!flipped ? R.drawable.infobox_marker : R.drawable.infobox_marker_flipped));

		// UNSPECIFIED lets the layout take the size of its content plus the background's padding.
		int measuredWidth = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
		int measuredHeight = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
		layout.measure(measuredWidth, measuredHeight);

		// layout() must run before draw so the child view has a position and size.
		layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(layout.getMeasuredWidth(), layout.getMeasuredHeight(), Config.ARGB_8888);

		Canvas bitmapCanvas = new Canvas(bitmap);
		bitmapCanvas.save();
		layout.draw(bitmapCanvas);
		bitmapCanvas.restore();

		return bitmap;

	}

	@SuppressWarnings("deprecation")
	private float getHtmlTextWidth(TextPaint paint, Spanned html) {
		// A 10000 px width means lines break only where the HTML itself has breaks, so the widest
		// line is the text's natural single-line width.
		StaticLayout layout = new StaticLayout(html, paint, 10000, Alignment.ALIGN_NORMAL, 1, 0, false);

		float textWidth = 0;

		int linesCount = layout.getLineCount();
		for(int i = 0; i < linesCount; i++) {
			float w = layout.getLineWidth(i);
			if(w > textWidth) {
				textWidth = w;
			}
		}

		return textWidth;	
	}

	/*
	 * Searches for address, using the Nominatim web service
	 */
	private void searchAddress(EditText addressField) {

		final String query = addressField.getText().toString();
		// Kept as the address of the point; onClickMap clears it again.
		currentPointAddress = query;
		
		new Thread(new Runnable() {
			@Override
			public void run() {

				// The geocoding request runs on a worker thread because it goes over the network;
				// results and errors return to the UI thread through runOnUiThread.
				GeocoderNominatim geocoder = new GeocoderNominatim(LocatePointMapActivity.this, CustomApplication.getLocale(), "OSMDroid");
				try {
					// Asks for at most 10 matches.
					final List<Address> results = geocoder.getFromLocationName(query, 10);

					runOnUiThread(new Runnable() {					
						@Override
						public void run() {
							handleAddressSearchResults(results);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(LocatePointMapActivity.this, getString(R.string.geocoding_service_unavailable), Toast.LENGTH_LONG).show();
						}
					});
				}

			}
		}).start();
	}

	private void handleAddressSearchResults(final List<Address> results) {

		findViewById(R.id.searchResultsWrapper).setVisibility(View.VISIBLE);

		ViewGroup resultsContainer = (ViewGroup) findViewById(R.id.searchResults);
		resultsContainer.removeAllViews();

		LayoutInflater inflater = getLayoutInflater();

		int i = 0;
		for (Address result : results) {

			TextView addressResult = (TextView) inflater.inflate(R.layout.item_select_address, null);
			addressResult.setText(formatAddress(result));
			// The view id is the result's index, which the click listener uses to look the Address
			// up in results.
			addressResult.setId(i++);
			addressResult.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					applyAddressSearchResult(results.get(view.getId()));
				}
			});
			resultsContainer.addView(addressResult);

		}

		// The cancel entry is appended after the results, also when the list is empty, and only
		// hides the list.
		TextView cancelResult = (TextView) inflater.inflate(R.layout.item_select_address, null);
		cancelResult.setText(" - annuler - ");
		cancelResult.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.searchResultsWrapper).setVisibility(View.GONE);
			}
		});
		resultsContainer.addView(cancelResult);

	}

	private String formatAddress(Address address) {

		String addressText;

		// Nominatim's display_name is preferred. Otherwise the lines from index 0 up to
		// getMaxAddressLineIndex(), the index of the last line, are joined with newlines.
		if (address.getExtras() != null && address.getExtras().getString("display_name") != null) {

			addressText = address.getExtras().getString("display_name");

		} else {

			addressText = "";
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {

				addressText += address.getAddressLine(i);
				if (i < address.getMaxAddressLineIndex()) addressText += "\n";

			}

		}

		return addressText;

	}

	private void applyAddressSearchResult(Address address) {

		findViewById(R.id.searchResultsWrapper).setVisibility(View.GONE);

		Location loc = new Location(address.getLatitude(), address.getLongitude());
		// Centres the map on the result at the altitude for zoom 18 and marks it as the current
		// point.
		Location3D loc3D = new Location3D(address.getLatitude(), address.getLongitude(), MapUtils.getAltitudeForZoom(18));

		map.setLocation3D(loc3D);
		setCurrentPoint(loc);

	}

	/**
	 * Set by tapOnMarker on the UI thread and read by the delay thread in onClickMap, hence
	 * volatile.
	 */
	private volatile boolean hasTouchedExistingPoint = false;

	@Override
	public void onTouchMap(MotionEvent evt) {
	}

	@Override
	public void onClickMap(final MotionEvent evt) {

		// Screen coordinates are captured now because the event is read only after the delay.
		final PointF point = new PointF(evt.getX(), evt.getY());

		handleTapOnNoMarker();
		// The previous selection is cleared at once, so a tap on an existing marker also clears
		// the current point.
		hideNewPlaceMarker();
		currentPoint = null;
		currentPointAddress = "";
		
		((EditText) findViewById(R.id.address)).setText("");

		// Wait a little so that a tap on an existing marker can be detected first
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					// A 100 ms window in which tapOnMarker can raise the flag; if it is raised, it
					// is reset and no point is set.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (hasTouchedExistingPoint) {
					hasTouchedExistingPoint = false;
					return;
				}

				runOnUiThread(new Runnable() {					
					@Override
					public void run() {

						// The conversion from screen point to location is asynchronous; the
						// callback places the marker.
						map.getLocationForPoint(point, new ConvertPointCallback() {
							@Override
							public void convertComplete(Location location) {
								setCurrentPoint(location);
							}
						});

					}
				});

			}
		}).start();

	}

	public void clickSearchAddress(View view) {
		this.searchAddress((EditText) findViewById(R.id.address));
	}

	public void clickValidate(View view) {

		if (currentPoint != null) {

			Intent intent = new Intent();

			intent.putExtra("latitude", currentPoint.latitude);
			intent.putExtra("longitude", currentPoint.longitude);

			setResult(RESULT_OK, intent);

			finish();

		} else {

			Toast.makeText(this, R.string.please_define_point_on_map, Toast.LENGTH_LONG).show();

		}
	}

	public void clickCancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void tapOnMarker(String mapName, String markerName, PointF screenLoc,	PointF localLocationInView) {

		L.main("tapOnMarker " +mapName + " markerName=" + markerName);

		// Only markers from the "existing_places" layer raise the flag; taps on the info bubble
		// are ignored.
		if (mapName.contains("existing_places")) {
			hasTouchedExistingPoint = true;
			handleTapOnExistingPlaceMarker(markerName);
		}

	}

}
