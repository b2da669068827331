package fr.velsara.itineraires.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.velsara.commons.log.L;
import fr.velsara.commons.models.AbstractModel;
import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.GeoPlacesRoute;
import fr.velsara.itineraires.models.data.Journey;
import fr.velsara.itineraires.models.data.PlaceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Cette classe a le rôle d'interface entre la base de donnée SqlLite et l'application. Cette
 * permet de lire, d'ecrire, de modifier ou d'effacer des donnees de la base.
 */
public class Model extends AbstractModel {

	/** Le nom de la base de donnée. */
	public static final String DB_NAME = "itineraires.db";

	/**
	 * Retourne un tableau contenant le nom des tables de la base de donnée.
	 * 
	 * @return un tableau contenant le nom des tables de la base de donnée.
	 */
	private static final String[] getTables() {
		// Kept in the same order as getFieldDefinitions(): each table name sits at the same index
		// as its field definitions. geoplace_journey_rel takes its fields from
		// Journey.getRelationFieldDefinitions().
		return new String[] { "geoplace", "geoplaces_route", "journey", "geoplace_journey_rel", "placetype" };
	}

	/**
	 * Retourne un tableau contenant la liste des champs qui compose la base de donnée.
	 * 
	 * @return un tableau contenant la liste des champs qui compose la base de donnée.
	 */
	private static final String[] getFieldDefinitions() {
		return new String[] { GeoPlace.getFieldDefinitions(), //
				GeoPlacesRoute.getFieldDefinitions(), //
				Journey.getFieldDefinitions(), //
				Journey.getRelationFieldDefinitions(), //
				PlaceType.getFieldDefinitions() };
	}

	/**
	 * Constructeur du modèle.
	 * 
	 * @param context
	 *            Le contexte de l'application.
	 * @param renew
	 *            transmis au modèle parent.
	 */
	public Model(Context context, boolean renew) {
		super(context, renew, DB_NAME);
	}

	/**
	 * Constructeur du modèle. Le model de donnée est contenu dans la base de donnée.
	 * 
	 * @param context
	 *            le contexte de l'application.
	 */
	public Model(Context context) {
		super(context, DB_NAME);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both arrays are assigned here, just before super.onCreate(db), so they are already in
		// place when the parent creates the tables.
		tables = getTables();
		fields = getFieldDefinitions();
		super.onCreate(db);
	}

	/**
	 * Insert un point geographique dans la base de donne et retourne son identifiant.
	 * 
	 * @param g
	 *            le point geographique a inserer.
	 * @return l'identifiant du point si il a reussi a etre insere dans la base, -1 sinon.
	 */
	public long insertGeoPlace(GeoPlace g) {
		// values is one shared field reused by every write, so it is cleared first. Otherwise
		// columns left from an earlier call would be written into this row.
		values.clear();
		values.put("longitude", g.getLongitude());
		values.put("latitude", g.getLatitude());
		values.put("name", g.getName());
		values.put("description", g.getDescription());
		values.put("address", g.getAddress());
		values.put("contact", g.getContact());
		// Without a place type, -1 is stored. On read, extractGeoPlace passes it to getPlaceType,
		// which gives null when no placetype row has that id.
		values.put("placetype_id", g.getPlaceType() != null ? g.getPlaceType().getId() : -1);
		return db.insert("geoplace", null, values);
	}

	/**
	 * Insert un trajet entre deux points geographique dans la base.
	 * 
	 * @param route
	 *            le trajet a inserer dans la base.
	 * @return l'identifiant du trajet si il a reussi a etre insere dans la base, -1 sinon.
	 */
	public long insertGeoPlacesRoute(GeoPlacesRoute route) {
		values.clear();
		values.put("a_id", route.getFromId());
		values.put("b_id", route.getToId());
		values.put("distance", route.getDistance());
		values.put("duration", route.getDuration());
		return db.insert("geoplaces_route", null, values);
	}

