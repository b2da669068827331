/*
 * Older tour map built on a CustomMap view from the us.ba3.me mapping library. onCreate sets up
 * the map and the marker bitmap, takes places from a stored journey or from a "previewTour" extra,
 * and starts a background thread. That thread adds a layer with one marker per place and fits the
 * view to their bounding box. It then fetches each leg's road from OSRM, including the leg back to
 * the start, draws each leg as its own vector layer, and adds up the legs' duration and length.
 * Map taps are converted to a geographic location and logged.
 */
package fr.velsara.itineraires;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import fr.velsara.commons.log.L;
import fr.velsara.commons.utils.DeviceUtils;
import fr.velsara.itineraires.map.CustomMap;
import fr.velsara.itineraires.map.MapUtils;
import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.Journey;
import fr.velsara.itineraires.tsp.Place;
import fr.velsara.itineraires.tsp.TSPSolver;
import fr.velsara.itineraires.tsp.Tour;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;

import us.ba3.me.ConvertPointCallback;
import us.ba3.me.Location;
import us.ba3.me.Location3D;
import us.ba3.me.VectorMapInfo;
import us.ba3.me.markers.DynamicMarker;
import us.ba3.me.markers.DynamicMarkerMapDelegate;
import us.ba3.me.markers.DynamicMarkerMapInfo;
import us.ba3.me.styles.LineStyle;

public class OldMapActivity extends Activity implements TSPSolver.TSPSolverListener, CustomMap.MapListener, DynamicMarkerMapDelegate {

    private int journeyId;
    private Journey journey;
    private List<? extends Place> places;

    private double currentTourDuration;
    private double currentTourDistance;

    private Tour currentTour;
    private boolean solverRunning = false;

    /**
     * Anchor offsets taken from the marker bitmap: half its width and its full height put the
     * bitmap's bottom centre on the place. A bitmap 48 pixels wide gives markerHalfWidth 24.
     */
    private int markerHalfWidth;
    private int markerHeight;
    private Bitmap markerBitmap;

    private double minLongitude;
    private double minLatitude;
    private double maxLongitude;
    private double maxLatitude;

    private CustomMap map;
    /**
     * Refers to the layer of the last leg added; each leg creates a new one.
     */
    private VectorMapInfo itineraryVectorMapInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        journeyId = getIntent().getIntExtra("journeyId", -1);

        // Must run before showTour, because the loading thread uses map and markerBitmap, which
        // initMap sets.
        initMap();

