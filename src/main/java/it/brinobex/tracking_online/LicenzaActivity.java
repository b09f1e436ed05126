/*
 * Validates a licence entered as codice, targa and visirun against a remote service and, on
 * success, stores it and opens LoginActivity. A tap on convalida shows a spinner and calls
 * convalidaLicenza. On a worker thread, that method gets a device id, records it and the plate in
 * Licenza's static fields, calls ServiceApp.Convalida and stores the reply in risultato before
 * posting message 0. The handler then reads risultato on the main thread and either shows an error
 * toast or saves the key and moves on.
 */
package it.brinobex.tracking_online;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class LicenzaActivity extends ActionBarActivity {

    /**
     * Licenza's fields are static, so reads and writes written as lc.key, lc.targa or
     * lc.idDispositivo go to the shared class fields whatever lc refers to.
     */
    private Licenza lc;
    /**
     * The worker thread writes it before sending message 0, and the handler reads it only after
     * that, so the handler sees the reply of the request that just finished.
     */
    private String risultato;
    private EditText codice = null;
    private EditText targa = null;
    private EditText visirun = null;
    private DBManager db = null;
    ProgressDialog progress=null;


    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            //Se sono qui dentro c'è un errore o un successo per ricevere i dati
            if(msg.what==0){

                // The reply is compared case-insensitively; "ko", with or without quotes, means
                // the licence was refused.
                if(risultato.toString().equalsIgnoreCase("ko") || risultato.toString().equalsIgnoreCase("\"ko\"")){
                    Toast toast = Toast.makeText(LicenzaActivity.this, "Licenza non valida!", Toast.LENGTH_LONG);
                    toast.show();
                }
                else if(risultato.toString().equalsIgnoreCase("ERRORCONN")){
                    Toast toast = Toast.makeText(LicenzaActivity.this, "Errore di connessione!", Toast.LENGTH_LONG);
                    toast.show();
                    //Se trovo la licenza Ok la aggiungo a quelle esistenti
                }else{
                    // Any reply other than ko or ERRORCONN is taken as the licence key and saved.
                    // finish() then removes this screen, so Back does not return to it.
                    lc.key = risultato;
                    db=new DBManager(LicenzaActivity.this);
                    db.newLicenza(lc);
                    Intent intent = new Intent(LicenzaActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
            // Dismisses the dialog; each click on convalida creates a new one.
            progress.dismiss();
            return false;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenza);

        codice = (EditText) findViewById(R.id.etxCodice);
        targa = (EditText) findViewById(R.id.etxTarga);
        visirun = (EditText) findViewById(R.id.etxVisirun);


         Typeface font = Typeface.createFromAsset(getAssets(), "fonts/nasalization rg.ttf");
        SpannableStringBuilder titolo = new SpannableStringBuilder(getResources().getString(R.string.app_name));

        titolo.setSpan (new CustomTypefaceSpan("", font), 0, titolo.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);


        ActionBar mAction = getSupportActionBar();
        mAction.setIcon(R.mipmap.ic_launcher);
        mAction.setDisplayShowHomeEnabled(true);
        mAction.setDisplayShowTitleEnabled(true);
        mAction.setDisplayUseLogoEnabled(true);
        mAction.setTitle(titolo);

        Button convalida= (Button) findViewById(R.id.btnconvalida);
        convalida.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                progress = new ProgressDialog(LicenzaActivity.this);
                progress.setMessage("Verifica in corso...");
                progress.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
                progress.show();
                convalidaLicenza();

            }

        });

    }

    private final void convalidaLicenza(){

        new Thread(new Runnable() {
            @Override
            public void run() {

                TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                // The telephony device id is preferred. When it is null, the SIM serial number is
                // used instead, and that value becomes both the stored and the sent device id.
                String uid = telephonyManager.getDeviceId();

                if(uid == null){
                    uid = telephonyManager.getSimSerialNumber();

                }
                lc.idDispositivo=uid;
                lc.targa=targa.getText().toString();



                ServiceApp lic = new ServiceApp();
                ServiceApp.idDispositivo = uid;

                // Quotes are removed and whitespace is trimmed, so a reply such as "\"ko\" "
                // becomes ko before the handler compares it.
                risultato = lic.Convalida(codice.getText().toString(), lc.targa.toString(), visirun.getText().toString()).replace("\"","").trim().toString();
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the action bar shows no items even though true is returned.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