	/**
	 * Insert un parcours dans la base de donnee, ainsi que les relations entre le parcours et ses points geographique.
	 * 
	 * @param journey
	 *            le parcours a inserer dans la base.
	 * @return l'identifiant du parcours si il a reussi a etre insere dans la base, -1 sinon.
	 */
	public long insertJourney(Journey journey) {
		values.clear();
		values.put("name", journey.getName());
		values.put("description", journey.getDescription());
		values.put("totalDistance", journey.getTotalDistance());
		values.put("totalDuration", journey.getTotalDuration());
		// The relations below use the id just returned. They are inserted even when this insert
		// returns -1.
		long id = db.insert("journey", null, values);
		// On associe chaque point geographique du parcours au parcours
		if (journey.getGeoPlaces() != null) {
			for (GeoPlace g : journey.getGeoPlaces()) {
				insertGeoPlaceJourneyRelation(g.getId(), (int) id);
			}
		}
		return id;
	}

	/**
	 * Insert une relation qui permet d'associer un point geographique a un parcours.
	 * 
	 * @param placeId
	 *            l'identifiant du point geographique.
	 * @param journeyId
	 *            l'identifiant du parcours.
	 */
	public void insertGeoPlaceJourneyRelation(int placeId, int journeyId) {
		values.clear();
		values.put("geoplace_id", placeId);
		values.put("journey_id", journeyId);
		// The place is appended after the current last position. For example, with positions 1, 2
		// and 3 the new one gets 4. An empty journey gives 0 + 1 = 1.
		values.put("position", getMaxGeoPlacePosition(journeyId) + 1);
		db.insert("geoplace_journey_rel", null, values);
	}

	/**
	 * Insert une relation qui permet d'associer un point geographique a un parcours.
	 * 
	 * @param geoPlace
	 *            le point geographique.
	 * @param journey
	 *            le parcours.
	 */
	public void insertGeoPlaceJourneyRelation(GeoPlace geoPlace, Journey journey) {
		insertGeoPlaceJourneyRelation(geoPlace.getId(), journey.getId());
	}

	/**
	 * Insert un type de point geographique dans la base et retourne son identifiant.
	 * 
	 * @param placeType
	 *            le type de point geographique a inserer.
	 * @return l'identifiant du type de point geographique si il a reussi a etre insere dans la base, -1 sinon.
	 */
	public long insertPlaceType(PlaceType placeType) {
		values.clear();
		values.put("label", placeType.getLabel());
		values.put("color", placeType.getColor());
		return db.insert("placetype", null, values);
	}

	/**
	 * Permet d'obtenir la valeur maximum de la position d'un point geographique dans un parcours.
	 * 
	 * @param journeyId
	 *            l'identifiant du parcours.
	 * @return la valeur maximum de la position d'un point geographique dans un parcours.
	 */
	public int getMaxGeoPlacePosition(int journeyId) {
		// Stays 0 when the journey has no relation row, so the first appended place gets position
		// 1.
		int position = 0;
		String[] columns = { "position" };
		String where = "journey_id=" + journeyId;
		String orderBy = "position desc";
		String limit = "1";
		// Sorting by position descending with a limit of 1 leaves only the highest position.
		Cursor c = db.query(true, "geoplace_journey_rel", columns, where, null, null, null, orderBy, limit);
		if (c.moveToFirst()) {
			position = c.getInt(0);
			L.main("getMaxGeoPlacePosition for " + journeyId + " => position=" + position);
		}
		c.close();
		return position;
	}

	/**
	 * Mis a jour d'un point geographique dans la base de donnee.
	 * 
	 * @param g
	 *            le point geographique a mettre a jour.
	 */
	public void updateGeoPlace(GeoPlace g) {
		values.clear();
		values.put("longitude", g.getLongitude());
		values.put("latitude", g.getLatitude());
		values.put("name", g.getName());
		values.put("description", g.getDescription());
		values.put("address", g.getAddress());
		values.put("contact", g.getContact());
		values.put("placetype_id", g.getPlaceType() != null ? g.getPlaceType().getId() : -1);
		String where = "id=" + g.getId();
		db.update("geoplace", values, where, null);
	}

	/**
	 * Mis a jour d'un parcours dans la base de donnee.
	 * 
	 * @param journey
	 *            le parcours a mettre a jour.
	 */
	public void updateJourney(Journey journey) {
		values.clear();
		values.put("name", journey.getName());
		values.put("description", journey.getDescription());
		values.put("totalDistance", journey.getTotalDistance());
		values.put("totalDuration", journey.getTotalDuration());
		String where = "id=" + journey.getId();
		db.update("journey", values, where, null);
	}

