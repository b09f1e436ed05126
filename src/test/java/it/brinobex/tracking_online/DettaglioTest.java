/*
 * Checks the text and buttons DettaglioActivity shows for the three trip types in the stub data
 * and after the client settings change, and the map it opens. vista turns a view into its text
 * plus "-" when disabled, so one string compares labels and enabled state together. The map test
 * replaces Geocoder with the Geo shadow so that addresses resolve without a network.
 */
package it.brinobex.tracking_online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The detail by trip type and client flags, and the map it opens. */
public class DettaglioTest extends BaseTest {

    /** ShadowGeocoder cannot answer the synchronous getFromLocationName on SDK 35 (it times out): this geocoder knows one address. */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * Answers only the exact string "Via Roma 12 Verona", with one address at 45.44, 10.99;
         * any other name gets an empty list, which the map screen reports as not found.
         */
        @Implementation
        protected List<Address> getFromLocationName(String nome, int max) {
            Address a = new Address(Locale.ITALY);
            a.setLatitude(45.44);
            a.setLongitude(10.99);
            return nome.equals("Via Roma 12 Verona") ? Collections.singletonList(a) : Collections.emptyList();
        }
    }

    private Activity dettaglio(int idSpedizione) {
        Intent i = new Intent(app, DettaglioActivity.class).putExtra("id", id(idSpedizione));
        return Robolectric.buildActivity(DettaglioActivity.class, i).setup().get();
    }

    private static String vista(Activity a, int id) {
        TextView v = (TextView) a.findViewById(id);
        // A disabled "CONSEGNATO" becomes "CONSEGNATO-", while an enabled view keeps its plain
        // text.
        return v.getText() + (v.isEnabled() ? "" : "-");
    }

    private static String pulsanti(Activity a) {
        // Gives the delivered, not-delivered and with-reserve buttons, in that order, separated by
        // "|".
        return vista(a, R.id.btnEseguito) + "|" + vista(a, R.id.btnNonEseguito) + "|" + vista(a, R.id.btnEseguitoRiserva);
    }

    @Test
    public void testoEPulsantiPerTipoViaggioEFlagDelCliente() {
        autistaConSpedizioni();
        Activity c = dettaglio(101);
        String t = vista(c, R.id.txProgressivo);
        assertTrue(t, t.startsWith("CONSEGNA -  Alimentari P101\nSupermercati Adriatico SrlVia Roma 12 (VR) Verona\nCONTRASSEGNO: 150.5\n"));
        assertTrue(t, t.contains("\nMITT: Logistica Nord Spa\n(BS) Brescia\n"));
        assertTrue(t, t.contains("\nPalette: 2 ML: 1.6 Kg: 850"));
        // For delivery 101 the two delivered buttons start disabled; DettaglioAzioniTest shows
        // stop and tipping enabling them.
        assertEquals("CONSEGNATO-|NON CONSEGNATO|CONSEGNATO CON RISERVA-", pulsanti(c));
        for (int b : new int[] {R.id.btnSosta, R.id.btnRibalta, R.id.btnMappa, R.id.btnNavigatore}) {
            assertTrue(c.findViewById(b).isEnabled());
        }
        // Opening the detail broadcasts a badge update whose count, 3, matches the unread
        // shipments that autistaConSpedizioni waits for.
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", 0));

        Activity r = dettaglio(102);
        t = vista(r, R.id.txProgressivo);
        assertTrue(t, t.startsWith("RITIRO -  Edilizia P102\nCeramiche Emiliane SrlVia Radici 40 (MO) Sassuolo\n"));
        // A pickup shows a DEST line and no amount to collect.
        assertTrue(t, t.contains("\nDEST: Logistica Nord Spa\n(BS) Brescia\n") && !t.contains("INCASSARE"));
        assertEquals("RITIRATO-|NON RITIRATO|RITIRATO CON RISERVA-", pulsanti(r));

        // The stored client is replaced by a new Cliente with default fields. With it, shipment
        // 103 shows all three outcome buttons enabled and stop, tipping, map and navigator
        // disabled.
        db.delCliente();
        db.setCliente(new Cliente());
        Activity ca = dettaglio(103);
        t = vista(ca, R.id.txProgressivo);
        assertTrue(t, t.startsWith("CARICO -  Bevande\nNumero Consegne: 3 - P103\nCantine Venete Scarl"));
        assertTrue(t, t.contains("\nDEST: Bar e Ristoranti del Garda\n"));
        assertEquals("RITIRATO|NON RITIRATO|RITIRATO CON RISERVA", pulsanti(ca));
        for (int b : new int[] {R.id.btnSosta, R.id.btnRibalta, R.id.btnMappa, R.id.btnNavigatore}) {
            assertEquals(false, ca.findViewById(b).isEnabled());
        }
    }

    @Test
    @Config(shadows = Geo.class)
    public void mappaConMarcatoreSullIndirizzoGeocodificato() {
        // The map button starts MappaActivity for a result, with destinazione built from address
        // and city. Building MappaActivity from that intent places one marker on the geocoded
        // point and centres the camera on it at zoom 16.
        autistaConSpedizioni();
        Activity d = dettaglio(101);
        d.findViewById(R.id.btnMappa).performClick();
        Intent i = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals("Via Roma 12 Verona", i.getStringExtra("destinazione"));
        Activity m = Robolectric.buildActivity(MappaActivity.class, i).setup().get();
        GoogleMap mappa = ((MapFragment) m.getFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(1, mappa.getMarkers().size());
        assertEquals(45.44, mappa.getMarkers().get(0).getPosition().latitude, 0);
        assertEquals(10.99, mappa.getMarkers().get(0).getPosition().longitude, 0);
        assertEquals(45.44, mappa.getCameraPosition().target.latitude, 0);
        assertEquals(10.99, mappa.getCameraPosition().target.longitude, 0);
        assertEquals(16, mappa.getCameraPosition().zoom, 0);

        // Geo does not know the address of shipment 102, so the map shows a toast and no marker.
        d = dettaglio(102);
        d.findViewById(R.id.btnMappa).performClick();
        i = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals("Via Radici 40 Sassuolo", i.getStringExtra("destinazione"));
        m = Robolectric.buildActivity(MappaActivity.class, i).setup().get();
        assertEquals("Destinazione non rilevata", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((MapFragment) m.getFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers().size());
    }
}
