/*
 * Walks through the app's screens, starting from SplashScreen, against a server stub. Each pass
 * builds the activity with the intent the previous screen started, prints its visible texts, then
 * follows the next started activity. The walk ends at the first screen that starts none, and the
 * stub is then stopped.
 */
package it.brinobex.tracking_online;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import server.ServerStub;

/**
 * Example, not a test (surefire's default names leave it out): boots the app under Robolectric
 * from its launcher against the server replacement and prints each screen it opens.
 * Run: mvn -q test -Dtest=Avvio
 */
@RunWith(RobolectricTestRunner.class)
public class Avvio {

    @Test
    public void avvia() throws Exception {
        ServerStub server = new ServerStub(0);
        server.start();
        // ServiceApp.indirizzo is static, so pointing it at the stub redirects every call the
        // screens make.
        ServiceApp.indirizzo = server.indirizzo();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        Class<? extends Activity> schermata = SplashScreen.class;
        while (schermata != null) {
            Activity a = Robolectric.buildActivity(schermata, intent).setup().get();
            System.out.println("== " + schermata.getSimpleName());
            stampa(a.getWindow().getDecorView());
            intent = shadowOf(a).getNextStartedActivity();
            // asSubclass throws if the started component is not an Activity.
            schermata = intent == null ? null : Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        }
        server.stop();
    }

    /**
     * Visits views depth first, and an invisible view is skipped together with all its children.
     * An EditText prints as [hint] text; any other TextView, buttons included, prints only when
     * its text is not empty.
     */
    private static void stampa(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) {
            System.out.println("  [" + ((EditText) v).getHint() + "] " + ((EditText) v).getText());
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) stampa(((ViewGroup) v).getChildAt(i));
        }
    }
}
