package fr.velsara.itineraires;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.velsara.commons.utils.PrefsUtils;
import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.RouteCache;
import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.GeoPlacesRoute;
import fr.velsara.itineraires.models.data.Journey;
import fr.velsara.itineraires.routing.RouteManager;
import fr.velsara.itineraires.tsp.Place;
import fr.velsara.itineraires.tsp.TSPSolver;
import fr.velsara.itineraires.tsp.Tour;
import fr.velsara.itineraires.utils.JourneyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen that runs the TSP search for one journey, shows the best tour so far, and can save it as
 * the journey's place order. A background thread fills the route cache, then starts the solver,
 * which reports back through the TSPSolverListener callbacks.
 */
public class FindItineraryActivity extends BaseActivity implements TSPSolver.TSPSolverListener {
	private int journeyId;
	private int firstPlaceId;
	private Journey journey;
	private List<GeoPlace> places;
	private List<? extends Place> currentTourPlaces;
	private ProgressBar progressBar;
	private boolean newItineraryShouldBeBetter = false;
	private boolean routesPrecached = false;
	private boolean solverRunning = false;
	private boolean isAlive = true;
	private ListView listView;
	private TextView tvDetail;
	private TSPSolver tspSolver;
	private Animation animFadeIn;
	private Animation animFadeOut;
	private View btnStopAndKeepCurrentItineraryWrapper;
	private Tour currentTour;
	private double currentTourDistance;
	private double currentTourDuration;
	private NotificationManager notifyManager;
	private NotificationCompat.Builder notificationBuilder;
	private PendingIntent progressNotificationIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_itinerary);
		
		// Retrieve journeyId passed by Intent
		journeyId = getIntent().getIntExtra("journeyId", -1);
		// -1 means no fixed starting place, so reorderTourWithStartingPlace leaves the solver's
		// order as it is.
		firstPlaceId = getIntent().getIntExtra("firstPlaceId", -1);
		
		// Retrieve journey from database
		Model model = new Model(this);
		model.openDB();
		journey = model.getJourney(journeyId, true);
		model.closeDB();
		
		// Make sure places count is greater than zero
		places = journey.getGeoPlaces();
		currentTourPlaces = places;
		// With no places the activity finishes at once and none of the views or the notification
		// manager below are set up. onDestroy checks notifyManager for null for this reason.
		if(places == null || places.size() == 0) {
			Toast.makeText(this, R.string.you_must_create_places_first, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Set initial values for tour
			currentTourDistance = journey.getTotalDistance();
			currentTourDuration = journey.getTotalDuration();
			
			// Find most important components
			progressBar = (ProgressBar)findViewById(R.id.progressBar1);
			tvDetail = (TextView)findViewById(R.id.detail);
			btnStopAndKeepCurrentItineraryWrapper = findViewById(R.id.btnStopAndKeepCurrentItineraryWrapper);
			
			// Set the adapter
			listView = (ListView)findViewById(R.id.listView);
			listView.setAdapter(new CustomAdapter(this));
			
			// Load animations
			animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
			animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
			
			// Show current tour
			showCurrentTourDetails();
			
			// If a tour already exists, a new one must be shorter
			if(journey.getTotalDistance() > 0) {
				// A stored total above zero means a saved tour exists, so a result is only
				// accepted if it is strictly shorter.
				newItineraryShouldBeBetter = true;
			}
			
			// Notification for progression in background
			progressNotificationIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

			// Find itinerary !
			findItinerary();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(tspSolver != null) {
			tspSolver.destroy();
		}
		isAlive = false;
		if(notifyManager != null) {
			notifyManager.cancel(1);
		}
	}

	@Override
	public void onBackPressed() {
		// We intercept back button press to stop computing if necessary
		if(solverRunning) {
			tspSolver.stopCurrentWork();
			solverRunning = false;
			hideProgressOverlay();
			Toast.makeText(this, R.string.itinerary_search_stopped, Toast.LENGTH_SHORT).show();
		}
		// Normal behavior if not running search
		else {
			super.onBackPressed();
		}
	}

	/**
	 * Runs on the first search and again for every "better" or "another" request. The worker
	 * thread runs the precaching and then starts the solver.
	 */
	private void findItinerary() {
		showProgressOverlay();
		// Reset UI to prepare for a new search...
		((TextView)findViewById(R.id.title)).setText(R.string.current_route_coma);
		tvDetail.setText(R.string.computing_distances_between_places);
		
		// Create notification builder
		notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setContentTitle(getString(R.string.app_name))
		    .setContentText(getString(R.string.computing_distances_between_places_notification))
		    .setSmallIcon(android.R.drawable.ic_popup_sync)
		    .setContentIntent(progressNotificationIntent);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(!routesPrecached) {
					// Precache routes before everything
					// It also allows the user to know what's going on (matrix distances are actually loading)
					precacheRoutes();
					// Finish with 100% progress
					setProgressInPercent(1);
					// Wait 300ms so the user can see 100%
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Make sure we are still alive
				if(isAlive) {
					// The thread can outlive the activity, and onDestroy clears isAlive. Without
					// this check a solver would start for a finished screen.
					startTSPSolver();
				}
			}
		}).start();
	}
	
	/**
	 * Fetches a route for every unordered pair of places and stores both directions. Example: 5
	 * places give (25 - 5) / 2 = 10 pairs.
	 */
	private void precacheRoutes() {
		int placesCount = places.size();
		int spinnerValue = 0;
		int spinnerMaxValue = (placesCount * placesCount - placesCount) / 2;
		for(int i = 0; i < placesCount; i++) {
			GeoPlace placeA = places.get(i);
			for(int j = i + 1; j < placesCount; j++) {
				// Make sure we are still alive
				if(!isAlive) {
					return;
				}
				GeoPlace placeB = places.get(j);
				// Skip routes that are already cached
				if(RouteCache.getRoute(placeA, placeB) == null) {
					// Get route
					GeoPlacesRoute route = RouteManager.getInstance().getRoute(placeA, placeB);
					// Cache one way
					RouteCache.setRoute(placeA, placeB, route);
					// Cache the other way
					RouteCache.setRoute(placeB, placeA, route.getReciprocalRoute());
				}
				
				// Progress is reported before the increment, so the last pair shows (max - 1) /
				// max. The caller then sets 100% explicitly. When there is only one place the
				// inner loop never runs, so there is no division by zero.
				setProgressInPercent((float)spinnerValue / spinnerMaxValue);
				
				spinnerValue++;
			}
		}
		
		// This routine is called only once because it preload all routes in memory
		routesPrecached = true;
	}

	private void startTSPSolver() {
		// Create TSPSolver
		int tspStrength = PrefsUtils.getIntPref(this, "TSP_STRENGTH", TSPSolver.DEFAULT_STRENGTH);
		int tspNumTries = PrefsUtils.getIntPref(this, "TSP_NUM_TRIES", TSPSolver.DEFAULT_NUM_TRIES);
		solverRunning = true;
		
		tspSolver = new TSPSolver(this, tspStrength, tspNumTries);
		// Start searching...
		tspSolver.findItinerary(journey.getGeoPlaces());
	}
	
	/**
	 * Fills the labels with "..." first, because the totals are recomputed off the UI thread from
	 * routes in the database.
	 */
	private void showCurrentTour() {
		// Reset TextView
		((TextView)findViewById(R.id.totalDistance)).setText("...");
		((TextView)findViewById(R.id.totalDuration)).setText("...");
		((TextView)findViewById(R.id.title)).setText(R.string.route_found_coma);
		
		// Update UI...
		refreshPlacesList();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Go through the entire tour and sum distance and duration. The sums stay local until
				// they are complete, because keep and the next result read the fields.
				double distance = 0;
				double duration = 0;
				ArrayList<Place> tour = currentTour.getTour();
				int placesCount = tour.size();
				
				Model model = new Model(FindItineraryActivity.this);
				model.openDB();
				
				for(int i = 0; i < placesCount; i++) {
					GeoPlace firstPlace = (GeoPlace) tour.get(i);
					// The last place wraps back to index 0, so the sum includes the closing leg.
					// Example: 4 places give 4 legs, including D to A.
					GeoPlace secondPlace = (GeoPlace) tour.get(i + 1 < placesCount ? i + 1 : 0);
					GeoPlacesRoute route = model.getGeoPlacesRoute(firstPlace, secondPlace);

					duration += route.getDuration();
					distance += route.getDistance();
				}
				final double tourDistance = distance;
				final double tourDuration = duration;
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						currentTourDistance = tourDistance;
						currentTourDuration = tourDuration;
						showCurrentTourDetails();
					}
				});
				
				model.closeDB();
			}
		}).start();
	}
	
	private void showProgressOverlay() {
		findViewById(R.id.progressWrapper).setVisibility(View.VISIBLE);
		findViewById(R.id.btnStopAndKeepCurrentItineraryWrapper).setVisibility(View.GONE);
	}
	
	/**
	 * Notification ID 1 is shared by every progress update, so cancelling it here removes the
	 * single progress notification.
	 */
	private void hideProgressOverlay() {
		findViewById(R.id.progressWrapper).setAnimation(animFadeOut);
		findViewById(R.id.progressWrapper).setVisibility(View.GONE);
		findViewById(R.id.btnStopAndKeepCurrentItineraryWrapper).setVisibility(View.GONE);
		notifyManager.cancel(1);
	}
	
	private void showCurrentTourDetails() {
		((TextView)findViewById(R.id.totalDistance)).setText(JourneyUtils.formatTourDistance(currentTourDistance));
		((TextView)findViewById(R.id.totalDuration)).setText(JourneyUtils.formatTourDuration(currentTourDuration));
	}
	
	/**
	 * progress runs from 0 to 1 and is shown as 0 to 100. Example: 0.456 rounds to 46%.
	 */
	private void setProgressInPercent(final double progress) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int _progress = (int)Math.round(progress * 100);
				((ProgressBar)findViewById(R.id.progressBar)).setProgress(_progress);
				((TextView)findViewById(R.id.progressValue)).setText(String.valueOf(_progress) + "%");
				notificationBuilder.setProgress(100, _progress, false);
				notifyManager.notify(1, notificationBuilder.build());
			}
		});
	}
	
	private void setProgressWithTitle(final double progress, final String title) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int _progress = (int)Math.round(progress * 100);
				((ProgressBar)findViewById(R.id.progressBar)).setProgress(_progress);
				((TextView)findViewById(R.id.progressValue)).setText(title);
				notificationBuilder.setContentText(getString(R.string.route_search_in_progress) + " (" + title + ")");
				notificationBuilder.setProgress(100, _progress, false);
				notifyManager.notify(1, notificationBuilder.build());
			}
		});
	}
	
	/**
	 * Rotates the shown places in place (the current tour, or the journey's places before a first
	 * result) so that firstPlaceId comes first. The cyclic order, and so
	 * the total distance, does not change. Example: [A, B, C, D] with C first gives [C, D, A, B].
	 * If the ID is not in the tour, newPosition stays 0 and the order does not change.
	 */
	private void reorderTourWithStartingPlace() {
		if(firstPlaceId != -1) {
			List<Place> tour = (List<Place>)currentTourPlaces;
			int tourSize = tour.size();
			// The rotation reads from this copy because the original list is overwritten as it
			// goes.
			List<Place> tourClone = (ArrayList<Place>)((ArrayList<Place>)tour).clone();
			// Find position with given place ID
			int i = 0;
			int newPosition = 0;
			for(Place p : tour) {
				GeoPlace place = (GeoPlace)p;
				// If this place match the one we are searching for
				if(place.getId() == firstPlaceId) {
					newPosition = i;
					break;
				}
				i++;
			}
			
			// Reorder places to match given position
			int newTourIndex = 0;
			i = newPosition;
			while(i < tourSize) {
				tour.set(newTourIndex++, tourClone.get(i));
				i++;
			}
			i = 0;
			while(i < newPosition) {
				tour.set(newTourIndex++, tourClone.get(i));
				i++;
			}
		}
	}
	
	private void refreshPlacesList() {
		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
	}
	
	private void alertNoBetterItineraryFound() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(FindItineraryActivity.this, R.string.search_didnt_found_better_itinerary, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public void progress(final int i, final int num, final Tour bestTour) {
		// i counts from 0 and the label is 1-based. Example: i = 2, num = 5 shows "3/5" with the
		// bar at 40%.
		setProgressWithTitle((float)i / num, String.valueOf(i + 1) + "/" + String.valueOf(num));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String str = getString(R.string.searching_for_the_best_route);
				// i > 0 means at least one try has finished, so bestTour has a distance to show
				// and the tour can be kept early.
				if(i > 0) {
					str += "<br><br>";
					if(i == 1) {
						str += getString(R.string.route_found_coma) + " ";
					} else {
						str += getString(R.string.best_result_coma) + " ";
					}
					str += "<strong>" + JourneyUtils.formatTourDistance(bestTour.getDistance()) + "</strong>";

					// Animate show button if it is hidden for now
					if(btnStopAndKeepCurrentItineraryWrapper.getVisibility() == View.GONE) {
						btnStopAndKeepCurrentItineraryWrapper.setAnimation(animFadeIn);
						btnStopAndKeepCurrentItineraryWrapper.setVisibility(View.VISIBLE);
					}
				}
				tvDetail.setText(Html.fromHtml(str));
			}
		});
	}

	@Override
	public void itineraryFound(Tour tour) {
		solverRunning = false;
		// Hide progress first
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgressOverlay();
			}
		});
		
		// Is it a better solution ?
		if(newItineraryShouldBeBetter && currentTourDistance <= tour.getDistance()) {
			alertNoBetterItineraryFound();
		} else {
			/* NEW ITINERARY FOUND */
			
			currentTour = tour;
			// The adapter now reads the solver's list. Because the rotation below changes that
			// list in place, the rows follow it.
			currentTourPlaces = tour.getTour();
			// Set the starting place (if changed)
			reorderTourWithStartingPlace();
			
			// Show result of the search (the new tour)
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showCurrentTour();
				}
			});
		}
	}
	
	public void clickViewOnMap(View v) {
		Intent i = new Intent(this, MapActivity.class);
		if(currentTour != null) {
			// An unsaved search result is previewed as a Tour object. Otherwise the map loads the
			// stored journey by ID.
			i.putExtra("previewTour", currentTour);
		} else {
			i.putExtra("journeyId", journeyId);
		}
		startActivity(i);
	}
	
	public void clickFindBetterItinerary(View v) {
		newItineraryShouldBeBetter = true;
		
		// Find itinerary !
		findItinerary();
	}
	
	public void clickFindAnotherItinerary(View v) {
		newItineraryShouldBeBetter = false;
		
		// Find itinerary !
		findItinerary();
	}
	
	public void clickKeepItinerary(View v) {
		if(currentTour != null) {
			List<Place> places = currentTour.getTour();
			// Stored positions are 1-based and follow the displayed order, so any chosen starting
			// place is saved as position 1.
			int position = 1;
			
			Model model = new Model(this);
			model.openDB();
			for(Place p : places) {
				GeoPlace place = (GeoPlace) p;
				model.updateGeoPlaceJourneyRelation(place.getId(), journeyId, position++);
			}
			// Finally, save total tour distance/duration
			journey.setTotalDistance(currentTourDistance);
			journey.setTotalDuration(currentTourDuration);
			model.updateJourney(journey);
			model.closeDB();

			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
	
	public void clickSetStartingPlace(View view) {
		// The button sits two levels below the row view, and getView sets the row's ID to the
		// place ID.
		final int id = ((View)view.getParent().getParent()).getId();
		new AlertDialog.Builder(this)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle(R.string.change_starting_place)
		    .setMessage(R.string.define_as_starting_place_question)
		    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	firstPlaceId = id;
		        	// Reorder places to match new starting point
		        	reorderTourWithStartingPlace();
		        	// And display it...
			    	refreshPlacesList();
		        }
		    })
		    .setNegativeButton(R.string.no, null)
		    .show();
	}
	
	public void clickStopAndKeepCurrentItinerary(View v) {
		// stopCurrentWork returns the best tour found so far, or null. A non-null tour goes
		// through the same acceptance check as a completed search.
		Tour tour = tspSolver.stopCurrentWork();
		if(tour != null) {
			itineraryFound(tour);
		} else {
			hideProgressOverlay();
		}
	}
	
	public class ViewHolder {
		public TextView name;
		public TextView position;
	}
	
	/**
	 * Rows come from currentTourPlaces, which holds the journey's places until a search result is
	 * accepted.
	 */
	private class CustomAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;

		public CustomAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return currentTourPlaces.size();
		}

		@Override
		public Object getItem(int position) {
			return currentTourPlaces.get(position);
		}

		@Override
		public long getItemId(int position) {
			return ((GeoPlace)currentTourPlaces.get(position)).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.item_geoplace, null);
				// Remove click on delete button
				convertView.findViewById(R.id.btnDelete).setVisibility(View.GONE);
				// Hold reference of different subviews for better performances
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.position = (TextView)convertView.findViewById(R.id.position);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			GeoPlace geoPlace = (GeoPlace)currentTourPlaces.get(position);
			// The row ID carries the place ID for clickSetStartingPlace.
			convertView.setId(geoPlace.getId());
			holder.name.setText(geoPlace.getName());
			holder.position.setText(String.valueOf(position + 1));
			
			return convertView;
		}

	}
}
