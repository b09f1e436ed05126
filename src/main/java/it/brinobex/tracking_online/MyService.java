/*
 * Runs as a started service that, on a repeating timer, sends the device position to the server
 * and then any esito saved locally, each on its own worker thread. onStartCommand must run first,
 * because through useHandler it loads the license, the login data and the GPS tracker that
 * mRunnable and the worker threads read. Replies come back to the main thread through handler. A
 * position reply carrying a title and a text becomes a stored Notifica and a system notification,
 * and an esito reply decides whether the saved row is deleted.
 */
package it.brinobex.tracking_online;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends Service {

    /**
     * Created again by each useHandler call and read by mRunnable on every cycle.
     */
    public GpsTracker gps;
    Handler mHandler;
    /**
     * Holds the latest reply text; it is written only in handleMessage, on the main thread.
     */
    private String risultato = "";
    private PowerManager.WakeLock wakeLock;

    private DBManager db = null;
    private Autista autista = null;
    private Licenza lc = null;
    /**
     * Row id of the saved esito being sent; mRunnable sets it before the send so the what 1 reply
     * can delete that same row.
     */
    private long idesito = 0;

    /**
     * Day/month/year with 24-hour time, used only for the timestamp stored on each Notifica.
     */
    private SimpleDateFormat formatdata = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {


            Log.i("Servizio2", "Calls");
            // With idAutista 0 or below, no position is read and "0","0" is sent instead. With a
            // positive id but no location available, nothing is sent this cycle.
            if(autista.idAutista > 0) {
                if (gps.canGetLocation()) {



                    double latitude = gps.getLatitude();  // return latitude
                    double longitude = gps.getLongitude(); // return longitude
                    // \n is for new line
                    Log.i("Servizio2", "Tua posizione - \nLat: " + latitude + "\nLong: " + longitude);
                    // Coordinates travel as the default string form of the double, so 45.07
                    // becomes "45.07".
                    TrackGps(""+latitude, ""+longitude);
                }
            }
            else {
                Log.i("Servizio2", "Tua posizione - \nLat: 0"  + "\nLong: 0");
                TrackGps("0", "0");


            }


            // invio l'eventuale esito salvato in locale
            try {
                // Any exception here is swallowed, so the rescheduling below still runs and the
                // loop keeps going.
                Esito esito = db.getEsito();
                // A non-null idSpedizione marks a saved esito waiting to be sent; otherwise no
                // esito send starts this cycle.
                if (esito.idSpedizione != null) {
                    idesito = esito.id;
                    InviaEsitodb(esito);
                }
            }
            catch (Exception ex)
            {

            }
            // The runnable reposts itself, so cycles continue until removeCallbacks. TempoGPS is
            // in seconds: 120 becomes a delay of 120000 ms.
            mHandler.postDelayed(mRunnable, autista.TempoGPS*1000);
        }
    };

    /**
     * Each worker thread hands its reply in the message, so the two replies of a cycle can't
     * overwrite each other. what 0 is the position reply and what 1 is the esito reply.
     */
    public Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            risultato = (String) msg.obj;

            // risposta all'invio della posizione
            if (msg.what == 0) {
                String titolo="";
                String testo="";
                Integer idSpedizione=0;

                Log.i("Servizio2", risultato);
                // Error and connection-error replies, quoted or bare, produce no notification.
                if(risultato.compareTo("\"ERROR\"") == 0 || risultato.compareTo("ERROR") == 0 || risultato.compareTo("\"ERRORCONN\"") == 0 || risultato.compareTo("ERRORCONN") == 0)
                {

                }
                else {
                    JSONObject js = null;
                    try {
                        js = new JSONObject(risultato);
                        titolo = js.getString("Titolo");
                        testo = js.getString("Testo");
                        // All three keys must be present, since a missing one throws JSONException
                        // and skips the notification.
                        idSpedizione = js.getInt("idSpedizione");
                        Log.i("Notifica",titolo);
                        // A reply with an empty title or an empty text is logged but not stored or
                        // shown.
                        if(titolo.length() > 0 && testo.length() > 0)
                        {
                            Intent intent = new Intent(MyService.this, NotificheActivity.class);
                            Notifica notifica = new Notifica();
                            notifica.Titolo = titolo;
                            notifica.Testo = testo;
                            notifica.Data = formatdata.format(new Date());
                            notifica.Letto = "N";
                            // The notification is saved to the database before it is shown, so
                            // NotificheActivity can list it.
                            db.AddNotifica(notifica);

                            // Request code 0 and no flags; tapping the notification opens
                            // NotificheActivity.
                            PendingIntent pi = PendingIntent.getActivity(MyService.this, 0, intent, 0);
                            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);


                            NotificationCompat.Builder n = (NotificationCompat.Builder) new NotificationCompat.Builder(MyService.this)
                                    .setContentTitle(titolo)
                                    .setContentText(testo)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentIntent(pi)
                                    .setSound(sound)
                                    .setAutoCancel(true);

                            NotificationManager notificationManager =
                                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                            // The fixed id 0 makes each new notification replace the previous one
                            // instead of stacking.
                            notificationManager.notify(0, n.build());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
            //ESITO
            else if (msg.what == 1) {
                Log.i("risultato",risultato);

                // An ERROR reply deletes the saved row just as a success does, so only a
                // connection error keeps it for a retry on a later cycle.
                if(risultato.compareTo("\"ERROR\"") == 0 || risultato.compareTo("ERROR") == 0)
                {
                    db.delEsito(idesito);
                }
                else if(risultato.compareTo("\"ERRORCONN\"") == 0 || risultato.compareTo("ERRORCONN") == 0)
                {

                }
                else {
                    db.delEsito(idesito);
                }

            }
            // Returning false lets the Handler's own handleMessage run too, which here is the
            // default empty one.
            return false;
        }
    });


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.i("Servizio2","CREATE");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command rebuilds the timer and reloads the login and license data.
        useHandler();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        // A partial wake lock keeps the CPU running with the screen off, so the delayed posts
        // still fire.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "No sleep");
        wakeLock.acquire();

        Log.i("Servizio2","START");
        // START_STICKY asks the system to restart the service after it is killed. The intent is
        // not read here, so a null intent on restart does not matter.
        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startForeground() {
        startForeground(17, null);
    }

    @Override
    public void onDestroy() {
        Log.i("Servizio2","DESTROY");
        // The pending cycle goes with the service, or it would keep sending after the stop.
        mHandler.removeCallbacks(mRunnable);
        wakeLock.release();
    }


    /**
     * Loads license and login at each start; every later cycle reuses these objects. A new start
     * replaces the pending cycle. The first send happens after one full interval, not immediately.
     */
    public void useHandler() {
        if (mHandler != null) mHandler.removeCallbacks(mRunnable);
        mHandler = new Handler();
        gps = new GpsTracker(MyService.this);

        db = new DBManager(this);
        lc = db.getLicenza();
        autista = db.getLogin();
        db.close();

        // A TempoGPS of 0 falls back to 120 seconds; without it the loop would repost with no
        // delay.
        if(autista.TempoGPS == 0) autista.TempoGPS = 120;

        mHandler.postDelayed(mRunnable,autista.TempoGPS*1000);

    }

    private final void TrackGps(final String latitudine,final String longitudine) {
        new Thread(new Runnable() {
            public void run() {
                ServiceApp track = new ServiceApp();
                // lc and autista are read on the worker thread. The InviaGps result travels as
                // msg.obj with what 0.
                handler.obtainMessage(0, track.InviaGps(lc.key.toString(),lc.idDispositivo.toString(),latitudine,longitudine,autista.idAutista,autista.Codice,autista.Targa)).sendToTarget();
            }}).start();
    }

    private final void InviaEsitodb(final Esito esito) {
        new Thread(new Runnable() {
            public void run() {
                ServiceApp track = new ServiceApp();
                {
                    // The license is re-read before each esito send, with a DBManager of this
                    // thread, so the one the handler uses is not closed under it.
                    DBManager dbEsito = new DBManager(MyService.this);
                    lc = dbEsito.getLicenza();
                    dbEsito.close(); }
                // The esito fields are sent as stored, and the reply comes back with what 1.
                handler.obtainMessage(1, track.InviaEsitodb(lc.key,lc.idDispositivo,esito.latitudine,esito.longitudine,esito.idSpedizione,esito.codice,esito.progressivo,esito.motivazione,esito.nominativo,esito.firma,esito.data)).sendToTarget();
            }}).start();
    }

}
