/*
 * Stand-in for OSMBonusPack's org.osmdroid.bonuspack.location.GeocoderNominatim (library not
 * served; the Nominatim server it asks is not reachable). Instead of asking a server, it searches
 * a small gazetteer of towns (name;latitude;longitude, UTF-8): the file named by the system
 * property "nominatim.gazetteer" when set, else gazetteer.csv beside this class on the class path.
 * A town matches when the query names it or when one of its words starts with the query, without
 * regard to case, accents or punctuation. Each match gives an android.location.Address with the
 * town's coordinates and the extra "display_name", as Nominatim's answers carry.
 * IOException when the gazetteer cannot be read, as the real one throws when the server cannot.
 */
package org.osmdroid.bonuspack.location;

import android.content.Context;
import android.location.Address;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Finds addresses from place names. */
public class GeocoderNominatim {

	/** System property naming a gazetteer file to read instead of the bundled one. */
	public static final String GAZETTEER_PROPERTY = "nominatim.gazetteer";

	private final Locale locale;

	public GeocoderNominatim(Context context, Locale locale, String userAgent) {
		this.locale = locale;
	}

	/** At most maxResults towns matching locationName, in the gazetteer's order. */
	public List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		List<Address> results = new ArrayList<Address>();
		String query = normalize(locationName);
		if (query.isEmpty()) {
			return results;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(openGazetteer(), StandardCharsets.UTF_8));
		try {
			String line;
			while (results.size() < maxResults && (line = reader.readLine()) != null) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split(";");
				if (fields.length < 3) {
					throw new IOException("bad gazetteer line: " + line);
				}
				String name = normalize(fields[0]);
				if ((" " + query + " ").contains(" " + name + " ") || (" " + name).contains(" " + query)) {
					results.add(toAddress(fields[0].trim(), Double.parseDouble(fields[1].trim()),
							Double.parseDouble(fields[2].trim())));
				}
			}
		} catch (NumberFormatException e) {
			throw new IOException("bad gazetteer coordinates", e);
		} finally {
			reader.close();
		}
		return results;
	}

	private InputStream openGazetteer() throws IOException {
		String path = System.getProperty(GAZETTEER_PROPERTY);
		if (path != null) {
			return new FileInputStream(path);
		}
		InputStream in = GeocoderNominatim.class.getResourceAsStream("gazetteer.csv");
		if (in == null) {
			throw new FileNotFoundException("gazetteer.csv not on the class path");
		}
		return in;
	}

	private Address toAddress(String town, double latitude, double longitude) {
		Address address = new Address(locale);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		address.setLocality(town);
		address.setAddressLine(0, town);
		Bundle extras = new Bundle();
		extras.putString("display_name", town);
		address.setExtras(extras);
		return address;
	}

	/** Lower case, without accents, words separated by single spaces. */
	private static String normalize(String s) {
		String plain = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
		return plain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
	}
}
