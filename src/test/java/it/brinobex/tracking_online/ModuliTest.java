/*
 * Walks three form screens under Robolectric. The refuelling form loads its stations and the
 * vehicle's km, checks every field, needs a receipt photo and then sends. The accident report
 * needs a photo or a note before sending and ties photos and report to one accident id. The
 * instructions list shows question groups with answer children. Results are read from toasts,
 * dialogs and the test server's stored data.
 */
package it.brinobex.tracking_online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Refuelling, accident report and instructions. */
public class ModuliTest extends BaseTest {

    private String testo(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void scrivi(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Compares against the latest toast only, which is why tests call ShadowToast.reset() before
     * repeating a click that would show the same message again.
     */
    private boolean toast(String s) {
        return s.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rifornimentoConScontrinoAggiornaIKmDelMezzo() throws Exception {
        autistaConSpedizioni();
        gps(45.4, 10.9);
        fotocamera();
        Activity a = Robolectric.buildActivity(CarburanteActivity.class).setup().get();
        Spinner distributori = (Spinner) a.findViewById(R.id.spinnerDistributori);
        // Stations and km arrive asynchronously; the test waits until the spinner has three
        // entries and the km field shows the vehicle's current 125000.
        aspetta(() -> distributori.getCount() == 3 && testo(a, R.id.txtKm).equals("125000"));
        assertEquals("Q8 Tangenziale", distributori.getItemAtPosition(1));

        a.findViewById(R.id.conferma).performClick();
        assertTrue(toast("Compila tutti i campi"));
        scrivi(a, R.id.txtKm, "125400");
        scrivi(a, R.id.txtLitri, "40");
        scrivi(a, R.id.txtImporto, "50");
        // The price is amount over litres: 50 / 40 = 1.25.
        assertEquals("1.25", testo(a, R.id.txtPrezzo));
        // A lone '.' does not parse as a number; the price keeps its last value rather than
        // changing or failing.
        scrivi(a, R.id.txtLitri, ".");
        assertEquals("1.25", testo(a, R.id.txtPrezzo));
        scrivi(a, R.id.txtLitri, "40");
        ShadowToast.reset();
        // Every field is filled but there is no receipt photo yet, so confirming is still refused.
        a.findViewById(R.id.conferma).performClick();
        assertTrue(toast("Compila tutti i campi"));

        a.findViewById(R.id.btnScontrino).performClick();
        scatta(a);
        // A decimal km value is refused as well.
        scrivi(a, R.id.txtKm, "125400.5");
        ShadowToast.reset();
        a.findViewById(R.id.conferma).performClick();
        assertTrue(toast("Compila tutti i campi"));
        scrivi(a, R.id.txtKm, "125400");
        a.findViewById(R.id.conferma).performClick();
        aspetta(a::isFinishing);
        // After the send, setRifornimento on the server stores the form and writes km onto the
        // driver's plate, so the vehicle now reads 125400. Litres and amount arrive as 40.0 and
        // 50.0, km as a whole number.
        JSONObject r = server.dati.getJSONArray("Rifornimenti").getJSONObject(0);
        assertEquals("A001 125400 40.0 50.0 Eni Via Roma", r.get("codiceAutista") + " " + r.get("km") + " " + r.get("litri") + " " + r.get("importo") + " " + r.get("gestore"));
        assertTrue(r.getString("foto").length() > 0);
        assertEquals(125400, server.dati.getJSONObject("Mezzi").getInt("AB123CD"));
        assertTrue(toast("Dati inviati correttamente"));
    }

    @Test
    public void sinistroFotoDaIlNumeroCheLaNotaPorta() throws Exception {
        autistaConSpedizioni();
        gps(45.4, 10.9);
        fotocamera();
        Activity a = Robolectric.buildActivity(SinistroActivity.class).setup().get();
        // Confirming with neither photo nor note opens a 'Campo richiesto' dialog and makes no
        // InviaSinistro call.
        a.findViewById(R.id.btnConfermaSinistro).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Campo richiesto", shadowOf(d).getTitle().toString());
        assertEquals(0, server.chiamate("InviaSinistro").size());

        a.findViewById(R.id.btnFotoSinistro).performClick();
        scatta(a);
        // The confirm button stays off while the first photo uploads. That reply, with contesto
        // sinistri, creates accident 1 on the server, and the button comes back on.
        assertFalse(a.findViewById(R.id.btnConfermaSinistro).isEnabled());
        aspetta(() -> toast("Foto inviata!"));
        assertEquals("sinistri", server.dati.getJSONArray("Foto").getJSONObject(0).get("contesto"));
        assertTrue(a.findViewById(R.id.btnConfermaSinistro).isEnabled());

        // The note's reply and a second photo's reply both arrive before either is handled.
        scrivi(a, R.id.noteSinistro, "Paraurti ammaccato");
        ShadowToast.reset();
        a.findViewById(R.id.btnConfermaSinistro).performClick();
        a.findViewById(R.id.btnFotoSinistro).performClick();
        scatta(a);
        // The loop only reads the server's call log and sleeps, up to ten seconds, until both the
        // second photo and the report have been recorded.
        long t = System.currentTimeMillis() + 10000;
        while (server.chiamate("InviaFoto").size() < 2 || server.chiamate("InviaSinistro").isEmpty()) {
            assertTrue(System.currentTimeMillis() < t);
            Thread.sleep(20);
        }
        // The extra half second lets both replies come back before aspetta starts handling them.
        Thread.sleep(500);
        aspetta(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.showedToast("Foto inviata!") && ShadowToast.showedToast("Comunicazione sinistro inviata!"));
        JSONArray s = server.dati.getJSONArray("Sinistri");
        // One accident only, id 1, created by the first photo: the report updated that record with
        // the note and driver code instead of adding a second.
        assertEquals(1, s.length());
        assertEquals("1 Paraurti ammaccato A001", s.getJSONObject(0).get("idSinistro") + " " + s.getJSONObject(0).get("Note") + " " + s.getJSONObject(0).get("codiceAutista"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void istruzioniComeDomandeERisposte() {
        // The instruction list is filled asynchronously; group 2 holds one child, checked by
        // building its header and item views through the adapter.
        Activity a = Robolectric.buildActivity(IstruzioniActivity.class).setup().get();
        ExpandableListView lv = (ExpandableListView) a.findViewById(R.id.lvExp);
        aspetta(() -> lv.getExpandableListAdapter() != null);
        ExpandableListAdapter ad = lv.getExpandableListAdapter();
        assertEquals(3, ad.getGroupCount());
        assertEquals(1, ad.getChildrenCount(2));
        TextView g = (TextView) ad.getGroupView(2, false, null, lv).findViewById(R.id.lblListHeader);
        TextView c = (TextView) ad.getChildView(2, 0, true, null, lv).findViewById(R.id.lblListItem);
        assertEquals("Cosa faccio in caso di incidente?", g.getText().toString());
        assertEquals("Tocca Sinistro, scatta le foto del danno, scrivi le note e invia.", c.getText().toString());
    }
}
