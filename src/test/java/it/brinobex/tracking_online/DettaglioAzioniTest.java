/*
 * Drives the actions of DettaglioActivity and NonEseguitoActivity on the three shipments that
 * autistaConSpedizioni downloads, with the GPS fixed at 45.4, 10.9. Results are read from the
 * events the stub recorded in server.dati, the per-shipment button flags kept by DBManager, and
 * the toasts. With the server down, the result is read from the outcome queued in the database.
 */
package it.brinobex.tracking_online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Stop, tipping, navigator and not-delivered from the shipment detail. */
public class DettaglioAzioniTest extends BaseTest {

    private Activity dettaglio(int idSpedizione) {
        // The location is set before the activity is built, so it is already known when an event
        // reads its coordinates.
        gps(45.4, 10.9);
        return Robolectric.buildActivity(DettaglioActivity.class,
                new Intent(app, DettaglioActivity.class).putExtra("id", id(idSpedizione))).setup().get();
    }

    private JSONArray esiti() throws Exception {
        // Outcomes recorded by the stub, in the order they arrived.
        return server.dati.getJSONArray("Esiti");
    }

    private boolean toast(String testo) {
        return testo.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sostaPoiRibaltaInviaGliEventiEAbilitaGliEsiti() throws Exception {
        autistaConSpedizioni();
        Activity a = dettaglio(101);
        a.findViewById(R.id.btnSosta).performClick();
        // A cleared sosta flag means the stop event was handled; it reaches the stub with esito
        // 13, the GPS latitude and the shipment's progressivo.
        aspetta(() -> !db.getSpedizioneBottoni(101).sosta);
        JSONObject e = esiti().getJSONObject(0);
        assertEquals("13 101 45.4 P101", e.get("esito") + " " + e.get("idSpedizione") + " " + e.get("latitudine") + " " + e.get("progressivo"));

        a.findViewById(R.id.btnRibalta).performClick();
        aspetta(() -> !db.getSpedizioneBottoni(101).ribalta);
        assertEquals("14 101", esiti().getJSONObject(1).get("esito") + " " + esiti().getJSONObject(1).get("idSpedizione"));
        StatoBottoni s = db.getSpedizioneBottoni(101);
        // After stop and tipping, delivery, delivery with reserve and not-delivered are enabled,
        // and stop is off.
        assertTrue(s.consegna && s.riserva && s.nonconsegna && !s.sosta);
        assertTrue(a.findViewById(R.id.btnEseguito).isEnabled());
        assertTrue(toast("Comunicazione ribalta inviata"));
    }

    @Test
    public void ribaltaPrimaDellaSostaRifiutataSenzaServerSostaInCoda() throws Exception {
        autistaConSpedizioni();
        Activity a = dettaglio(102);
        a.findViewById(R.id.btnRibalta).performClick();
        // The refusal is synchronous, so no wait is needed, and the tipping flag stays set.
        assertTrue(toast("Premere prima il pulsante Sosta"));
        assertTrue(db.getSpedizioneBottoni(102).ribalta);

        senzaServer();
        a.findViewById(R.id.btnSosta).performClick();
        // With no server, the stop event is queued as an Esito row instead; the stop flag is still
        // cleared and the stub records nothing.
        aspetta(() -> db.getEsito().codice != null);
        Esito e = db.getEsito();
        assertEquals("13 102 P102", e.codice + " " + e.idSpedizione + " " + e.progressivo);
        assertEquals(false, db.getSpedizioneBottoni(102).sosta);
        assertEquals(0, esiti().length());
    }

    @Test
    public void navigatoreRegistraLaSpedizione() throws Exception {
        autistaConSpedizioni();
        dettaglio(103).findViewById(R.id.btnNavigatore).performClick();
        aspetta(() -> toast("Inviata la spedizione al navigatore"));
        assertEquals("103", server.dati.getJSONArray("Navigatore").getJSONObject(0).get("idSpedizione"));
    }

    @Test
    public void nonEseguitoConCausaleDefinitivaChiudeLaSpedizione() throws Exception {
        autistaConSpedizioni();
        Activity d = dettaglio(101);
        d.findViewById(R.id.btnNonEseguito).performClick();
        // Not-delivered opens NonEseguitoActivity for a result, passing the local id and esito
        // "08"; the reasons offered come from the causali table, C01 and C02.
        aspetta(() -> shadowOf(d).peekNextStartedActivityForResult() != null);
        Intent i = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(NonEseguitoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(id(101), i.getLongExtra("id", -1));
        assertEquals("08", i.getStringExtra("esito"));
        StringBuilder codici = new StringBuilder();
        try (Cursor c = db.getCausali()) {
            while (c.moveToNext()) codici.append(c.getString(c.getColumnIndex("Causale"))).append(' ');
        }
        assertEquals("C01 C02 ", codici.toString());

        // Built from the same intent the detail started; sending with no reason selected only
        // shows a toast.
        Activity n = Robolectric.buildActivity(NonEseguitoActivity.class, i).setup().get();
        n.findViewById(R.id.btnInviaCausale).performClick();
        assertTrue(toast("Seleziona una causale"));

        ListView lista = (ListView) n.findViewById(R.id.listcausali);
        // The ListView needs populated child views before an item click, and index 1 picks C02.
        shadowOf(lista).populateItems();
        shadowOf(lista).performItemClick(1);
        shadowOf(lista).populateItems();
        ((EditText) n.findViewById(R.id.txtMotivazioneNC)).setText("Rifiutata al cancello");
        n.findViewById(R.id.btnInviaCausale).performClick();
        // Finishing with RESULT_OK closes the shipment: DataConsegna becomes 1, and the outcome is
        // sent with the reason code C02 as esito plus the typed motivation. The stub then marks
        // the shipment Chiusa.
        aspetta(n::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(n).getResultCode());
        assertEquals(1, db.getSpedizione(id(101)).DataConsegna.intValue());
        JSONObject e = esiti().getJSONObject(0);
        assertEquals("C02 101 Rifiutata al cancello", e.get("esito") + " " + e.get("idSpedizione") + " " + e.get("motivazione"));
        assertTrue(server.dati.getJSONArray("Spedizioni").getJSONObject(0).getBoolean("Chiusa"));
    }
}