	/**
	 * Mis a jour d'une relation entre un point geographique et un parcours dans la base de donnee.
	 * 
	 * @param placeId
	 *            l'identifiant du point geographique.
	 * @param journeyId
	 *            l'identifiant du parcours.
	 * @param position
	 *            la position du pont geographique dans le parcours.
	 */
	public void updateGeoPlaceJourneyRelation(int placeId, int journeyId, int position) {
		values.clear();
		values.put("position", position);
		// Every row for this place and journey pair is updated. A place linked twice to the same
		// journey gets the same position on both rows.
		String where = "geoplace_id=" + placeId + " and " + "journey_id=" + journeyId;
		db.update("geoplace_journey_rel", values, where, null);
	}

	/**
	 * Mis a jour d'une relation entre un point geographique et un parcours dans la base de donnee.
	 * 
	 * @param placeId
	 *            l'identifiant du point geographique.
	 * @param journeyId
	 *            l'identifiant du parcours.
	 * @param checked
	 *            la valeur indiquant si le point a ete visite ou pas.
	 */
	public void updateGeoPlaceJourneyRelation(int placeId, int journeyId, boolean checked) {
		values.clear();
		// The boolean is stored as an integer, and getJourney reads it back as checked == 1.
		values.put("checked", checked);
		String where = "geoplace_id=" + placeId + " and " + "journey_id=" + journeyId;
		db.update("geoplace_journey_rel", values, where, null);
	}

	/**
	 * Mis a jour d'un type de point geographique dans la base de donnee.
	 * 
	 * @param p
	 *            le type de point geographique a mettre a jour.
	 */
	public void updatePlaceType(PlaceType p) {
		values.clear();
		values.put("label", p.getLabel());
		values.put("color", p.getColor());
		String where = "id=" + p.getId();
		db.update("placetype", values, where, null);
	}

	/**
	 * Mis a jour d'un trajet entre 2 points dans la base de donnee.
	 * 
	 * @param route
	 *            la trajet entre 2 points a mettre a jour.
	 */
	public void updateGeoPlacesRoute(GeoPlacesRoute route) {
		values.clear();
		values.put("a_id", route.getFromId());
		values.put("b_id", route.getToId());
		values.put("distance", route.getDistance());
		values.put("duration", route.getDuration());
		// The row is found by its endpoints, not by its id. a_id and b_id are rewritten with the
		// values they already match.
		String where = "a_id=" + route.getFromId() + " AND " + "b_id=" + route.getToId();
		db.update("geoplaces_route", values, where, null);
	}

