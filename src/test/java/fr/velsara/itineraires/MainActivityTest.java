/*
 * Checks the launch screen against the app database under Robolectric. With an empty database it
 * keeps its own first-journey view, and with a saved journey it opens the journey list. Backup
 * then restore copies the database out and back before restarting the app. Each helper opens its
 * own Model, does one insert or read and closes it, so every step works on data already written to
 * the database the activity uses.
 */
package fr.velsara.itineraires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.util.List;

import fr.velsara.commons.utils.DBUtils;
import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.Journey;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The Robolectric application; every Model built on it here reaches the same database file as
	 * the activity under test.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	private void insertJourney(String name) {
		Journey journey = new Journey();
		journey.setName(name);
		Model model = new Model(context);
		model.openDB();
		model.insertJourney(journey);
		model.closeDB();
	}

	private List<Journey> journeys() {
		Model model = new Model(context);
		model.openDB();
		List<Journey> journeys = model.getJourneyList();
		model.closeDB();
		return journeys;
	}

	@Test
	public void emptyDatabaseShowsFirstJourneyPartAndMigratesTwice() {
		// setup() drives the activity through creation to resume, so its choice of screen has
		// already been made.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.regularHome).getVisibility());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A second start runs the migration again on columns that already exist.
		Robolectric.buildActivity(MainActivity.class).setup();
		Model model = new Model(context);
		model.openDB();
		// Five names bound as parameters; a count of 5 means each table exists after two starts.
		Cursor c = model.getReadableDatabase().rawQuery(
				"select name from sqlite_master where type='table' and name in (?,?,?,?,?)",
				new String[] { "geoplace", "geoplaces_route", "journey", "geoplace_journey_rel", "placetype" });
		assertEquals(5, c.getCount());
		c.close();
		// Naming the four migrated columns makes the query fail if any one of them is missing.
		c = model.getReadableDatabase().rawQuery("select placetype_id, description, address, contact from geoplace", null);
		assertEquals(4, c.getColumnCount());
		c.close();
		model.closeDB();
	}

	@Test
	public void startWithAJourneyOpensTheList() {
		insertJourney("Bretagne");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(JourneyListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backupThenRestoreBringsTheJourneyBackAndRestarts() {
		insertJourney("Alsace");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.clickBackupDB(null);
		assertEquals(activity.getString(R.string.db_was_saved), ShadowToast.getTextOfLatestToast());
		File backup = DBUtils.getBackupFile("itineraires.db");
		assertTrue(backup.exists());
		// The backup must lie outside the folder that holds the live database.
		assertFalse(backup.getParentFile().equals(context.getDatabasePath("itineraires.db").getParentFile()));

		// Replacing Alsace by Provence lets the restored state be told apart from the current one:
		// only a restore brings Alsace back alone.
		Model model = new Model(context);
		model.openDB();
		model.deleteJourney(journeys().get(0).getId());
		model.closeDB();
		insertJourney("Provence");

		// restartApplication ends the process with System.exit: it is blocked here, after the alarm
		// that restarts the app is set.
		SecurityManager previous = System.getSecurityManager();
		// checkPermission does nothing, so installing this manager and every other check pass;
		// checkExit turns System.exit into an exception carrying its status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			activity.clickRestoreDB(null);
			fail("the application should restart");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Put back in finally so the blocking manager never outlives this test.
			System.setSecurityManager(previous);
		}
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The pending alarm's intent must target MainActivity, the screen the restart opens.
		assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());
		List<Journey> restored = journeys();
		assertEquals(1, restored.size());
		assertEquals("Alsace", restored.get(0).getName());
	}
}
