/*
 * Shows a tour of places on a Google map, taking the visit order either from a stored journey or
 * from a tour passed in the intent. onCreate loads the places and requests the map, and onMapReady
 * starts a background thread. That thread fetches each leg's road and posts each polyline and its
 * numbered start marker to the UI thread; the last leg returns to the first place. Markers and
 * polylines are kept in lists in leg order so the color buttons can recolor them, and a seek bar
 * centers the camera on one place at a time.
 */
package fr.velsara.itineraires;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import fr.velsara.commons.utils.DeviceUtils;
import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.Journey;
import fr.velsara.itineraires.models.data.PlaceType;
import fr.velsara.itineraires.tsp.Place;
import fr.velsara.itineraires.tsp.TSPSolver;
import fr.velsara.itineraires.tsp.Tour;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;

/**
 * Also a TSPSolver listener: itineraryFound replaces the place order with the solver's tour and
 * draws it, while progress ignores intermediate results.
 */
public class MapActivity extends Activity implements TSPSolver.TSPSolverListener, OnMapReadyCallback {

    /**
     * -1, the intent default, means no stored journey, and the tour then comes from the
     * "previewTour" extra.
     */
    private int journeyId;
    private Journey journey;
    /**
     * Places in visit order; index i is both the marker labelled i+1 and the start of leg i.
     */
    private List<? extends Place> places;

    /**
     * When true, places whose isChecked() is true get a grey marker whatever the color mode.
     */
    private boolean interactiveMode;

    private double currentTourDuration;
    private double currentTourDistance;

    private Tour currentTour;
    private boolean solverRunning = false;

    private int markerHalfWidth;
    private int markerHeight;
    private Bitmap markerBitmap;

    /**
     * Bounding box of the places, written on the loading thread and read by the camera runnable it
     * posts after the loop.
     */
    private double minLongitude;
    private double minLatitude;
    private double maxLongitude;
    private double maxLatitude;
    /**
     * Added to only on the UI thread, in leg order, so entry i belongs to place i.
     */
    private List<Polyline> polylines = new ArrayList<Polyline>();
    private List<Marker> markers = new ArrayList<Marker>();

    private GoogleMap map;
    private IconGenerator iconGenerator;

    private static int COLORS_BY_POSITION = 1;
    private static int COLORS_BY_TYPES = 2;

    /**
     * Static, so the mode chosen in one MapActivity is kept for the next one opened in the same
     * process.
     */
    public static int colorsMode = COLORS_BY_POSITION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        journeyId = getIntent().getIntExtra("journeyId", -1);
        interactiveMode = getIntent().getBooleanExtra("interactiveMode", false);

        // A stored journey is loaded from the database; if it has no places, loadTour has already
        // called finish(), so returning skips the map setup.
        if (journeyId != -1) {
            boolean dataLoaded = loadTour();
            if(!dataLoaded) {
                return;
            }
        } else {
            // Without a journey id the caller must pass a Tour parcelable under "previewTour"; its
            // getTour() order is used as is.
            currentTour = getIntent().getParcelableExtra("previewTour");
            places = currentTour.getTour();
        }

