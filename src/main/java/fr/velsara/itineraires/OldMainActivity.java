/*
 * Old home screen: on creation it seeds the place database with 15 default places when it holds
 * none. Its buttons open the place list, the journey list, the add-place screen and the map. The
 * database is opened and closed within onCreate, and the add-place screen is started for a result
 * that is only logged.
 */
package fr.velsara.itineraires;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import fr.velsara.commons.log.L;
import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.tsp.Place;

import java.util.List;

public class OldMainActivity extends Activity {

    /**
     * Matched in onActivityResult to recognise the add-place screen's reply.
     */
    private static final int ADD_PLACE_ACTIVITY_REQUEST = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Model m = new Model(this);
        m.openDB();
        List<GeoPlace> places = m.getGeoPlaceList();

        // Runs on every creation but inserts only while the stored list is empty, so the defaults
        // are added once.
        if (places.size() == 0) {
            // Insérer des lieux par défaut
            L.main("Insertion des lieux par défaut");
            places.add(new GeoPlace("Dijon", 47.322336, 5.037388));
            places.add(new GeoPlace("Vosnes romanée", 47.149549, 4.959086));
            places.add(new GeoPlace("Auxonne", 47.195293, 5.392192));
            places.add(new GeoPlace("Chaussin", 46.967850, 5.410544));
            places.add(new GeoPlace("Poligny", 46.839121, 5.706622));
            places.add(new GeoPlace("Le Creusot", 46.796419, 4.431390));
            places.add(new GeoPlace("Autun", 46.952253, 4.299601));
            places.add(new GeoPlace("Chagny", 46.916296, 4.738117));
            places.add(new GeoPlace("Gray", 47.452601, 5.586990));
            places.add(new GeoPlace("Navilly", 46.935659, 5.145952));
            places.add(new GeoPlace("Fontaine Francaise", 47.526011, 5.367590));
            places.add(new GeoPlace("Besançon", 47.263765, 6.005749));
            places.add(new GeoPlace("Chalon", 46.778272, 4.850732));
            places.add(new GeoPlace("Rouvres en Plaine", 47.228877, 5.133141));
            places.add(new GeoPlace("Bourg-En-Bresse", 46.194658, 5.238243));

            // Each place is inserted separately; the loop variable is typed Place, hence the cast
            // back to GeoPlace.
            for (Place p : places) {
                m.insertGeoPlace((GeoPlace) p);
            }
        }
        m.closeDB();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and unsuccessful results are ignored.
        if (requestCode == ADD_PLACE_ACTIVITY_REQUEST) {
            if (resultCode == RESULT_OK) {
                L.main("lieu ajouté!");
            }
        }
    }

    public void clickPlaceList(View view) {
        Intent intent = new Intent(this, GeoPlaceListActivity.class);
        startActivity(intent);
    }

    public void clickJourneyList(View view) {
        Intent intent = new Intent(this, JourneyListActivity.class);
        startActivity(intent);
    }

    public void clickAddPlace(View view) {
        Intent i = new Intent(this, AddEditPlaceActivity.class);
        startActivityForResult(i, ADD_PLACE_ACTIVITY_REQUEST);
    }

    public void clickFindItinerary(View view) {
        Intent i = new Intent(this, MapActivity.class);
        startActivity(i);
    }
}
