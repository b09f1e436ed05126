/*
 * Exercises the delivery-outcome screens under Robolectric. Every test calls apri, which opens the
 * detail of shipment 101 with stop and tipping off and the outcome buttons on, clicks one button
 * and builds the screen that click started. Robolectric does not chain activities, so avvia builds
 * each started screen from its recorded intent and ritorna feeds a finished screen's result back
 * to its parent. Assertions then read the requests the test server recorded and the local
 * database.
 */
package it.brinobex.tracking_online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Delivered with signature, delivered with reserve, delivery-note photo. */
public class EsitiTest extends BaseTest {

    /**
     * The detail screen opened by the last apri call; tests hand it the final result to check that
     * it closes too.
     */
    private Activity dettaglio;

    /** Detail of shipment 101 after stop and tipping (outcome buttons on); clicks a button. */
    private <T extends Activity> T apri(int bottone, Class<T> schermata) {
        autistaConSpedizioni();
        gps(45.44, 10.99);
        StatoBottoni s = new StatoBottoni();
        s.idSpedizione = 101;
        // Only the outcome buttons are enabled, so the isEnabled assertion below fails if a test
        // clicks a button the detail screen keeps disabled.
        s.sosta = s.ribalta = false;
        s.consegna = s.riserva = s.nonconsegna = true;
        db.setSpedizioneBottoni(s);
        dettaglio = Robolectric.buildActivity(DettaglioActivity.class, new Intent().putExtra("id", id(101))).setup().get();
        View b = dettaglio.findViewById(bottone);
        assertTrue(b.isEnabled());
        b.performClick();
        return avvia(dettaglio, schermata);
    }

