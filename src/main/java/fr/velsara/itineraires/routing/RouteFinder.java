package fr.velsara.itineraires.routing;

import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.GeoPlacesRoute;

/**
 * Interface utilisée pour récupérer une route entre deux GeoPlaces.
 */
public interface RouteFinder {

    /**
     * Retourne la route entre les GeoPlaces fournies
     * @param  from  le point de départ
     * @param  to  la destination
     * @return la route
     */
    public GeoPlacesRoute getRoute(GeoPlace from, GeoPlace to);
}