	/**
	 * Retourne une valeur indiquant si la base de donnee contient ou pas des parcours.
	 * 
	 * @return vrai si la base de donnee contient un parcours ; Faux sinon.
	 */
	public boolean hasAtLeastOneJourney() {
		// count(*) always returns exactly one row, so the result of moveToFirst is not checked.
		Cursor c = db.rawQuery("select count(*) from journey", null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count > 0;
	}

	/**
	 * Retourne la liste des points geographique contenus dans la base.
	 * 
	 * @return la liste des points geographique contenus dans la base.
	 */
	public ArrayList<GeoPlace> getGeoPlaceList() {
		Cursor c = db.query(true, "geoplace", null, null, null, null, null, null, null);
		ArrayList<GeoPlace> geoPlaces = new ArrayList<GeoPlace>(c.getCount());
		while (c.moveToNext()) {
			geoPlaces.add(extractGeoPlace(c));
		}
		c.close();
		return geoPlaces;
	}

	/**
	 * Retourne la liste de tous les trajet contenus dans la base.
	 * 
	 * @return la liste de tous les trajet contenus dans la base.
	 */
	public List<GeoPlacesRoute> getAllGeoPlacesRouteList() {
		Cursor c = db.query(true, "geoplaces_route", null, null, null, null, null, null, null);
		ArrayList<GeoPlacesRoute> geoPlacesRoutes = new ArrayList<GeoPlacesRoute>(c.getCount());
		while (c.moveToNext()) {
			geoPlacesRoutes.add(extractGeoPlacesRoute(c));
		}
		c.close();
		return geoPlacesRoutes;
	}

	/**
	 * Retourne la liste des trajet contenus dans la base associes a un point geographique.
	 * 
	 * @param geoPlaceA
	 *            le point geographique de depart.
	 * @return la liste des trajet contenus dans la base associes a un point geographique.
	 */
	public List<GeoPlacesRoute> getGeoPlacesRouteList(GeoPlace geoPlaceA) {
		String where = "a_id=" + geoPlaceA.getId();
		Cursor c = db.query(true, "geoplaces_route", null, where, null, null, null, null, null);
		List<GeoPlacesRoute> routes = new ArrayList<GeoPlacesRoute>(c.getCount());
		while (c.moveToNext()) {
			routes.add(extractGeoPlacesRoute(c));
		}
		c.close();
		return routes;
	}

	/**
	 * Retourne la liste de tous les parcours contenus dans la base.
	 * 
	 * @return la liste de tous les parcours contenus dans la base.
	 */
	public ArrayList<Journey> getJourneyList() {
		Cursor c = db.query(true, "journey", null, null, null, null, null, null, null);
		ArrayList<Journey> journeys = new ArrayList<Journey>(c.getCount());
		while (c.moveToNext()) {
			journeys.add(extractJourney(c));
		}
		c.close();
		return journeys;
	}

	/**
	 * Retourne la liste de tous les types de points geographique contenus dans la base.
	 * 
	 * @return la liste de tous les types de points geographique contenus dans la base.
	 */
	public List<PlaceType> getPlaceTypeList() {
		// id breaks ties between equal labels, so the order is the same on every call.
		String orderBy = "label asc, id asc";
		Cursor c = db.query(true, "placetype", null, null, null, null, null, orderBy, null);
		ArrayList<PlaceType> placeTypes = new ArrayList<PlaceType>(c.getCount());
		while (c.moveToNext()) {
			placeTypes.add(extractPlaceType(c));
		}
		c.close();
		return placeTypes;
	}

	/**
	 * Retourne le point geographique contenu dans la base associe avec l'identifiant fourni.
	 * 
	 * @param id
	 *            l'indentifiant du point geographique.
	 * @param withRelations
	 *            non utilisé.
	 * @return le point geographique contenu dans la base associe avec l'identifiant fourni.
	 */
	public GeoPlace getGeoPlace(int id, boolean withRelations) {
		GeoPlace geoPlace = null;
		String where = "id=" + id;
		Cursor c = db.query(true, "geoplace", null, where, null, null, null, null, null);
		// Returns null when no place has this id.
		if (c.getCount() != 0) {
			c.moveToFirst();
			geoPlace = extractGeoPlace(c);
		}
		c.close();
		return geoPlace;
	}

	/**
	 * Retourne le trajet entre 2 points geographique contenu dans la base associe avec l'identifiant fourni.
	 * 
	 * @param geoPlaceA
	 *            le point geographique qui represente le debut du trajet.
	 * @param geoPlaceB
	 *            le point geographique qui represente la fin du trajet.
	 * @return le trajet entre 2 points geographique contenu dans la base associe avec l'identifiant fourni.
	 */
	public GeoPlacesRoute getGeoPlacesRoute(GeoPlace geoPlaceA, GeoPlace geoPlaceB) {
		GeoPlacesRoute r = null;
		// If several routes share the same endpoints, only the first row is used.
		String where = "a_id=" + geoPlaceA.getId() + " AND " + "b_id=" + geoPlaceB.getId();
		Cursor c = db.query(true, "geoplaces_route", null, where, null, null, null, null, null);
		if (c.getCount() != 0) {
			c.moveToFirst();
			r = extractGeoPlacesRoute(c, geoPlaceA, geoPlaceB);
		}
		c.close();
		return r;
	}

	/**
	 * Retourne le parcours contenu dans la base associe avec l'identifiant fourni.
	 * 
	 * @param id
	 *            l'indentifiant du parcours.
	 * @param withRelations
	 *            indique si il faut extraire les points geographique associes au parcours.
	 * @return le parcours contenu dans la base associe avec l'identifiant fourni.
	 */
	public Journey getJourney(int id, boolean withRelations) {
		Journey journey = null;
		String where = "id=" + id;
		Cursor c = db.query(true, "journey", null, where, null, null, null, null, null);
		// Returns null when no journey has this id, and no relations are loaded.
		if (c.getCount() == 0) {
			c.close();
			return journey;
		} else {
			c.moveToFirst();
		}
		journey = extractJourney(c);
		c.close();
		if (withRelations) {
			where = "journey_id=" + id;
			// id orders relations that share the same position, which can happen after manual
			// updates of the position.
			String orderBy = "position asc, id asc";
			c = db.query(true, "geoplace_journey_rel", null, where, null, null, null, orderBy, null);
			if (c.getCount() > 0) {
				List<GeoPlace> geoPlaces = new ArrayList<GeoPlace>();
				while (c.moveToNext()) {
					// Each relation row runs one query for the place and, through extractGeoPlace,
					// one more for its type.
					GeoPlace geoPlace = getGeoPlace(c.getInt(c.getColumnIndex("geoplace_id")), false);
					// checked is a per-journey flag kept on the relation, not on the place, so it
					// is set after the place is loaded.
					geoPlace.setChecked(c.getInt(c.getColumnIndex("checked")) == 1);
					geoPlaces.add(geoPlace);
				}
				// With no relation row, setGeoPlaces is not called and the journey keeps whatever
				// list it was built with.
				journey.setGeoPlaces(geoPlaces);
			}
		}
		c.close();
		return journey;
	}

	/**
	 * Retourne le type de point geographique contenu dans la base associe avec l'identifiant fourni.
	 * 
	 * @param id
	 *            l'indentifiant du type de point geographique.
	 * @param withRelations
	 *            indique si il faut extraire les points geographique associes a la propriete.
	 * @return le type de point geographique contenu dans la base associe avec l'identifiant fourni.
	 */
	public PlaceType getPlaceType(int id, boolean withRelations) {
		PlaceType placeType = null;
		String where = "id=" + id;
		Cursor c = db.query(true, "placetype", null, where, null, null, null, null, null);
		if (c.getCount() == 0) {
			c.close();
			return placeType;
		} else {
			c.moveToFirst();
		}
		placeType = extractPlaceType(c);
		c.close();
		if (withRelations) {
			where = "placetype_id=" + id;
			c = db.query(true, "geoplace", null, where, null, null, null, null, null);
			if (c.getCount() > 0) {
				List<GeoPlace> geoPlaces = new ArrayList<GeoPlace>();
				while (c.moveToNext()) {
					GeoPlace geoPlace = extractGeoPlace(c);
					geoPlaces.add(geoPlace);
				}
				// With no place of this type, setGeoPlaces is not called. deletePlaceType checks
				// the list for null for this reason.
				placeType.setGeoPlaces(geoPlaces);
			}
			c.close();
		}
		return placeType;
	}

	/**
	 * Cree un point geographique a partir d'un curseur.
	 * 
	 * @param c
	 *            le curseur contentant les donnees du point geographiques.
	 * @return le point geographique.
	 */
	private GeoPlace extractGeoPlace(Cursor c) {
		GeoPlace g = new GeoPlace();
		g.setId(c.getInt(c.getColumnIndex("id")));
		g.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
		g.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
		g.setName(c.getString(c.getColumnIndex("name")));
		g.setDescription(c.getString(c.getColumnIndex("description")));
		g.setAddress(c.getString(c.getColumnIndex("address")));
		g.setContact(c.getString(c.getColumnIndex("contact")));
		// Each place extracted runs one more query for its type. A stored -1 gives a null type.
		g.setPlaceType(getPlaceType(c.getInt(c.getColumnIndex("placetype_id")), false));
		return g;
	}

	/**
	 * Cree un trajet entre 2 points a partir d'un curseur.
	 * 
	 * @param c
	 *            le curseur contentant les donnees du trajet.
	 * @return le trajet entre 2 points.
	 */
	private GeoPlacesRoute extractGeoPlacesRoute(Cursor c) {
		GeoPlacesRoute r = new GeoPlacesRoute();
		r.setId(c.getInt(c.getColumnIndex("id")));
		r.setFromId(c.getInt(c.getColumnIndex("a_id")));
		r.setToId(c.getInt(c.getColumnIndex("b_id")));
		r.setDistance(c.getDouble(c.getColumnIndex("distance")));
		r.setDuration(c.getDouble(c.getColumnIndex("duration")));
		// polyline is read here, but no insert or update in this class writes that column.
		r.setPolyline(c.getString(c.getColumnIndex("polyline")));
		return r;
	}

	/**
	 * Cree un trajet entre 2 points connus a partir d'un curseur.
	 * 
	 * @param c
	 *            le curseur contentant les donnees du trajet.
	 * @return le trajet entre 2 points.
	 */
	private GeoPlacesRoute extractGeoPlacesRoute(Cursor c, GeoPlace geoPlaceA, GeoPlace geoPlaceB) {
		GeoPlacesRoute r = new GeoPlacesRoute();
		r.setId(c.getInt(c.getColumnIndex("id")));
		// The endpoints come from the arguments rather than the a_id and b_id columns. They match
		// those columns only because the caller's query filtered on these ids.
		r.setFromId(geoPlaceA.getId());
		r.setToId(geoPlaceB.getId());
		r.setDuration(c.getDouble(c.getColumnIndex("duration")));
		r.setDistance(c.getDouble(c.getColumnIndex("distance")));
		r.setPolyline(c.getString(c.getColumnIndex("polyline")));
		return r;
	}

	/**
	 * Cree un parcours a partir d'un curseur.
	 * 
	 * @param c
	 *            le curseur contentant les donnees du parcours.
	 * @return le parcours.
	 */
	private Journey extractJourney(Cursor c) {
		Journey journey = new Journey();
		journey.setId(c.getInt(c.getColumnIndex("id")));
		journey.setName(c.getString(c.getColumnIndex("name")));
		journey.setDescription(c.getString(c.getColumnIndex("description")));
		journey.setTotalDistance(c.getDouble(c.getColumnIndex("totalDistance")));
		journey.setTotalDuration(c.getDouble(c.getColumnIndex("totalDuration")));
		return journey;
	}

	/**
	 * Cree un type de point geographique a partir d'un curseur.
	 * 
	 * @param c
	 *            le curseur contentant les donnees du type de point geographique.
	 * @return le type de point geographique.
	 */
	private PlaceType extractPlaceType(Cursor c) {
		PlaceType type = new PlaceType();
		type.setId(c.getInt(c.getColumnIndex("id")));
		type.setLabel(c.getString(c.getColumnIndex("label")));
		type.setColor(c.getInt(c.getColumnIndex("color")));
		return type;
	}

	/**
	 * Supprime un point geographique de la base de donnee.
	 * 
	 * @param id
	 *            l'identifiant du point geographique a effacer.
	 */
	public void deleteGeoPlace(int id) {
		// Rows that refer to the place are removed by hand: routes starting or ending at it, and
		// its journey relations. Positions of the places left in a journey are not renumbered, so
		// gaps can remain, but the ascending order still holds.
		String[] args = new String[] { id + "" };
		db.delete("geoplace", "id=?", args);
		db.delete("geoplaces_route", "a_id=?", args);
		db.delete("geoplaces_route", "b_id=?", args);
		db.delete("geoplace_journey_rel", "geoplace_id=?", args);
	}

	/**
	 * Supprime un parcours de la base de donnee.
	 * 
	 * @param id
	 *            l'identifiant du parcours a effacer.
	 */
	public void deleteJourney(int id) {
		String[] args = new String[] { id + "" };
		// Only the journey and its relations are removed. The places themselves are kept, since
		// other journeys may use them.
		db.delete("journey", "id=?", args);
		db.delete("geoplace_journey_rel", "journey_id=?", args);
	}

	/**
	 * Supprime une relation entre un point geographique et un parcour de la base de donnee.
	 * 
	 * @param placeId
	 *            l'identifiant du point geographique.
	 * @param journeyId
	 *            l'identifiant du parcours.
	 */
	public void deleteGeoPlaceJourneyRelation(int placeId, int journeyId) {
		String[] args = new String[] { placeId + "", journeyId + "" };
		// The remaining positions are not renumbered. The next append still goes after the highest
		// position.
		db.delete("geoplace_journey_rel", "geoplace_id=? and journey_id=?", args);
	}

	/**
	 * Supprime un type de point geographique de la base de donnee
	 * 
	 * @param id
	 *            l'identifiant du type de point geographique a effacer.
	 */
	public void deletePlaceType(int id) {
		String[] args = new String[] { id + "" };
		// Loaded with relations so that the places using this type are known before the type row
		// is removed.
		PlaceType placeType = getPlaceType(id, true);
		List<GeoPlace> geoPlaces = placeType.getGeoPlaces();
		if (geoPlaces != null) {
			for (GeoPlace p : geoPlaces) {
				// A null type makes updateGeoPlace store -1, so no place keeps pointing at the
				// deleted type.
				p.setPlaceType(null);
				updateGeoPlace(p);
			}
		}
		db.delete("placetype", "id=?", args);
	}
}
