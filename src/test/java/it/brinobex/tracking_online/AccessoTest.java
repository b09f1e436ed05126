/*
 * Tests licence activation and PIN login against the server stub that BaseTest starts. Helpers
 * fill a screen and click, and aspetta then drives the main looper until the worker thread's
 * effect shows: a toast or a stored login. Each test checks what the stub received through
 * server.chiamate, what DBManager stored and which activity started. It then repeats the case
 * after senzaServer points the app at a port where nothing answers.
 */
package it.brinobex.tracking_online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Licence activation and PIN login, manual and automatic. */
public class AccessoTest extends BaseTest {

    /**
     * Grants READ_PHONE_STATE and fakes the device id before the activity is built, so the
     * activation sends "IMEI9" as idDispositivo alongside the three typed fields.
     */
    private Activity convalida() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("IMEI9");
        Activity a = Robolectric.buildActivity(LicenzaActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.etxCodice)).setText("C1");
        ((EditText) a.findViewById(R.id.etxTarga)).setText("ZZ999ZZ");
        ((EditText) a.findViewById(R.id.etxVisirun)).setText("V1");
        a.findViewById(R.id.btnconvalida).performClick();
        return a;
    }

    /**
     * Counts rows straight from the licenza table, so the check does not depend on what getLicenza
     * loads.
     */
    private long licenze() {
        return DatabaseUtils.queryNumEntries(new DBHelper(app).getReadableDatabase(), "licenza");
    }

    @Test
    public void licenzaRifiutataOSenzaServerNonVieneSalvata() {
        Activity a = convalida();
        aspetta(() -> "Licenza non valida!".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> p = server.chiamate("Convalida").get(0);
        // The four parameters are joined with spaces so that one assertion covers all of them.
        assertEquals("C1 ZZ999ZZ V1 IMEI9", p.get("codice") + " " + p.get("targa") + " " + p.get("visirun") + " " + p.get("idDispositivo"));
        // After the reload, Licenza.key is still empty, a further sign that nothing was stored.
        db.getLicenza();
        assertEquals("", Licenza.key);
        assertEquals(0, licenze());
        assertNull(shadowOf(a).getNextStartedActivity());

        // The same activation with the server stopped gives a connection error toast and still no
        // row.
        senzaServer();
        convalida();
        aspetta(() -> "Errore di connessione!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, licenze());
    }

    private Activity login(String pin) {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.username)).setText(pin);
        a.findViewById(R.id.autista_login_button).performClick();
        return a;
    }

    @Test
    public void pinGiustoSalvaAutistaEApreLeSpedizioni() {
        // The stored licence carries idDispositivo "DEV1", which the login call must forward.
        licenza();
        Activity a = login("1234");
        aspetta(() -> db.getLogin().idAutista == 1);
        Autista au = db.getLogin();
        assertEquals("A001 1234 AB123CD", au.Codice + " " + au.login.pinAutista + " " + au.Targa);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("DEV1", server.chiamate("LoginPinAutista").get(0).get("idDispositivo"));
    }

    @Test
    public void pinSbagliatoPoiGiustoESenzaServer() {
        licenza();
        Activity a = login("9999");
        aspetta(() -> "Login non valido!".equals(ShadowToast.getTextOfLatestToast()));
        // With no stored login, getLogin still returns a driver, whose idAutista is 0.
        assertEquals(0, (int) db.getLogin().idAutista);
        ((EditText) a.findViewById(R.id.username)).setText("1234");
        a.findViewById(R.id.autista_login_button).performClick();
        aspetta(() -> db.getLogin().idAutista == 1);
        // Index 1 is the second call, the one made with the corrected PIN.
        assertEquals("1234", server.chiamate("LoginPinAutista").get(1).get("pin"));
        a.findViewById(R.id.btnEsci).performClick();

        senzaServer();
        login("1234");
        // ProgressDialog is itself an AlertDialog, so the wait passes over it and stops at the
        // error dialog.
        aspetta(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Impossibile connettersi, verifica la connettività dati.", shadowOf(d).getMessage().toString());
        assertEquals(0, (int) db.getLogin().idAutista);
    }

    /**
     * oreFa is in milliseconds, and lastLogin is stored as dd/MM/yyyy HH:mm:ss that long before
     * now.
     */
    private void loginSalvato(long oreFa) {
        Autista au = new Autista();
        au.idAutista = 1;
        au.Codice = "A001";
        au.login = new Login();
        au.login.pinAutista = "1234";
        au.login.lastLogin = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - oreFa));
        db.setLogin(au);
    }

    @Test
    public void autoLoginSoloSottoLeOttoOre() {
        licenza();
        // At exactly eight hours there is no automatic login, so the only LoginPinAutista call is
        // the manual one with the wrong PIN, and no activity starts.
        loginSalvato(8 * 3600000L);
        Activity a = login("9999");
        aspetta(() -> "Login non valido!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.chiamate("LoginPinAutista").size());
        assertNull(shadowOf(a).getNextStartedActivity());

        // One minute short of eight hours, the new LoginActivity logs in by itself with the saved
        // PIN, with no click, and opens MainActivity.
        loginSalvato(8 * 3600000L - 60000);
        Activity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
        aspetta(() -> server.chiamate("LoginPinAutista").size() == 2 && shadowOf(b).peekNextStartedActivity() != null);
        assertEquals("1234", server.chiamate("LoginPinAutista").get(1).get("pin"));
        assertEquals(MainActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }
}
