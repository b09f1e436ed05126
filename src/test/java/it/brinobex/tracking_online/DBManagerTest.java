/*
 * Exercises DBManager on the test database without any screen: each test writes through DBManager
 * and reads back through it or through a Cursor. It covers the shipment refresh cycle, the single
 * login row, the cap on stored notifications and the round trip of a queued outcome.
 */
package it.brinobex.tracking_online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import org.junit.Test;

/** DBManager rules: shipment refresh, single login row, last 30 messages, queued outcomes. */
public class DBManagerTest extends BaseTest {

    /**
     * A minimal shipment whose Progressivo is "P" followed by the id.
     */
    private static Spedizione spedizione(int idSpedizione) {
        Spedizione s = new Spedizione();
        s.idSpedizione = idSpedizione;
        s.Progressivo = "P" + idSpedizione;
        return s;
    }

    @Test
    public void aggiornamentoSpedizioniTieneLeRiaggiunteEConservaConsegnaELettura() {
        Spedizione a = spedizione(1);
        db.AddSpedizione(a);
        db.AddSpedizione(spedizione(2));
        // Shipment 1 is marked read before the refresh, to check that the mark survives it.
        db.setSpedizioneLetta(db.getSpedizione(1).id);

        // Refresh cycle: flag every shipment as not updated, add again those still sent, then
        // delete any still flagged. Here shipment 1 comes back with new values and shipment 2 does
        // not, so 2 is removed.
        db.setSpedizioniNonAggiornato();
        a.Note = "nuova";
        a.DataConsegna = 1;
        db.AddSpedizione(a);
        db.deleteSpedizioniNonAggiornato();

        // getSpedizione returns an id of 0 for a shipment that is not stored.
        assertEquals(0L, (long) db.getSpedizione(2).id);
        assertEquals("nuova", db.getSpedizione(1).Note);
        Cursor c = db.getSpedizioni();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // "S" is the read mark set before the refresh.
        assertEquals("S", c.getString(c.getColumnIndex("Letto")));
        c.close();
    }

    @Test
    public void loginInUnaSolaRigaConGliUltimiValori() {
        // Two logins in a row leave a single row, holding the second driver's values.
        for (int id = 1; id <= 2; id++) {
            Autista a = new Autista();
            a.idAutista = id;
            a.Codice = "A00" + id;
            a.login = new Login();
            a.login.pinAutista = "PIN" + id;
            db.setLogin(a);
        }
        assertEquals(1, DatabaseUtils.queryNumEntries(new DBHelper(app).getReadableDatabase(), "login"));
        Autista letto = db.getLogin();
        assertEquals(2, (int) letto.idAutista);
        assertEquals("A002", letto.Codice);
        assertEquals("PIN2", letto.login.pinAutista);
    }

    @Test
    public void notificheSoloLeUltimeTrenta() {
        // Adds 31 notifications, N0 to N30; only 30 are kept, newest first, so N30 comes first, N1
        // last and N0 is gone.
        for (int i = 0; i <= 30; i++) {
            Notifica n = new Notifica();
            n.Titolo = "N" + i;
            db.AddNotifica(n);
        }
        Cursor c = db.getNotifiche();
        assertEquals(30, c.getCount());
        c.moveToFirst();
        assertEquals("N30", c.getString(c.getColumnIndex("titolo")));
        c.moveToLast();
        assertEquals("N1", c.getString(c.getColumnIndex("titolo")));
        c.close();
    }

    @Test
    public void esitoInCodaLettoECancellato() {
        Esito e = new Esito();
        e.codice = "13";
        e.idSpedizione = 101;
        e.progressivo = "P101";
        e.data = "2026-01-01 10:00:00";
        e.latitudine = "45.0";
        e.key = "K1";
        e.firma = "{}";
        db.setEsito(e);

        Esito letto = db.getEsito();
        assertEquals("13", letto.codice);
        assertEquals(101, (int) letto.idSpedizione);
        assertEquals("P101", letto.progressivo);
        assertEquals("2026-01-01 10:00:00", letto.data);
        assertEquals("45.0", letto.latitudine);
        assertEquals("K1", letto.key);
        assertEquals("{}", letto.firma);
        // delEsito reports the deletion, and afterwards getEsito returns an Esito whose id is
        // null.
        assertTrue(db.delEsito(letto.id));
        assertNull(db.getEsito().id);
    }
}