        // Created before initMap because the map callback and the marker code it starts use this
        // generator.
        iconGenerator = new IconGenerator(this);
        initMap();
    }

    // Return true if data has been found
    private boolean loadTour() {
        boolean dataFound = true;

        Model model = new Model(this);
        model.openDB();
        if (journeyId != -1) {
            journey = model.getJourney(journeyId, true);
            places = journey.getGeoPlaces();

            setTitle("Itinéraire pour " + journey.getName());
        } else {
            places = model.getGeoPlaceList();
            setTitle("Itinéraire pour tous les lieux");
        }
        // Closed before the empty check, so the database is closed on both outcomes.
        model.closeDB();

        // Null and empty lists are handled alike: a toast, finish(), and false so onCreate stops.
        if (places == null || places.size() == 0) {
            Toast.makeText(this, getString(R.string.you_must_create_places_first), Toast.LENGTH_SHORT).show();
            finish();
            dataFound = false;
        }

        return dataFound;
    }

    private void initMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later, on the UI thread, once the map is available.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        // Fixed initial view at zoom 9; the loading thread replaces it with the places' bounds
        // once computed.
        LatLng startingPoint = new LatLng(47.816611, 3.729675);

        map.setMyLocationEnabled(true);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(startingPoint, 9));

        // showTour returns at once, so legs appear one by one as the background thread fetches
        // them.
        showTour();
        initSeekBar();

        // Only the button for the other mode is made visible, so pressing it always switches mode.
        if (colorsMode == COLORS_BY_POSITION) {
            findViewById(R.id.btnColorsByTypes).setVisibility(View.VISIBLE);
            findViewById(R.id.btnColorsByPositions).setVisibility(View.GONE);
        } else if (colorsMode == COLORS_BY_TYPES) {
            findViewById(R.id.btnColorsByPositions).setVisibility(View.VISIBLE);
            findViewById(R.id.btnColorsByTypes).setVisibility(View.GONE);
        }
    }

    private void initSeekBar() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setVisibility(View.VISIBLE);
        // The range is 0 to places.size(), one step more than there are places: the last step
        // wraps to place 0 in focusOnPlace. With 5 places the bar goes 0 to 5 and 5 shows the
        // first place again.
        seekBar.setMax(places.size());
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    private void showTour() {
        // A separate thread because getRoad makes a blocking network request to an OSRM routing
        // server, which must not run on the UI thread.
        new Thread(new Runnable() {
            public void run() {
                asyncShowTour();
            }
        }).start();
    }

    /**
     * Each leg waits for its road before the next is requested, so legs reach the map in order.
     */
    private void asyncShowTour() {

        RoadManager roadManager = new OSRMRoadManager();

        final ArrayList<GeoPoint> waypoints = new ArrayList<GeoPoint>();
        int numPlaces = places.size();

        currentTourDistance = 0;
        currentTourDuration = 0;
        // Start values are the opposite extremes, so the first place always replaces all four.
        minLongitude = 180;
        minLatitude = 90;
        maxLongitude = -180;
        maxLatitude = -90;

        for(int i=0; i<numPlaces; ++i) {
            Place place = places.get(i);

            // X is longitude and Y latitude; the LatLng and GeoPoint constructors below take Y
            // first.
            if(place.getX() < minLongitude) minLongitude = place.getX();
            if(place.getY() < minLatitude) minLatitude = place.getY();
            if(place.getX() > maxLongitude) maxLongitude = place.getX();
            if(place.getY() > maxLatitude) maxLatitude = place.getY();
        }

        // Google Map calls must run on the UI thread, so the camera move is posted after the
        // bounds loop has finished.
        runOnUiThread(new Runnable() {
            public void run() {
                // move camera to focus on the pins
                LatLngBounds bounds = new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude));
                int padding = DeviceUtils.convertDpsToPixels(MapActivity.this, 20); // offset from edges of the map in pixels
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            }
        });

        // n places give n legs: leg i goes from place i to place i+1, and the last, i = n-1,
        // returns to place 0. With a single place the leg starts and ends on it.
        for(int i=0; i<numPlaces; ++i) {
            // The list is reused, so it is cleared to hold exactly the two points of this leg.
            waypoints.clear();
            Place from, to;
            from = places.get(i);
            to = places.get(i < numPlaces - 1 ? ( i+1 ) : 0);
            waypoints.add(new GeoPoint(from.getY(), from.getX()));
            waypoints.add(new GeoPoint(to.getY(), to.getX()));

            // Blocking network call, made once per leg.
            Road road = roadManager.getRoad(waypoints);

            // polylines
            PolylineOptions polylineOptions = new PolylineOptions();
            // The route geometry is converted point by point to LatLng, the type PolylineOptions
            // takes.
            polylineOptions.addAll(convertGeoPointsToLatLng(road.mRouteHigh));
            polylineOptions.width(6);

            // Colors and the marker icon are made on the UI thread, in the mode shown then: the
            // color buttons can change it while legs load, and updateColorMode uses the same icon
            // generator.
            final int index = i;
            // index/numPlaces places the leg on the color circle: with 4 places, legs get 0, 0.25,
            // 0.5 and 0.75. The marker added with the leg is for its start place.
            runOnUiThread(new Runnable() {
                public void run() {
                    polylineOptions.color(getPolylineColor((float)index/numPlaces));
                    // create polyline
                    polylines.add(map.addPolyline(polylineOptions));
                    // create marker
                    markers.add(map.addMarker(getGeoPlaceMarker(index, from, getGeoPlaceMarkerColor(from, (float)index/numPlaces))));
                }
            });
        }
    }

    /**
     * Color and padding are set on the shared IconGenerator before makeIcon, so every call sets
     * them again.
     */
    private MarkerOptions getGeoPlaceMarker(int i, Place place, int color) {
        int markerVPadding = DeviceUtils.convertDpsToPixels(this, 1);
        int markerHPadding = DeviceUtils.convertDpsToPixels(this, 2);
        int markerHPadding_BEFORE10 = DeviceUtils.convertDpsToPixels(this, 5);

        this.iconGenerator.setColor(color);
        // Zero-based indices under 10 get 5dp of horizontal padding instead of 2dp, widening the
        // bubble for short labels.
        this.iconGenerator.setContentPadding((i < 10 ? markerHPadding_BEFORE10 : markerHPadding), markerVPadding, (i < 10 ? markerHPadding_BEFORE10 : markerHPadding), markerVPadding);

        iconGenerator.setTextAppearance(R.style.MarkerFont);
        // Also stored in markerBitmap, replacing the previous icon.
        markerBitmap = iconGenerator.makeIcon(String.valueOf(i+1));

        // The snippet is the type label. A GeoPlace without a type shows "type indéterminé" only
        // in type mode and an empty text otherwise, and a place that is not a GeoPlace keeps null,
        // which becomes an empty snippet.
        String placeTypeStr = null;
        if (place instanceof GeoPlace) {
            final PlaceType placeType = ((GeoPlace)place).getPlaceType();
            if(placeType != null) {
                placeTypeStr = placeType.getLabel();
            } else {
                if(colorsMode == COLORS_BY_TYPES) {
                    placeTypeStr = "type indéterminé";
                } else {
                    placeTypeStr = "";
                }
            }
        }

        return new MarkerOptions().position(new LatLng(place.getY(), place.getX()))
                .title(place.getName())
                .snippet(placeTypeStr != null ? placeTypeStr : "")
                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
    }

    /**
     * Position mode uses the color circle; type mode, and any other mode value, give every leg the
     * same fixed color.
     */
    private int getPolylineColor(float position) {
        int color = 0xff0096e3;
        if(colorsMode == COLORS_BY_POSITION) {
            color = getCircleColor(position);
        } else if(colorsMode == COLORS_BY_TYPES) {
            color = 0xff0096e3;
        }
        return color;
    }

    /**
     * Checked places in interactive mode take priority, then the mode's color. The casts mean
     * every place must be a GeoPlace in interactive or type mode, or a ClassCastException is
     * thrown; a place without a type is black.
     */
    private int getGeoPlaceMarkerColor(Place place, float position) {
        int color = Color.BLACK;
        if(interactiveMode && ((GeoPlace)place).isChecked()) {
            color = 0xffaaaaaa;
        } else if(colorsMode == COLORS_BY_POSITION) {
            color = getCircleColor(position);
        } else if(colorsMode == COLORS_BY_TYPES) {
            PlaceType placeType = ((GeoPlace)place).getPlaceType();
            color = placeType != null ? placeType.getColor() : Color.BLACK;
        }
        return color;
    }

    /**
     * Maps a position in [0,1) to a hue: angle = 324 * position, so the last places stop short of
     * the full circle. Channels are held as cX[1] red, cX[0] green, cX[2] blue.
     */
    private int getCircleColor(float position) {
        int color;
        int[] cX = {0, 255, 0};

        // Position 0 gives angle 0 and opaque red. Position 0.5 gives angle 162: c = 2 and cD = 2,
        // so green is 255 and red 0. Blue is 42 * 255/59 = 181, giving 0xff00ffb5.
        float angle = 360 * (float)(position*0.9);
        // The cast applies before the division, as ((int) angle) / 180, so blue starts at 0 below
        // 180 degrees and at 255 from 180.
        cX[2] = (int) angle / 180 % 2 * 255;
        // c is the 60-degree sector, 0 to 5, and cD picks the channel that ramps within it.
        int c = ((int) (angle / 60)) % 6;
        int cD = (int) ((angle / 60) % 3);

        // Scale that maps 59 degrees into a sector to 255.
        float r = 255f / 59f;

        if(c >= 1 && c <= 3) cX[0] = 255;
        if(c >= 2 && c <= 4) cX[1] = 0;

        // Even sectors ramp the chosen channel up across the sector, and odd sectors ramp it down.
        if(((int) (angle / 60)) % 2 == 0) {
            cX[cD] = (int) ((angle % 60) * r);
        } else {
            cX[cD] = (int) (255f - (angle % 60) * r);
        }

        // Full alpha, then red, green and blue from cX[1], cX[0] and cX[2].
        color = 0xff000000 | cX[1] << 16 | cX[0] << 8 | cX[2];

        return color;
    }

    private List<LatLng> convertGeoPointsToLatLng(List<GeoPoint> geoPoints) {
        List<LatLng> latlngs = new ArrayList<LatLng>(geoPoints.size());
        for(GeoPoint pt : geoPoints){
            latlngs.add(new LatLng(pt.getLatitude(), pt.getLongitude()));
        }
        return latlngs;
    }

    /**
     * Runs on the UI thread, which is also where the loading thread posts its additions, so the
     * lists cannot change during this method.
     */
    private void updateColorMode() {
        // One leg per place, also while the last ones are still loading.
        int numPolylines = places.size();
        // The divisor is places.size(), as on the loading thread, so recolored legs match those
        // still to come.
        for(int i=0; i<polylines.size(); ++i) {
            polylines.get(i).setColor(getPolylineColor((float)i/(float)numPolylines));
        }

        // remove previous markers
        int numMarkers = markers.size();
        // Markers are rebuilt because their icon bitmaps have the color baked in.
        for(Marker m : markers) {
            m.remove();
        }
        markers.clear();

        // create markers, for the places already shown: the loading thread adds the others
        int numPlaces = places.size();
        // numMarkers was counted before the clear, and markers are added in place order, so these
        // are places 0 to numMarkers-1.
        for(int i=0; i<numMarkers; ++i) {
            Place p = places.get(i);

            MarkerOptions markerOptions = getGeoPlaceMarker(i, p, getGeoPlaceMarkerColor(places.get(i), (float) i / (float) numPlaces));
            markers.add(map.addMarker(markerOptions));
        }
    }

    /**
     * An index equal to places.size(), the seek bar's maximum, wraps to place 0; the zoom is left
     * unchanged.
     */
    private void focusOnPlace(int i) {
        Place p = places.get(i >= places.size() ? 0 : i);
        CameraUpdate update = CameraUpdateFactory.newLatLng(new LatLng(p.getY(), p.getX()));
        map.moveCamera(update);
    }

    /**
     * Hides the pressed button and shows the other, so only one mode switch is visible at a time.
     */
    public void clickColorsByTypes(View view) {
        colorsMode = COLORS_BY_TYPES;
        view.setVisibility(View.GONE);
        findViewById(R.id.btnColorsByPositions).setVisibility(View.VISIBLE);
        updateColorMode();
    }

    public void clickColorsByPositions(View view) {
        colorsMode = COLORS_BY_POSITION;
        view.setVisibility(View.GONE);
        findViewById(R.id.btnColorsByTypes).setVisibility(View.VISIBLE);
        updateColorMode();
    }

    public void clickBack(View view) {
        finish();
    }

    @Override
    public void itineraryFound(Tour tour) {
        // The solver's order replaces the current one, and a new loading thread draws it.
        currentTour = tour;
        places = tour.getTour();
        showTour();
    }

    @Override
    public void progress(int i, int num, Tour bestTour) {

    }

    /**
     * Every progress change moves the camera, whether it comes from the user or from code.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            focusOnPlace(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
}
