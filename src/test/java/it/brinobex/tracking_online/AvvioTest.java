/*
 * Checks where SplashScreen leads: to LicenzaActivity with no stored licence, and to LoginActivity
 * with one, finishing itself.
 */
package it.brinobex.tracking_online;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher opens the licence screen or the login. */
public class AvvioTest extends BaseTest {

    @Test
    public void senzaLicenzaApreLicenzaConLicenzaApreLogin() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(LicenzaActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        licenza();
        // The static key is cleared so the second launch cannot rely on the value licenza() left
        // in memory.
        Licenza.key = "";
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, splash.isFinishing());
    }
}
