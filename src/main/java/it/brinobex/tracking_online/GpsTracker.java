/*
 * Produces a latitude and longitude from the enabled network and GPS providers. For each enabled
 * provider it takes the last known fix, keeps whichever is newest by timestamp, and also asks for
 * one fresh update that arrives later in onLocationChanged on the main looper. The constructor
 * performs a first read, and each canGetLocation call repeats it, so the public coordinate fields
 * hold the latest value seen by either path. When neither provider is enabled, the coordinates
 * keep their previous values, which are 0 before any fix.
 */
package it.brinobex.tracking_online;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

// Legge la posizione dal GPS o, in mancanza, dalla rete tramite LocationManager

public class GpsTracker implements LocationListener {

    private final Context mContext;
    private final LocationManager locationManager;
    /**
     * True when at least one provider was enabled at the last check.
     */
    private boolean canGetLocation = false;
    private Location location = null;
    /**
     * These stay 0 until some fix arrives. The getters return these same public fields.
     */
    public double latitude = 0;
    public double longitude = 0;

    public GpsTracker(Context context) {
        this.mContext = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        getLocation();
    }

    // Verifica i provider attivi e prende l'ultima posizione nota, chiedendone una nuova
    private void getLocation() {
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        canGetLocation = isGPSEnabled || isNetworkEnabled;

        // The network provider is read first and GPS second. Because leggiProvider replaces on an
        // equal timestamp, GPS wins a tie: two fixes both stamped 1000 keep the GPS one.
        if (isNetworkEnabled) {
            leggiProvider(LocationManager.NETWORK_PROVIDER);
        }
        if (isGPSEnabled) {
            leggiProvider(LocationManager.GPS_PROVIDER);
        }
        // location may also be a fix kept from an earlier read or delivered by onLocationChanged,
        // so stale coordinates can be copied again here.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    private void leggiProvider(String provider) {
        // La richiesta usa il looper principale, così funziona anche dai thread di lavoro
        locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
        Location ultima = locationManager.getLastKnownLocation(provider);
        // The fix is kept only if it is not older than the one already held. Fixes left by earlier
        // reads take part in this comparison too.
        if (ultima != null && (location == null || ultima.getTime() >= location.getTime())) {
            location = ultima;
        }
    }

    // Ad ogni verifica la posizione viene riletta, così chi riusa l'oggetto ha l'ultima
    public boolean canGetLocation() {
        getLocation();
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    // Propone di attivare la localizzazione dalle impostazioni
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("Localizzazione non attiva");
        alertDialog.setMessage("GPS e rete non sono attivi. Vuoi aprire le impostazioni?");
        alertDialog.setPositiveButton("Impostazioni", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onLocationChanged(Location nuova) {
        // The update replaces the stored fix without any timestamp or provider comparison.
        location = nuova;
        latitude = nuova.getLatitude();
        longitude = nuova.getLongitude();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
