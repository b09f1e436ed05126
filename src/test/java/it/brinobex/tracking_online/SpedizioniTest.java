/*
 * Checks that the shipment list loads the driver's open shipments from the server, reloads them
 * when the screen resumes and opens the detail screen for a tapped row.
 */
package it.brinobex.tracking_online;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** MainActivity lists the driver's open shipments and refreshes them on every resume. */
public class SpedizioniTest extends BaseTest {

    @Test
    public void elencoAggiornatoDalServerEToccoApreIlDettaglio() throws Exception {
        autistaConSpedizioni();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ListView lista = (ListView) c.get().findViewById(R.id.listSpedizioni);
        aspetta(() -> lista.getCount() == 3);
        shadowOf(lista).populateItems();
        assertEquals("P101 - C", ((TextView) lista.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Trasporti Demo", c.get().getSupportActionBar().getTitle().toString());

        // Closing the first server shipment drops it from the next ListaSpedizioni reply; the
        // pause and resume trigger that reload, and the list shrinks from three rows to two.
        server.dati.getJSONArray("Spedizioni").getJSONObject(0).put("Chiusa", true);
        c.pause().resume();
        aspetta(() -> lista.getCount() == 2);
        assertEquals(0, db.getSpedizione(101).id.longValue());

        // Row 0 is now shipment 102, so its local id is the extra passed to the detail screen.
        shadowOf(lista).performItemClick(0);
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(DettaglioActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(id(102), i.getLongExtra("id", -1));
    }
}