        if (journeyId != -1) {
            loadTour();
            showTour();
        } else {
            currentTour = getIntent().getParcelableExtra("previewTour");
            places = currentTour.getTour();
            showTour();
        }
    }

    private void loadTour() {
        Model model = new Model(this);
        model.openDB();
        if (journeyId != -1) {
            journey = model.getJourney(journeyId, true);
            places = journey.getGeoPlaces();

            setTitle("Itinéraire pour le parcours '" + journey.getName() + "'");
        } else {
            places = model.getGeoPlaceList();
            setTitle("Itinéraire pour tous les lieux");
        }
        model.closeDB();
    }

    private void initMap() {
        map = (CustomMap)findViewById(R.id.map);
        map.setMapListener(this);
        map.setupInternetMap();
        // Zoom level 9 is turned into a camera altitude by MapUtils.
        map.setLocation3D(new Location3D(47.816611, 3.729675, MapUtils.getAltitudeForZoom(9)));

        markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker);
        markerHeight = markerBitmap.getHeight();
        markerHalfWidth = markerBitmap.getWidth() >> 1;
    }

    private void showTour() {
        new Thread(new Runnable() {
            public void run() {
                asyncShowTour();
            }
        }).start();
    }

    /**
     * Runs on the thread from showTour and calls the map directly for layers, markers and lines;
     * only the view fit is posted to the UI thread.
     */
    private void asyncShowTour() {

        RoadManager roadManager = new OSRMRoadManager();

        final ArrayList<GeoPoint> waypoints = new ArrayList<GeoPoint>();
        int numPlaces = places.size();

        currentTourDistance = 0;
        currentTourDuration = 0;
        minLongitude = 180;
        minLatitude = 90;
        maxLongitude = -180;
        maxLatitude = -90;

        // One style object is shared by every leg's line.
        LineStyle lineStyle = new LineStyle();
        lineStyle.outlineWidth = 2;
        lineStyle.strokeWidth = 0;

        // All place markers go into one dynamic marker layer named "places", with this activity as
        // its delegate.
        DynamicMarkerMapInfo mapInfo = new DynamicMarkerMapInfo();
        mapInfo.name = "places";
        mapInfo.zOrder = 8;
        mapInfo.delegate = this;
        map.addMapUsingMapInfo(mapInfo);

        for(int i=0; i<numPlaces; ++i) {
            Place place = places.get(i);

            if(place.getX() < minLongitude) minLongitude = place.getX();
            if(place.getY() < minLatitude) minLatitude = place.getY();
            if(place.getX() > maxLongitude) maxLongitude = place.getX();
            if(place.getY() > maxLatitude) maxLatitude = place.getY();

            // One marker per place at latitude Y and longitude X, anchored by the offsets computed
            // in initMap.
            DynamicMarker marker = new DynamicMarker();
            marker.name = place.getName();
            marker.setImage(markerBitmap, true);
            marker.anchorPoint = new PointF(markerHalfWidth, markerHeight);
            marker.location = new Location(place.getY(), place.getX());

            map.addDynamicMarkerToMap("places", marker);
        }

        // The corners passed are north-west (max latitude, min longitude) and south-east (min
        // latitude, max longitude), with 40dp of padding on both axes.
        runOnUiThread(new Runnable() {
            public void run() {
                int padding = DeviceUtils.convertDpsToPixels(OldMapActivity.this, 40); // offset from edges of the map in pixels
                map.setLocationThatFitsCoordinates(new Location(maxLatitude, minLongitude), new Location(minLatitude, maxLongitude), padding, padding);
            }
        });

        // Leg i goes from place i to place i+1, and the last leg returns to place 0; each getRoad
        // call blocks on the network.
        for(int i=0; i<numPlaces; ++i) {
            waypoints.clear();
            Place from, to;
            from = places.get(i);
            to = places.get(i < numPlaces - 1 ? ( i+1 ) : 0);
            waypoints.add(new GeoPoint(from.getY(), from.getX()));
            waypoints.add(new GeoPoint(to.getY(), to.getX()));

            Road road = roadManager.getRoad(waypoints);

            lineStyle.outlineColor = Color.argb(220,193,15,191);

            Location[] routePoints = convertGeoPointsToLocations(road.mRouteHigh);

            // Each leg gets its own vector layer, named itinerary0, itinerary1 and so on, so layer
            // names do not repeat within one run.
            itineraryVectorMapInfo = new VectorMapInfo();
            itineraryVectorMapInfo.name = "itinerary"+i;
            itineraryVectorMapInfo.zOrder = 4;
            map.addMapUsingMapInfo(itineraryVectorMapInfo);
            map.setTesselationThresholdForMap(itineraryVectorMapInfo.name, 40);

            map.addLineToVectorMap(itineraryVectorMapInfo.name, routePoints, lineStyle);

            // The totals cover every leg, including the return to the first place.
            currentTourDuration += road.mDuration;
            currentTourDistance += road.mLength;
        }

        runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * The array is sized from the list and filled in route order, latitude first.
     */
    private Location[] convertGeoPointsToLocations(ArrayList<GeoPoint> geoPoints) {
        Location[] routeLocations = new Location[geoPoints.size()];
        int i = 0;
        for(GeoPoint pt : geoPoints){
            routeLocations[i++] = new Location(pt.getLatitude(), pt.getLongitude());
        }
        return routeLocations;
    }

    @Override
    public void onClickMap(MotionEvent evt) {
        // The screen-to-map conversion is asynchronous; its result arrives in convertComplete and
        // is only logged.
        PointF point = new PointF(evt.getX(), evt.getY());
        map.getLocationForPoint(point, new ConvertPointCallback() {
            @Override
            public void convertComplete(Location location) {
                L.main("location found ! "+location.latitude+" , "+location.longitude);
            }
        });
    }

    @Override
    public void onTouchMap(MotionEvent evt) {

    }

    @Override
    public void tapOnMarker(String mapName, String markerName, PointF screenPoint, PointF markerPoint) {

    }

    public void clickBack(View view) {
        finish();
    }

    @Override
    public void itineraryFound(Tour tour) {
        currentTour = tour;
        places = tour.getTour();
        showTour();
    }

    @Override
    public void progress(int i, int num, Tour bestTour) {

    }
}
