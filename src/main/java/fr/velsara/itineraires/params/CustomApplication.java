package fr.velsara.itineraires.params;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.IntentCompat;

import fr.velsara.itineraires.MainActivity;

import java.util.Locale;

/**
 * Application personnalisée générique.
 */
public class CustomApplication extends Application {
    /** Contexte applicatif accessible globalement. */
    public static Context applicationContext;

    @Override
    public void onCreate() {
        // Static context read by RouteManager. It stays null until onCreate has run.
        applicationContext = getApplicationContext();
    }

    /** @return le locale de cette application, dans l'état actuel = locale français */
    public static Locale getLocale() {
        return new Locale("fr");
    }

    /** @return le code de la langue courante si c'est une langue supportée (fr ou en) sinon "fr"  */
    public static String getLanguage() {
        // Reads the device default locale, not getLocale(). Any language other than fr or en falls
        // back to "fr".
        String lang = Locale.getDefault().getLanguage();
        if (!lang.equals("fr") && !lang.equals("en")){
            lang = "fr";
        }
        return lang;
    }

    /** Redémarre l'application. */
    public void restartApplication() {
        Intent mStartActivity = new Intent(this, MainActivity.class);

        // Builds a restart intent, so MainActivity starts in a fresh task.
        Intent mainIntent = IntentCompat.makeRestartActivityTask(mStartActivity.getComponent());
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent
                .getActivity(this, mPendingIntentId, mainIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The alarm must be scheduled before System.exit kills the process. It fires 100 ms later
        // and relaunches the app.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);

    }
}