    private <T extends Activity> T avvia(Activity da, Class<T> schermata) {
        // Takes the next activity started for a result; if the click started nothing that way, the
        // call returns null and reading intent throws.
        Intent i = shadowOf(da).getNextStartedActivityForResult().intent;
        assertEquals(schermata.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(schermata, i).setup().get();
    }

    private void ritorna(Activity da, Activity a) {
        // Delivers da's result code and data to a, using da's own intent as the request; it must
        // run after da has set its result and finished.
        shadowOf(a).receiveResult(da.getIntent(), shadowOf(da).getResultCode(), shadowOf(da).getResultIntent());
    }

    private void scrivi(Activity a, int campo, String testo) {
        ((EditText) a.findViewById(campo)).setText(testo);
    }

    /**
     * Opens the signature pad and feeds it one touch per x,y pair in punti: DOWN, then MOVE, then
     * UP. With no pairs the pad gets no touch at all; more than three pairs would index past
     * azioni and throw.
     */
    private CaptureSignature firma(FirmaActivity f, int... punti) {
        f.findViewById(R.id.signature).performClick();
        CaptureSignature cs = avvia(f, CaptureSignature.class);
        View pad = cs.findViewById(R.id.padFirma);
        int[] azioni = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < punti.length; i += 2) {
            // Pair i/2 picks the action: with 10,20,30,40,50,60 the events are DOWN at (10,20),
            // MOVE at (30,40) and UP at (50,60).
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, azioni[i / 2], punti[i], punti[i + 1], 0));
        }
        cs.findViewById(R.id.btnSalvaFirma).performClick();
        // Saving must close the pad before its result can go back to the signature screen.
        assertTrue(cs.isFinishing());
        ritorna(cs, f);
        return cs;
    }

    private void conferma(FirmaActivity f) {
        f.findViewById(R.id.btnConferma).performClick();
        // Sending happens in the background, so the test polls until the screen finishes and only
        // then checks RESULT_OK.
        aspetta(f::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
    }

    @Test
    public void consegnaFirmataInviataEToltaDallElenco() {
        // Outcome code 20 is the signed delivery; the three touches below become the one-stroke
        // JSON checked in the InviaEsito request.
        FirmaActivity f = apri(R.id.btnEseguito, FirmaActivity.class);
        long id = id(101);
        assertEquals("20", f.getIntent().getStringExtra("esito"));
        CaptureSignature cs = firma(f, 10, 20, 30, 40, 50, 60);
        assertEquals("done", shadowOf(cs).getResultIntent().getStringExtra("status"));
        scrivi(f, R.id.txtNominativo, "Giovanni Verdi");
        conferma(f);

        Map<String, String> e = server.chiamate("InviaEsito").get(0);
        assertEquals("20", e.get("esito"));
        assertEquals("101", e.get("idSpedizione"));
        assertEquals("P101", e.get("progressivo"));
        assertEquals("45.44", e.get("latitudine"));
        // One stroke of three [x,y] points, the exact points fed by firma.
        assertEquals("[[[10,20],[30,40],[50,60]]]", e.get("firma"));
        assertEquals("Giovanni Verdi", e.get("nominativo"));
        assertEquals(1, db.getSpedizione(id).DataConsegna.intValue());
        // The count of shipments to read drops from three to two once the delivery is recorded.
        assertEquals(2, db.getNumSpedizioniDaLeggere());
        // Handing the signature screen's result to the detail screen makes the detail close as
        // well.
        ritorna(f, dettaglio);
        assertTrue(dettaglio.isFinishing());
    }

    @Test
    public void firmaVuotaRifiutoRestaSenzaServerInCoda() throws Exception {
        // An empty signature: the pad returns an empty firmaJSON and a status other than done, yet
        // the outcome can still be confirmed.
        FirmaActivity f = apri(R.id.btnEseguito, FirmaActivity.class);
        CaptureSignature cs = firma(f);
        assertNotEquals("done", shadowOf(cs).getResultIntent().getStringExtra("status"));
        assertEquals("", shadowOf(cs).getResultIntent().getStringExtra("firmaJSON"));

        // Dropping the first shipment from the server data makes this send fail: the screen shows
        // the error toast, stays open and the to-read count stays at three.
        server.dati.getJSONArray("Spedizioni").remove(0);
        f.findViewById(R.id.btnConferma).performClick();
        aspetta(() -> "Errore invio dati, riprova!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(f.isFinishing());
        assertEquals(3, db.getNumSpedizioniDaLeggere());

        // With the server unreachable, confirming still ends with RESULT_OK: the outcome, empty
        // signature included, is kept in the local queue read by getEsito, and the shipment leaves
        // the to-read count.
        senzaServer();
        conferma(f);
        Esito e = db.getEsito();
        assertEquals("20", e.codice);
        assertEquals(101, e.idSpedizione.intValue());
        assertEquals("", e.firma);
        assertEquals(2, db.getNumSpedizioniDaLeggere());
    }

    @Test
    public void consegnaConRiservaFotoPoiMotivazione() throws Exception {
        fotocamera();
        // Outcome 21 is delivery with reserve: the photo screen comes first and uploads each shot
        // at once, then Avanti opens the signature screen with the same code and shipment id.
        UploadFotoActivity up = apri(R.id.btnEseguitoRiserva, UploadFotoActivity.class);
        assertEquals("21", up.getIntent().getStringExtra("esito"));
        up.findViewById(R.id.btnScattaFoto).performClick();
        scatta(up);
        // The upload is asynchronous, so the test polls until exactly one InviaFoto call is
        // recorded.
        aspetta(() -> server.chiamate("InviaFoto").size() == 1);
        Map<String, String> foto = server.chiamate("InviaFoto").get(0);
        assertEquals("spedizioni", foto.get("contesto"));
        assertEquals("101", foto.get("idSpedizione"));
        assertFalse(foto.get("foto").isEmpty());

        up.findViewById(R.id.btnAvantiFoto).performClick();
        FirmaActivity f = avvia(up, FirmaActivity.class);
        assertEquals("21", f.getIntent().getStringExtra("esito"));
        assertEquals(id(101), f.getIntent().getLongExtra("id", 0));
        scrivi(f, R.id.txtMotivazione, "Imballo rotto");
        conferma(f);
        Map<String, String> e = server.chiamate("InviaEsito").get(0);
        assertEquals("21", e.get("esito"));
        assertEquals("Imballo rotto", e.get("motivazione"));

        // Results unwind in order: signature screen to photo screen, which then finishes with
        // RESULT_OK, then photo screen to detail, which closes.
        ritorna(f, up);
        assertTrue(up.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());
        ritorna(up, dettaglio);
        assertTrue(dettaglio.isFinishing());
    }

    @Test
    public void fotoBollaInviataPoiChiusaSenzaEsito() throws Exception {
        fotocamera();
        // The delivery-note button opens the photo screen with an empty outcome code. Each shot is
        // uploaded on its own, and the second one, taken with no server, shows the error toast.
        // Avanti then closes the screen with RESULT_CANCELED instead of opening the signature
        // screen.
        UploadFotoActivity up = apri(R.id.btnBolla, UploadFotoActivity.class);
        assertEquals("", up.getIntent().getStringExtra("esito"));
        up.findViewById(R.id.btnScattaFoto).performClick();
        scatta(up);
        aspetta(() -> "Foto inviata!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("101", server.chiamate("InviaFoto").get(0).get("idSpedizione"));

        senzaServer();
        up.findViewById(R.id.btnScattaFoto).performClick();
        scatta(up);
        aspetta(() -> "Errore invio foto".equals(ShadowToast.getTextOfLatestToast()));

        up.findViewById(R.id.btnAvantiFoto).performClick();
        assertTrue(up.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(up).getResultCode());
    }
}
