package it.brinobex.tracking_online;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import server.ServerStub;

/** Starts the server replacement for each test and gives what a device would: licence row, GPS, camera. */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseTest {

    protected ServerStub server;
    protected Application app;
    protected DBManager db;

    @Before
    public void avviaServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ServerStub(0);
        server.start();
        ServiceApp.indirizzo = server.indirizzo();
        ServiceApp.key = "";
        ServiceApp.idDispositivo = "";
        Licenza.key = "";
        Licenza.targa = "";
        Licenza.codiceAutista = "";
        Licenza.idDispositivo = "";
        db = new DBManager(app);
    }

    @After
    public void fermaServer() {
        server.stop();
    }

    /** Points the app at a port where nothing answers. */
    protected void senzaServer() {
        server.stop();
        ServiceApp.indirizzo = "http://127.0.0.1:9/";
    }

    /** The licence row a device would hold after an activation (tests start behind the check). */
    protected void licenza() {
        Licenza.key = "K1";
        Licenza.idDispositivo = "DEV1";
        Licenza.targa = "AB123CD";
        db.newLicenza(new Licenza());
    }

    /** Licence, driver 1 logged in on the server and stored, shipments downloaded by MainActivity. */
    protected void autistaConSpedizioni() {
        licenza();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.username)).setText("1234");
        login.findViewById(R.id.autista_login_button).performClick();
        aspetta(() -> db.getLogin().idAutista == 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        aspetta(() -> db.getNumSpedizioniDaLeggere() == 3);
        shadowOf(app).clearNextStartedActivities();
    }

    /** Local _id of a stored shipment. */
    protected long id(int idSpedizione) {
        return db.getSpedizione(idSpedizione).id;
    }

    protected void gps(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** The device's media scanner: at targetSdk 22 a file:// camera output goes through it. */
    public static class Media extends ContentProvider {
        @Override public Bundle call(String metodo, String file, Bundle extra) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
            return b;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A camera app that answers ACTION_IMAGE_CAPTURE, and the media scanner it needs. */
    protected void fotocamera() {
        Robolectric.setupContentProvider(Media.class, "media");
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "camera";
        ri.activityInfo.name = "camera.Scatta";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ri);
    }

    /** Plays the camera: writes a JPEG where the activity asked and returns RESULT_OK. */
    protected void scatta(Activity a) throws Exception {
        ShadowActivity.IntentForResult richiesta = shadowOf(a).getNextStartedActivityForResult();
        Uri uscita = richiesta.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(uscita.getPath()));
        shadowOf(a).receiveResult(richiesta.intent, Activity.RESULT_OK, null);
    }

    /** Lets the app's worker threads finish, running what they post to the main looper. */
    protected void aspetta(BooleanSupplier fatto) {
        long fine = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < fine) {
            shadowOf(Looper.getMainLooper()).idle();
            if (fatto.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timeout");
    }
}
