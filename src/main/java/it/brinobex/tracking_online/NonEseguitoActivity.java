/*
 * Screen where the user picks one causale from a radio-button list and sends it, with a
 * motivazione and the current GPS position, for the spedizione whose id arrives in the "id" extra.
 * The selection lives in checkid and codiceCausale; codiceCausale is set only when bindView binds
 * the checked row. Sending runs on a worker thread that writes risultato and signals handler. On a
 * connection error the esito is saved locally for a later send. On a connection error or a
 * success, the delivery date is set if the causale is final, and the screen closes with RESULT_OK.
 */
package it.brinobex.tracking_online;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NonEseguitoActivity extends Activity {

    /**
     * Causali cursor opened in onCreate and closed in onDestroy.
     */
    private Cursor crs;
    /**
     * Written by the worker thread before sendEmptyMessage and read in handleMessage on the main
     * thread.
     */
    private String risultato;
    /**
     * Stays null until a checked row is bound, and the send button refuses to send while it is
     * null.
     */
    private String  codiceCausale;
    ProgressDialog progress;
    private CursorAdapter cadapter = null;
    private ListView listaCausali = null;
    private DBManager db = null;
    private Spedizione spedizione = null;
    /**
     * The _id of the selected causale. It starts at 0, so no row is checked unless a causale has
     * _id 0.
     */
    private long checkid;
    private long idRecord;
    Licenza lc = null;
    String motivazione = "";
    Esito esitodb = null;
    /**
     * Year-first timestamp for the esito's data field.
     */
    private SimpleDateFormat formatdata =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == 0) {

                Log.i("risultato", risultato);

                // On ERROR, quoted or bare and in any case, a toast is shown and the screen stays
                // open, so the user can send again.
                if(risultato.toString().equalsIgnoreCase("\"ERROR\"") ||  risultato.toString().equalsIgnoreCase("ERROR"))
                {
                    //Errore di connessione
                    Toast.makeText(getApplicationContext(), "Errore di connessione", Toast.LENGTH_LONG).show();


                }
                else if(risultato.toString().equalsIgnoreCase("ERRORCONN"))
                {
                    //non c'è internet
                    Toast.makeText(getApplicationContext(), "Linea dati assente, verrà trasmesso in seguito", Toast.LENGTH_LONG).show();
                    // Only a bare ERRORCONN takes this branch. The esito built by the worker
                    // thread is saved, and MyService's cycle later sends it and deletes it.
                    db.setEsito(esitodb);
                    Causale causale = db.getCausale(checkid);
                    // Only a causale with Definitivo 1 sets the delivery date; any other causale
                    // leaves the spedizione open.
                    if(causale.Definitivo == 1){
                        db.setDataConsegna(idRecord);}
                    db.close();
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();

                }
                else {



                    // On success the esito is not saved locally.
                    Causale causale = db.getCausale(checkid);
                    if(causale.Definitivo == 1){
                        db.setDataConsegna(idRecord);}
                    cadapter.notifyDataSetChanged();
                    db.close();
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();

                }
            }
            // Runs for every reply, and progress is always created in the click handler before the
            // send starts.
            progress.dismiss();
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_non_eseguito);

        // The starting intent must carry the "id" extra, or getExtras() returns null and this line
        // throws.
        idRecord = this.getIntent().getExtras().getLong("id");
        db = new DBManager(this);
        lc = db.getLicenza();
        spedizione = db.getSpedizione(idRecord);

        listaCausali = (ListView)findViewById(R.id.listcausali);
        listaCausali.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // A second DBManager replaces the first in db, and the causali cursor comes from this one.
        db = new DBManager(this);
        crs = db.getCausali();
        cadapter = new CursorAdapter(this, crs, 0) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return getLayoutInflater().inflate(R.layout.list_causali, null);
            }

            @Override
            public void bindView(View view, final Context context, Cursor cursor) {
                // The causali cursor must expose the columns Testo, Causale and _id.
                final String testo = cursor.getString(cursor.getColumnIndex("Testo"));
                final String codice = cursor.getString(cursor.getColumnIndex("Causale"));
                final long idc = cursor.getLong(cursor.getColumnIndex("_id"));

                RadioButton radiobtn = (RadioButton) view.findViewById(R.id.radio_causale);

                try {
                    radiobtn.setText(testo);
                    // Binding the checked row is what copies its code into codiceCausale, so a new
                    // choice takes effect only after a rebind.
                    if (idc == checkid) {
                        radiobtn.setChecked(true);
                        codiceCausale = codice;
                    } else {
                        radiobtn.setChecked(false);
                    }
                } catch (Exception ex) {

                }


            }
        };

        listaCausali.setAdapter(cadapter);

        listaCausali.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter id is looked up from the clicked row's own list position.
                int listposition = listaCausali.getPositionForView(view);

                long idca = cadapter.getItemId(listposition);

                RadioButton rb = (RadioButton) view.findViewById(R.id.radio_causale);
                // Clicking the row that is already checked changes nothing.
                if (rb.isChecked()) {
                } else {
                    checkid = idca;
                    db.setRadioStato(idca);

                    // Rebinding visible rows checks the new one, clears the old one and updates
                    // codiceCausale.
                    cadapter.notifyDataSetChanged();
                }


            }
        });


        Button invia = (Button)findViewById(R.id.btnInviaCausale);
        invia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(codiceCausale != null) {


                    GpsTracker gps = new GpsTracker(NonEseguitoActivity.this);

                    // check if GPS enabled

                    if (gps.canGetLocation()) {
                        // The spinner is shown before the worker thread starts, and handleMessage
                        // dismisses it.
                        progress = new ProgressDialog(NonEseguitoActivity.this);
                        progress.setMessage("Comunicazione in corso...");
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.show();

                        double latitude = gps.getLatitude();
                        double longitude = gps.getLongitude();

                        InviaEsito(codiceCausale, "" + latitude, "" + longitude);
                    } else {

                        // Without a location, only the settings prompt appears and nothing is
                        // sent.
                        gps.showSettingsAlert();
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "Seleziona una causale", Toast.LENGTH_LONG).show();
                }
            }
        });






    }

    private final void InviaEsito(final String esito,final String latitudine,final String longitudine) {
        new Thread(new Runnable() {
            public void run() {
                ServiceApp track = new ServiceApp();

                EditText mot = (EditText)findViewById(R.id.txtMotivazioneNC);
                String motivazione = mot.getText().toString();
                db.getLicenza();
                // esitodb holds the same values as the send below, so a connection-error reply can
                // save it unchanged for a later send.
                esitodb = new Esito();
                esitodb.codice=esito;
                esitodb.progressivo=spedizione.Progressivo;
                esitodb.motivazione=motivazione;
                esitodb.latitudine=latitudine;
                esitodb.longitudine=longitudine;
                esitodb.key=lc.key;
                esitodb.idDispositivo=lc.idDispositivo;
                esitodb.idSpedizione=spedizione.idSpedizione;
                esitodb.data=formatdata.format(new Date());


                // The last two arguments are sent as empty strings.
                risultato = track.InviaEsito(lc.key.toString(),lc.idDispositivo.toString(),latitudine,longitudine,spedizione.idSpedizione,esito,spedizione.Progressivo,motivazione,"","");
                // The reply is passed through the risultato field, not in the message.
                handler.sendEmptyMessage(0);
            }}).start();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_non_eseguito, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume(){
        super.onResume();

        // On each resume the spedizione and license are read again with another new DBManager,
        // which replaces db.
        idRecord = this.getIntent().getExtras().getLong("id");
        db = new DBManager(this);
        spedizione = db.getSpedizione(idRecord);
        lc = db.getLicenza();

    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // The causali cursor opened in onCreate goes with the screen.
        crs.close();
    }
}
