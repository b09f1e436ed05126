/*
 * Screen where the driver records the outcome of one shipment. It shows the shipment details, can
 * collect a signature through CaptureSignature, and on confirmation reads the GPS position and
 * sends the outcome from a background thread. The worker stores the reply in risultato and posts
 * message 0 to handler, which dismisses the spinner and acts on the reply. An error reply keeps
 * the screen open for a retry. A no-connection reply saves the prepared Esito and sets the
 * delivery date, while any other reply only sets the date; both of these finish with RESULT_OK.
 */
package it.brinobex.tracking_online;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FirmaActivity extends Activity {

    /**
     * Stays empty until a signature comes back with RESULT_OK, so confirming without signing sends
     * an empty string.
     */
    private String firmaJSON = "";
    private Spedizione spedizione = null;
    private DBManager db = null;
    private ProgressDialog progress;
    private long idRecord;
    private String esito = "";
    private Cursor crs;
    /**
     * Written on the sending thread before message 0 is posted, then read in handler on the main
     * thread.
     */
    private String risultato;
    private Cliente cliente = new Cliente();
    public static final int SIGNATURE_ACTIVITY = 1;
    /**
     * Built at each confirmation from the same values sent to the server; handler saves it only
     * when the reply is ERRORCONN.
     */
    private Esito esitodb = null;
    private SimpleDateFormat formatdata = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {

                Log.i("risultato", risultato);
                // The reply is matched both with and without surrounding double quotes, so a
                // JSON-encoded "ERROR" and a bare ERROR are treated alike.
                if (risultato.compareTo("\"ERROR\"") == 0 || risultato.compareTo("ERROR") == 0) {
                    Toast toast = Toast.makeText(FirmaActivity.this, "Errore invio dati, riprova!", Toast.LENGTH_LONG);
                    toast.show();
                } else if (risultato.compareTo("\"ERRORCONN\"") == 0 || risultato.compareTo("ERRORCONN") == 0) {
                    Toast toast = Toast.makeText(FirmaActivity.this, "Connettività assente, verrà effettuato l'invio in seguito!", Toast.LENGTH_LONG);
                    toast.show();
                    // Saving the outcome locally before finishing keeps it for the later send that
                    // the toast announces; the date is then set as in the success branch.
                    db.setEsito(esitodb);
                    db.setDataConsegna(idRecord);

                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    db.setDataConsegna(idRecord);

                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
            // Runs for every message, including error replies, so the spinner is removed whatever
            // the reply.
            progress.dismiss();
            return false;
        }
    });

    /**
     * Requires the extras id, dettaglio and esito; a missing bundle or esito throws before any
     * layout is set.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        idRecord = b.getLong("id");
        String dettaglio = b.getString("dettaglio");
        esito = b.getString("esito");
        // Only code "21" gets the layout with a reason field; every other code uses the plain
        // signature layout.
        if (esito.equalsIgnoreCase("21")) {
            setContentView(R.layout.activity_firma_motivazione);
        } else
        {
            setContentView(R.layout.activity_firma);
        }
        db = new DBManager(this);
        spedizione = db.getSpedizione(idRecord);
        cliente = db.getCliente();
        TextView txtDettaglio = (TextView) findViewById(R.id.esita_dati_spedizione);
        txtDettaglio.setText(dettaglio);
        Button firma = (Button) findViewById(R.id.signature);
        // When cliente.Firma is false the button is hidden but keeps its space, and firmaJSON then
        // stays empty.
        if (!cliente.Firma)
            firma.setVisibility(View.INVISIBLE);
        firma.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent myIntent = new Intent(FirmaActivity.this, CaptureSignature.class);
                startActivityForResult(myIntent, SIGNATURE_ACTIVITY);
            }
        });

        Button annulla = (Button) findViewById(R.id.btnAnnulla);
        annulla.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        Button conferma = (Button) findViewById(R.id.btnConferma);
        conferma.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                GpsTracker gps = new GpsTracker(FirmaActivity.this);
                // Without a location fix nothing is sent and the user is offered the location
                // settings instead. The spinner is created only on this path, which is also the
                // only caller of InviaEsito.
                if (gps.canGetLocation()) {
                    progress = new ProgressDialog(FirmaActivity.this);
                    progress.setMessage("Comunicazione in corso...");
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.show();
                    double latitude = gps.getLatitude();
                    double longitude = gps.getLongitude();
                    String motivazione = "";
                    EditText nominativo = (EditText) findViewById(R.id.txtNominativo);
                    // the motivation field exists only in the layout for outcome "21"
                    try {
                        EditText Motivazione = (EditText) findViewById(R.id.txtMotivazione);
                        motivazione = Motivazione.getText().toString();
                    }catch (Exception ex){}

                    db.getLicenza();

                    esitodb = new Esito();
                    esitodb.codice = esito;
                    esitodb.progressivo = spedizione.Progressivo;
                    esitodb.motivazione = motivazione;
                    // Concatenating with an empty string gives the Double.toString form, e.g.
                    // 45.4642 becomes "45.4642".
                    esitodb.latitudine = latitude + "";
                    esitodb.longitudine = longitude + "";
                    esitodb.key = Licenza.key;
                    esitodb.idDispositivo = Licenza.idDispositivo;
                    esitodb.idSpedizione = spedizione.idSpedizione;
                    esitodb.firma = firmaJSON;
                    esitodb.nominativo = nominativo.getText().toString();
                    esitodb.data = formatdata.format(new Date());

                    // Sends the same values stored in esitodb, so a later local save matches what
                    // the server was offered.
                    InviaEsito(esito, latitude + "", longitude + "", motivazione, nominativo.getText().toString(), firmaJSON);
                } else {
                    gps.showSettingsAlert();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case (SIGNATURE_ACTIVITY): {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    String status = extras.getString("status");
                    // Taken whenever the result is RESULT_OK, even if status is not "done"; only
                    // the toast depends on that status.
                    firmaJSON = extras.getString("firmaJSON");

                    if (status.equalsIgnoreCase("done")) {
                        Toast toast = Toast.makeText(this, "Firma acquisita!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 105, 50);
                        toast.show();
                    }

                }
                break;
            }
        }
    }

    /**
     * Runs the network call off the main thread. The thread writes risultato and then posts
     * message 0, and handler finishes the flow.
     */
    private final void InviaEsito(final String esito, final String latitudine, final String longitudine, final String motivazione, final String nominativo, final String firma) {
        new Thread(new Runnable() {
            public void run() {
                ServiceApp track = new ServiceApp();
                db.getLicenza();
                risultato = track.InviaEsito(Licenza.key.toString(), Licenza.idDispositivo.toString(), latitudine, longitudine, spedizione.idSpedizione, esito, spedizione.Progressivo, motivazione, nominativo, firma);
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

}
