/*
 * Checks two screens. The stored messages list shows notices newest first, and its close action
 * opens the splash screen only while no driver code is stored. The login screen's exit button
 * clears the stored login and the licence's driver code.
 */
package it.brinobex.tracking_online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Stored messages (newest first; close) and logout. */
public class SchermateTest extends BaseTest {

    @Test
    public void messaggiDalPiuRecenteEChiusuraDaSloggatoApreLoSplash() {
        // Three notices are added in the order Primo, Secondo, Terzo; the list must show them
        // reversed.
        for (String titolo : new String[] {"Primo", "Secondo", "Terzo"}) {
            Notifica n = new Notifica();
            n.Titolo = titolo;
            n.Testo = "Testo " + titolo;
            n.Data = "01/01/2026";
            db.AddNotifica(n);
        }
        Activity a = Robolectric.buildActivity(NotificheActivity.class).setup().get();
        ListView lista = (ListView) a.findViewById(R.id.listNotifiche);
        // populateItems lays out the ListView's rows so getChildAt returns them under Robolectric.
        shadowOf(lista).populateItems();
        StringBuilder titoli = new StringBuilder();
        for (int i = 0; i < lista.getChildCount(); i++) {
            titoli.append(((TextView) lista.getChildAt(i).findViewById(R.id.txt_titolo)).getText()).append(' ');
        }
        assertEquals("Terzo Secondo Primo ", titoli.toString());

        shadowOf(a).clickMenuItem(R.id.action_chiudi);
        assertEquals(SplashScreen.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // Once a driver is stored, close just finishes the screen without starting another.
        Autista autista = new Autista();
        autista.Codice = "A001";
        autista.login = new Login();
        db.setLogin(autista);
        a = Robolectric.buildActivity(NotificheActivity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.action_chiudi);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    @Test
    public void esciCancellaLoginECodiceAutista() {
        licenza();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("1234");
        // Pin 1234 logs in as driver 1 through the server, and the login also writes A001 into the
        // licence.
        login.findViewById(R.id.autista_login_button).performClick();
        aspetta(() -> db.getLogin().idAutista == 1);
        assertEquals("A001", db.getLicenza().codiceAutista);

        // Exit resets code, id and last login to empty values and closes the screen.
        login.findViewById(R.id.btnEsci).performClick();
        Autista a = db.getLogin();
        assertEquals("", a.Codice);
        assertEquals(0, (int) a.idAutista);
        assertEquals("", a.login.lastLogin);
        assertEquals("", db.getLicenza().codiceAutista);
        assertTrue(login.isFinishing());
    }
}
