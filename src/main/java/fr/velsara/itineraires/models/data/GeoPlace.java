package fr.velsara.itineraires.models.data;

import fr.velsara.commons.log.L;
import fr.velsara.itineraires.models.RouteCache;
import fr.velsara.itineraires.routing.RouteManager;
import fr.velsara.itineraires.tsp.Place;

import java.util.HashMap;
import java.util.Map;

/**
 * Un Place traduit en coordonnées géographiques (latitude, longitude).<br/>
 * Servira de base pour calculer les distances réelles entre deux Places.
 */
public class GeoPlace extends Place {

    /**
     * Name of the table whose columns getFieldDefinitions() lists.
     */
    public static final String TABLE_NAME = "geoplace";

    private int id;
    private String description;
    private String address;
    private String contact;
    private PlaceType placeType;
    private boolean checked;

    /** Les Routes enregistrées depuis cette GeoPlace. */
    public Map<Integer, GeoPlacesRoute> routesCache = new HashMap<Integer, GeoPlacesRoute>();

    /** Retourne la définition des colonnes de la table geoplace utilisées pour créer la table. **/
    public static String getFieldDefinitions() {
        // Coordinates are stored as REAL columns and the id is assigned by SQLite on insert.
        return "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "longitude REAL, " +
                "latitude REAL, " +
                "name TEXT, " +
                "description TEXT, " +
                "address TEXT, " +
                "contact TEXT, " +
                "placetype_id INTEGER";
    }

    public GeoPlace() {
    }

	/** Constructeur avec les param du Place parent
	 * @param name    le nom de la GeoPlace
	 * @param latitude   la latitude de la GeoPlace
	 * @param longitude  la longitude de la GeoPlace
	 */
    public GeoPlace(String name, double latitude, double longitude) {
        this.name = name;
        // y holds the latitude and x the longitude. The getters and setters below keep this
        // mapping, so Place computations see x as longitude and y as latitude.
        y = latitude;
		x = longitude;
    }

    @Override
    public double distanceTo(Place place) {
        // Only the same instance short-circuits to 0. Two distinct GeoPlaces at the same
        // coordinates still go through the route lookup.
        if (this == place) {
            return 0;
        }
        // Every Place compared here must be a GeoPlace, otherwise the cast throws
        // ClassCastException.
        GeoPlace p = (GeoPlace) place;
        GeoPlacesRoute route = RouteCache.getRoute(this, p);
        if (route != null) {
            return route.getDistance();
        }
        // A cache miss is logged as an error because the fallback below can reach the database and
        // then the route finder, which is far slower than the cache.
        L.error("distance non précalculée!!! entre " + this + " et "  + p );

        // Distance absente du cache : on la demande au RouteManager
        return RouteManager.getInstance().getRoute(this, p).getDistance();
    }

    /** @return l'id de la GeoPlace. */
    public int getId() {
        return id;
    }

    /** Affecte l'id de la GeoPlace. */
    public void setId(int id) {
        this.id = id;
    }

    /** @return la longitude de la GeoPlace. */
    public double getLongitude() {
        return x;
    }

    /** @return la latitude de la GeoPlace. */
    public double getLatitude() {
        return y;
    }

    /** Affecte la longitude de la GeoPlace. */
    public void setLongitude(double longitude) {
        x = longitude;
    }

    /** Affecte la latitude de la GeoPlace. */
    public void setLatitude(double latitude) {
        y = latitude;
    }

    /** @return le PlaceType de la GeoPlace. */
    public PlaceType getPlaceType() {
        return placeType;
    }

    /** Affecte le PlaceType de la GeoPlace. */
    public void setPlaceType(PlaceType placeType) {
        this.placeType = placeType;
    }

	/** @return vrai si cette place est cochée. */
	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
    /** @return le nom de cette GeoPlace, pour la rendre sous la forme d'un String. */
    @Override
    public String toString() {
        // Returns the bare name, so it is null when no name was set.
        return name;
    }

    /** @return la description. */
    public String getDescription() {
        return description;
    }

    /** Affecte la description. */
    public void setDescription(String description) {
        this.description = description;
    }

    /** @return l'adresse. */
    public String getAddress() {
        return address;
    }

    /** Affecte l'adresse. */
    public void setAddress(String address) {
        this.address = address;
    }

    /** @return les coordonnées de contact. */
    public String getContact() {
        return contact;
    }

    /** Affecte les coordonnées de contact. */
    public void setContact(String contact) {
        this.contact = contact;
    }
}
