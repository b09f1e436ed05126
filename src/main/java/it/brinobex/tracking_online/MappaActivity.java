/*
 * Shows a map centred on a destination address passed in the starting intent, with the action bar
 * titled from the stored client record. onCreate reads the id and destinazione extras and sets the
 * title. Each onResume calls initMap, which takes the map from the layout fragment once and
 * geocodes the address with Geocoder. When a position is known, initMap moves the camera there at
 * zoom 16 and adds a marker. The menu's chiudi item closes the screen.
 */
package it.brinobex.tracking_online;

import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

public class MappaActivity extends ActionBarActivity {

    private GoogleMap googleMap;
    private LatLng posizioneAttuale = null;
    private double latitudine = 0;
    private double longitudine = 0;
    long idRecord = 0;
    String address = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mappa);

        // The intent must carry extras, since getLong("id") and getString("destinazione") are
        // called on the bundle without a null check.
        Bundle bundle = this.getIntent().getExtras();

        idRecord= bundle.getLong("id");
        address = bundle.getString("destinazione");

        DBManager db = new DBManager(this);
        Cliente cliente = db.getCliente();

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/nasalization rg.ttf");
        SpannableStringBuilder titolo = new SpannableStringBuilder(cliente.TitoloApp);
        titolo.setSpan (new CustomTypefaceSpan("", font), 0, titolo.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ActionBar mAction = getSupportActionBar();
        mAction.setIcon(R.mipmap.ic_launcher);
        mAction.setDisplayShowHomeEnabled(true);
        mAction.setDisplayShowTitleEnabled(true);
        mAction.setDisplayUseLogoEnabled(true);
        mAction.setTitle(titolo);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mappa, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        int id = item.getItemId();
        boolean ris = false;

        // chiudi finishes the activity and reports the item as handled; any other item goes to the
        // superclass.
        if (id == R.id.action_chiudi) {
            finish();
            ris = true;
        }else
            ris = super.onOptionsItemSelected(item);
        return ris;

    }

    @Override
    protected void onResume() {
        super.onResume();
        initMap();
    }

    private void initMap() {
        // The map is fetched from the fragment only once and kept across later resumes.
        if (googleMap == null) {
            googleMap = ((MapFragment) getFragmentManager().findFragmentById(
                    R.id.map)).getMap();

        }


        Geocoder geoCoder = new Geocoder(this, Locale.getDefault());

        try {
            Log.i("Indirizzo", address);
            // Requests at most one match; the first result supplies the latitude and longitude.
            List <Address> addresses = geoCoder.getFromLocationName(address, 1);
            if (addresses.size() > 0)

            {
                latitudine = addresses.get(0).getLatitude();
                longitudine = addresses.get(0).getLongitude();
                Log.d("Latitude", "" + latitudine);
                Log.d("Longitude", ""+ longitudine);

                posizioneAttuale = new LatLng(latitudine, longitudine);

            }

            else{
                // With no match, the user sees a toast and posizioneAttuale keeps its previous
                // value, which is null on the first resume.
                Toast.makeText(getApplicationContext(), "Destinazione non rilevata", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex)

        {
            // Any exception from the geocoder, such as a network failure, is logged, and the map
            // is still updated from any earlier position.
            ex.printStackTrace();
        }



        // The camera moves and a marker is placed only once a position has been found, either now
        // or on an earlier resume.
        if (posizioneAttuale != null) {

            CameraPosition posizioneAt = new CameraPosition.Builder()
                    .target(posizioneAttuale).zoom(16).build();

            googleMap.moveCamera(CameraUpdateFactory
                    .newCameraPosition(posizioneAt));

            MarkerOptions marker = new MarkerOptions().position(posizioneAttuale);
            googleMap.addMarker(marker);
        }

    }





}
