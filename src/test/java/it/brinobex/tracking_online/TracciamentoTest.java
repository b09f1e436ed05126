/*
 * Drives MyService's timed loop and the one-shot ServizioTracking by advancing the main looper
 * clock and polling the test server. Each cycle sends the GPS position, sends any queued outcome
 * and turns the server's pending message into a stored notice and a notification; destroying the
 * service stops the cycle. The helpers queue an outcome, advance one minute, wait half a second of
 * real time, and read the first notification and the screen its tap opens.
 */
package it.brinobex.tracking_online;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

/** MyService's tracking loop and ServizioTracking's one-shot position. */
public class TracciamentoTest extends BaseTest {

    private JSONArray posizioni() {
        return server.dati.optJSONArray("Posizioni");
    }

    /**
     * Queues outcome 13 for the given shipment in the local database, the record the service loop
     * sends with InviaEsitodb.
     */
    private void esito(int idSpedizione) {
        Esito e = new Esito();
        e.idSpedizione = idSpedizione;
        e.codice = "13";
        e.progressivo = "P" + idSpedizione;
        e.data = "2026-03-01 10:00:00";
        db.setEsito(e);
    }

    private void ciclo() {
        // Advances the main looper clock by one full cycle of the service loop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    }

    /** Half a second of idling, so a reply that shouldn't come has had time to. */
    private void mezzoSecondo() {
        long fine = System.currentTimeMillis() + 500;
        aspetta(() -> System.currentTimeMillis() > fine);
    }

    private Notification notifica() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private String apre(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void cicloInviaPosizioneEsitoEMostraIlMessaggio() throws Exception {
        autistaConSpedizioni();
        gps(45.44, 10.99);
        esito(102);
        // Two start commands on one service must still give a single loop: after one period
        // exactly one position is recorded.
        ServiceController<MyService> servizio = Robolectric.buildService(MyService.class).create().startCommand(0, 1).startCommand(0, 2);
        // One period is 60 seconds: after 59 nothing has been sent, the 60th sends the first
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(0, posizioni().length());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The queued outcome is gone once the server accepts it, and a notification shows the
        // server's message.
        aspetta(() -> db.getEsito().idSpedizione == null && notifica() != null);
        mezzoSecondo();
        assertEquals(1, posizioni().length());

        JSONObject p = posizioni().getJSONObject(0);
        assertEquals("45.44", p.getString("latitudine"));
        assertEquals("10.99", p.getString("longitudine"));
        assertEquals("1", p.getString("idAutista"));
        Map<String, String> e = server.chiamate("InviaEsitodb").get(0);
        assertEquals("102", e.get("idSpedizione"));
        assertEquals("13", e.get("esito"));
        assertEquals("2026-03-01 10:00:00", e.get("data"));
        // The server's message for driver 1 is also saved as a notice.
        Cursor c = db.getNotifiche();
        c.moveToFirst();
        assertEquals("Nuovo ritiro", c.getString(c.getColumnIndex("titolo")));
        c.close();
        assertEquals("Passa dal magazzino di Verona", shadowOf(notifica()).getContentText().toString());
        // This notification opens the messages screen; the one from ServizioTracking opens the
        // splash screen instead.
        assertEquals(NotificheActivity.class.getName(), apre(notifica()));

        ciclo();
        aspetta(() -> posizioni().length() == 2);

        // After destroy, another minute adds no position, so the loop has stopped.
        servizio.destroy();
        ciclo();
        mezzoSecondo();
        assertEquals(2, posizioni().length());
    }

    @Test
    public void esitoRifiutatoScartatoSenzaConnessioneRitentato() throws Exception {
        autistaConSpedizioni();
        gps(45.44, 10.99);
        // Shipment 999 is unknown to the server, which answers ERROR; the outcome is still dropped
        // from the queue after a single call.
        esito(999);
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        ciclo();
        aspetta(() -> db.getEsito().idSpedizione == null && notifica() != null);
        assertEquals(1, server.chiamate("InviaEsitodb").size());

        esito(102);
        // Nothing can be reached at this address, so the send fails and the outcome for 102 stays
        // queued.
        ServiceApp.indirizzo = "http://127.0.0.1:9/";
        ciclo();
        mezzoSecondo();
        assertEquals(102, db.getEsito().idSpedizione.intValue());

        // Restoring the address lets the next cycle send it; the second recorded call is the retry
        // for 102.
        ServiceApp.indirizzo = server.indirizzo();
        ciclo();
        aspetta(() -> db.getEsito().idSpedizione == null);
        assertEquals("102", server.chiamate("InviaEsitodb").get(1).get("idSpedizione"));
    }

    @Test
    public void unaPosizionePerIntentMessaggioApreLoSplash() throws Exception {
        licenza();
        gps(45.44, 10.99);
        // Threads alive before the service exists, so its worker can be picked out later as the
        // new thread with the IntentService name.
        Set<Thread> prima = Thread.getAllStackTraces().keySet();
        IntentServiceController<ServizioTracking> servizio = Robolectric.buildIntentService(ServizioTracking.class).create();
        ServizioTracking s = servizio.get();
        // With only the licence set and no driver logged in, the position goes out with latitude
        // and driver id both 0.
        s.onHandleIntent(new Intent());
        aspetta(() -> posizioni().length() == 1);
        assertEquals("0", posizioni().getJSONObject(0).getString("latitudine"));
        assertEquals("0", posizioni().getJSONObject(0).getString("idAutista"));

        autistaConSpedizioni();
        s.onHandleIntent(new Intent());
        aspetta(() -> notifica() != null);
        JSONObject p = posizioni().getJSONObject(1);
        assertEquals("45.44", p.getString("latitudine"));
        assertEquals("1", p.getString("idAutista"));
        // With a driver logged in, the real coordinates, driver 1 and key K1 are sent, and the
        // message notification opens the splash screen.
        assertEquals("K1", p.getString("key"));
        assertEquals("Nuovo ritiro", shadowOf(notifica()).getContentTitle().toString());
        assertEquals(SplashScreen.class.getName(), apre(notifica()));

        Thread lavoro = Thread.getAllStackTraces().keySet().stream()
                .filter(th -> !prima.contains(th) && th.getName().equals("IntentService[ServizioTracking]")).findFirst().get();
        // Destroying the service must also end its worker thread.
        servizio.destroy();
        aspetta(() -> !lavoro.isAlive());
    }
}
