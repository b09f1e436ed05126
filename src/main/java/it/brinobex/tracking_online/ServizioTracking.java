/*
 * Sends the logged-in driver's position to a server each time the service receives an intent, and
 * may turn the server's reply into a notification. onHandleIntent reads the driver from DBManager,
 * takes a fix from GpsTracker and calls TrackGps. TrackGps does the network call on a new thread
 * and posts the reply as message 0 to handler. The handler, bound to the thread that built the
 * service, ignores error replies and notifies when the reply is JSON with a non-empty title and
 * text. MyTimerTask repeats the same read-and-send steps as a TimerTask, and autista is reassigned
 * by onHandleIntent, MyTimerTask and every TrackGps thread.
 */
package it.brinobex.tracking_online;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ServizioTracking extends IntentService {

    public ServizioTracking() {
        super("ServizioTracking");
    }

    public int cont=0;
    public static final long NOTIFY_INTERVAL = 10 * 1000; // 10 seconds
    public GpsTracker gps;
    private String risultato = "";
    private Handler mHandler = new Handler();   // android.os.Handler
    private Timer myTimer = null;            // java.util.Timer
    private DBManager db = null;
    private Autista autista = null;
    private Licenza lc = null;

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("Servizio", "START");
        gps = new GpsTracker(ServizioTracking.this);
        db = new DBManager(ServizioTracking.this);
        autista = db.getLogin();
        // The database is closed as soon as the driver row is read; TrackGps opens its own
        // connection for the send.
        db.close();
        // A stored TempoGPS of zero is replaced with 120 before it is logged, so the logged value
        // is never zero.
        if (autista.TempoGPS == 0)
            autista.TempoGPS = 120;
        Log.i("Servizio", "TempoGPS: " + autista.TempoGPS);
        // With a driver id above zero a position is sent only when GpsTracker reports it can
        // locate, and nothing is sent otherwise; with no driver, "0","0" is sent without asking
        // the GPS.
        if (autista.idAutista > 0) {
            if(gps.canGetLocation() ){
                double latitude = gps.getLatitude();
                double longitude = gps.getLongitude();

                Log.i("Servizio", "Tua posizione - \nLat: " + latitude + "\nLong: " + longitude);
                TrackGps(""+latitude, ""+longitude);
            }
        }else{
            Log.i("Servizio", "Tua posizione - \nLat: 0\nLong: 0");
            TrackGps("0", "0");
        }
    }

    @Override
    public void onDestroy() 	{
        Log.i("Servizio", "DESTROY");
        // IntentService quits its worker thread here.
        super.onDestroy();
    }

    @Override
    public boolean stopService(Intent name) {
        Log.i("Servizio", "STOP");
        return super.stopService(name);
    }

    /**
     * Runs the same steps as onHandleIntent on the Timer's thread but reuses the gps field, so
     * onHandleIntent must have set it first, or canGetLocation is called on null when a driver is
     * logged in.
     */
    class MyTimerTask extends TimerTask {
        public void run() {
            Log.i("Servizio", "TASK");
            db = new DBManager(ServizioTracking.this);
            autista = db.getLogin();
            db.close();
            if (autista.idAutista > 0) {
                if(gps.canGetLocation() ){
                    double latitude = gps.getLatitude();
                    double longitude = gps.getLongitude();

                    Log.i("Servizio", "Tua posizione - \nLat: " + latitude + "\nLong: " + longitude);
                    TrackGps(""+latitude, ""+longitude);
                }
            }else{
                Log.i("Servizio", "Tua posizione - \nLat: 0\nLong: 0");
                TrackGps("0", "0");
            }
        }

    }

    /**
     * Runs on the thread that built the service. TrackGps posts message 0 with its reply.
     */
    public Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            //Riceve il messaggio e lo elabora in base al valore
            risultato = (String) msg.obj;
            switch (msg.what) {
                case 0:
                    Log.i("Servizio", risultato);
                    // The error markers ERROR and ERRORCONN, with or without surrounding quotes,
                    // end here with no notification.
                    if (risultato.compareTo("\"ERROR\"") == 0 || risultato.compareTo("ERROR") == 0 ||
                            risultato.compareTo("\"ERRORCONN\"") == 0 || risultato.compareTo("ERRORCONN") == 0) {
                        // nessuna notifica in caso di errore
                    } else {
                        try {
                            // Titolo, Testo and idSpedizione must all be present, idSpedizione as
                            // an integer; otherwise getString or getInt throws a JSONException,
                            // the catch logs it and no notification is shown.
                            JSONObject js = new JSONObject(risultato);
                            String titolo = js.getString("Titolo");
                            String testo = js.getString("Testo");
                            Integer idSpedizione = js.getInt("idSpedizione");

                            Log.i("Notifica", titolo);
                            // Both strings must be non-empty: a reply of
                            // {"Titolo":"","Testo":"x","idSpedizione":1} parses but shows nothing.
                            if (titolo.length() > 0 && testo.length() > 0) {
                                Intent resultIntent = new Intent(ServizioTracking.this, SplashScreen.class);

                                // Request code 0 with no flags; tapping the notification opens
                                // SplashScreen.
                                PendingIntent resultPendingIntent = PendingIntent.getActivity(ServizioTracking.this,
                                        0, resultIntent, 0);

                                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

                                NotificationCompat.Builder mBuilder =
                                        (NotificationCompat.Builder) new NotificationCompat.Builder(ServizioTracking.this)
                                                .setContentTitle(titolo)
                                                .setContentText(testo)
                                                .setSmallIcon(R.mipmap.ic_launcher)
                                                .setContentIntent(resultPendingIntent)
                                        .setSound(sound)
                                        .setAutoCancel(true);

                                NotificationManager mNotifyMgr =
                                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                                // Notification id 0 is reused, so each new notification replaces
                                // the one still shown.
                                mNotifyMgr.notify(0, mBuilder.build());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * The network call runs on a fresh thread with its own DBManager. Its reply reaches the
     * handler in the message, so overlapping calls each get their own reply.
     */
    private final void TrackGps(final String latitudine, final String longitudine){
        new Thread(new Runnable() {
            public void run() {
                ServiceApp track = new ServiceApp();
                DBManager db = new DBManager(ServizioTracking.this);
                lc = db.getLicenza();
                autista = db.getLogin();
                db.close();
                // Key and device id come from Licenza's static key and idDispositivo; driver id,
                // code and plate come from the row just read. The reply is cast to String in the
                // handler.
                handler.obtainMessage(0, track.InviaGps(Licenza.key.toString(), Licenza.idDispositivo.toString(), latitudine, longitudine,
                        autista.idAutista, autista.Codice, autista.Targa)).sendToTarget();
            }
        }).start();
    }

}
