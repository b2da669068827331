package fr.velsara.itineraires.tsp;

import android.os.Parcel;
import android.os.Parcelable;

import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.PlaceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Une tournée : les lieux dans l'ordre de visite, le dernier revenant au premier.
 * <p/>
 * Parcelable pour qu'une tournée non enregistrée puisse être passée à la carte : chaque GeoPlace
 * y garde son id, son nom, ses coordonnées, son type et son état coché.
 */
public class Tour implements Parcelable {

	/** Les lieux dans l'ordre de visite. Les appelants peuvent faire tourner cette liste sur place. */
	private ArrayList<Place> tour;

	/** Crée une tournée qui visite les lieux dans l'ordre de la liste fournie (la liste est copiée). */
	public Tour(List<? extends Place> places) {
		tour = new ArrayList<Place>(places);
	}

	/** @return les lieux dans l'ordre de visite. */
	public ArrayList<Place> getTour() {
		return tour;
	}

	/** @return la distance de la boucle complète, retour du dernier lieu au premier compris. */
	public double getDistance() {
		double distance = 0;
		int size = tour.size();
		for (int i = 0; i < size; i++) {
			distance += tour.get(i).distanceTo(tour.get(i + 1 < size ? i + 1 : 0));
		}
		return distance;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(tour.size());
		for (Place p : tour) {
			boolean geo = p instanceof GeoPlace;
			dest.writeInt(geo ? 1 : 0);
			dest.writeString(p.getName());
			dest.writeDouble(p.getX());
			dest.writeDouble(p.getY());
			if (geo) {
				GeoPlace g = (GeoPlace) p;
				dest.writeInt(g.getId());
				dest.writeInt(g.isChecked() ? 1 : 0);
				PlaceType type = g.getPlaceType();
				dest.writeInt(type != null ? 1 : 0);
				if (type != null) {
					dest.writeInt(type.getId());
					dest.writeString(type.getLabel());
					dest.writeInt(type.getColor());
				}
			}
		}
	}

	private Tour(Parcel in) {
		int size = in.readInt();
		tour = new ArrayList<Place>(size);
		for (int i = 0; i < size; i++) {
			boolean geo = in.readInt() == 1;
			String name = in.readString();
			double x = in.readDouble();
			double y = in.readDouble();
			if (geo) {
				GeoPlace g = new GeoPlace(name, y, x);
				g.setId(in.readInt());
				g.setChecked(in.readInt() == 1);
				if (in.readInt() == 1) {
					PlaceType type = new PlaceType();
					type.setId(in.readInt());
					type.setLabel(in.readString());
					type.setColor(in.readInt());
					g.setPlaceType(type);
				}
				tour.add(g);
			} else {
				tour.add(new Place(name, x, y));
			}
		}
	}

	public static final Parcelable.Creator<Tour> CREATOR = new Parcelable.Creator<Tour>() {
		public Tour createFromParcel(Parcel in) {
			return new Tour(in);
		}

		public Tour[] newArray(int size) {
			return new Tour[size];
		}
	};
}
