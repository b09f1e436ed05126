/*
 * Shows one shipment record, chosen by the "id" extra, and runs its Sosta, Ribalta, navigator and
 * outcome actions. onCreate loads the shipment, its saved button state, the licence and the client
 * settings from DBManager. It then builds a text summary for the trip type and wires the buttons.
 * Network calls run on plain threads that store the reply in risultato and post a code to handler;
 * handler updates statoBottoni, saves it and dismisses the progress dialog on the UI thread.
 * Outcome screens are started for a result, and any RESULT_OK resets the button state and closes
 * this screen.
 */
package it.brinobex.tracking_online;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buttons are gated through statoBottoni: Sosta comes first, Ribalta only after Sosta has cleared
 * statoBottoni.sosta, and the outcome buttons are enabled once Ribalta succeeds or is queued.
 */
public class DettaglioActivity extends ActionBarActivity {
	private Spedizione spedizione = null;
	private DBManager db = null;
	/**
	 * Reply text of the last ServiceApp call, written on a worker thread and read by handler after
	 * the matching message; each request overwrites it.
	 */
	String risultato ="";
	/**
	 * Created and shown by each click that starts a request; handleMessage dismisses it, so it
	 * must exist before any message arrives.
	 */
	ProgressDialog progress = null;
	/**
	 * Summary text built once in onCreate; listeners read it at click time and pass it as the
	 * "dettaglio" extra to the outcome screens.
	 */
	final StringBuilder strDettaglio = new StringBuilder();
	Cliente cliente = new Cliente();
	/**
	 * Replaced by the stored state in onCreate, changed by handler and onActivityResult, and saved
	 * back through db.setSpedizioneBottoni.
	 */
	StatoBottoni statoBottoni = new StatoBottoni();
	/**
	 * Last GPS position, copied on the UI thread in the Sosta and Ribalta listeners before the
	 * thread that sends it starts.
	 */
	double latitudine = 0,longitudine = 0;
	Licenza lc = null;
	/**
	 * Event built by setSosta or setRibalta; handler stores it with db.setEsito when the reply is
	 * not ok.
	 */
	Esito esitodb = null;
	/**
	 * Timestamp format for Esito.data, 24-hour clock to the second; it is used from the worker
	 * threads.
	 */
	private SimpleDateFormat formatdata = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Cursor crs;
	private long idRecord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dettaglio);
	
		// The caller must pass the record id as a long extra named "id"; getExtras returns null
		// when no extras were set.
		Bundle bundle = this.getIntent().getExtras();
		idRecord = bundle.getLong("id");
		
		db = new DBManager(this);
		// Everything the listeners need is read up front; the button state is keyed by the
		// shipment's idSpedizione, not by idRecord.
		spedizione = db.getSpedizione(idRecord);
		statoBottoni = db.getSpedizioneBottoni(spedizione.idSpedizione);
		lc = db.getLicenza();
		cliente = db.getCliente();
		Log.i("Titolo", cliente.TitoloApp);
		// Marking the record read before counting unread records keeps this record out of the
		// badge count.
		db.setSpedizioneLetta(idRecord);
		setBadge(getApplicationContext(), db.getNumSpedizioniDaLeggere());
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/nasalization rg.ttf");
		SpannableStringBuilder titolo = new SpannableStringBuilder(cliente.TitoloApp);
		// One span over the whole title applies the asset font to every character.
		titolo.setSpan(new CustomTypefaceSpan("", font), 0 ,titolo.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		ActionBar mAction = getSupportActionBar();
		mAction.setIcon(R.mipmap.ic_launcher);
		mAction.setDisplayShowHomeEnabled(true);
		mAction.setDisplayShowTitleEnabled(true);
		mAction.setDisplayUseLogoEnabled(true);
		mAction.setTitle(titolo);
		
		final Button eseguito = (Button) findViewById(R.id.btnEseguito);
		final Button btnRis = (Button) findViewById(R.id.btnEseguitoRiserva);
		final Button btnNonES = (Button) findViewById(R.id.btnNonEseguito);
		final Button sosta = (Button) findViewById(R.id.btnSosta);
		final Button ribalta = (Button) findViewById(R.id.btnRibalta);
		final Button navigatore = (Button) findViewById(R.id.btnNavigatore);
		final Button mappa = (Button) findViewById(R.id.btnMappa);
		final Button fotobolla = (Button) findViewById(R.id.btnBolla);	
		
				
		// The saved button state is applied only when the client uses Sosta; otherwise only Sosta
		// is disabled and the other buttons keep their layout defaults.
		if (cliente.Sosta == false){
		sosta.setEnabled(false);
		}else{
			setStatoBottoni();
		}
		if (cliente.Ribalta == false){
			ribalta.setEnabled(false);
		}
		if (cliente.Mappa == false){
			mappa.setEnabled(false);
		}
		if (cliente.Navigatore == false){
			navigatore.setEnabled(false);
		}
		// Opens UploadFotoActivity with an empty esito under request code 2; a RESULT_OK from it
		// also closes this screen via onActivityResult.
		fotobolla.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putLong("id", idRecord);
				b.putString("esito", "");
				b.putString("dettaglio", strDettaglio.toString());
				Intent i = new Intent(DettaglioActivity.this, UploadFotoActivity.class);
				i.putExtras(b);
				startActivityForResult(i, 2);
			}
		});
		sosta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new GpsTracker is made per click, and its position is copied into the fields
				// before the request thread starts.
				GpsTracker gps = new GpsTracker(DettaglioActivity.this);
				if(gps.canGetLocation()){
					latitudine = gps.getLatitude();
					longitudine = gps.getLongitude();
					// statoBottoni.sosta true means Sosta has not been sent yet; handler case 1
					// sets it false after both a success and a queued failure.
					if (statoBottoni.sosta == true) {
						progress = new ProgressDialog(DettaglioActivity.this);
						progress.setMessage("Caricamento in corso...");
						progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progress.show();
						setSosta();
					} else {
						Toast.makeText(getApplicationContext(), "Stato sosta già attivo", Toast.LENGTH_LONG).show();
					}
				}else{
					gps.showSettingsAlert();
				}
			}
		});
		ribalta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GpsTracker gps = new GpsTracker(DettaglioActivity.this);
				if(gps.canGetLocation()){
					latitudine = gps.getLatitude();
					longitudine = gps.getLongitude();
                    // Ribalta is refused until Sosta has cleared statoBottoni.sosta.
                    if(statoBottoni.sosta == false) {
                        progress = new ProgressDialog(DettaglioActivity.this);
                        progress.setMessage("Caricamento in corso...");
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.show();
                        setRibalta();
                    }else{
                        Toast.makeText(getApplicationContext(), "Premere prima il pulsante Sosta", Toast.LENGTH_LONG).show();
                    }
				}else{
					gps.showSettingsAlert();
				}
			}
		});
		navigatore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown before the thread starts so that handler case 3 has one to
				// dismiss.
				progress = new ProgressDialog(DettaglioActivity.this);
				progress.setMessage("Caricamento in corso...");
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.show();
				inviaNavigatore();
			}
		});
		mappa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putLong("id", idRecord);
				// For trip type C the map target is the recipient's address; for any other type it
				// is the sender's.
				if (spedizione.TipoViaggio.toString().equalsIgnoreCase("C")){
					b.putString("destinazione", spedizione.IndirizzoDestinatario + " " + spedizione.LocalitaDestinatario);
				}else{
					b.putString("destinazione", spedizione.IndirizzoMittente + " " + spedizione.LocalitaMittente);
				}
				Intent i = new Intent(DettaglioActivity.this, MappaActivity.class);
				i.putExtras(b);
				startActivityForResult(i, 2);
			}
		});
		
		// Labels and summary depend on TipoViaggio: C shows the recipient first, while R and CA
		// show the sender first and the recipient after DEST:. Any other value leaves the summary
		// empty. Optional lines appear only when non-empty; for example, ImportoContrassegno 0
		// adds no amount line.
		if (spedizione.TipoViaggio.toString().equalsIgnoreCase("C")){
			eseguito.setText(getResources().getString(R.string.btnConsegna));
			btnNonES.setText("NON CONSEGNATO");
			btnRis.setText("CONSEGNATO CON RISERVA");
			strDettaglio.append(getResources().getString(R.string.TipoViaggioC));
			strDettaglio.append(" - ");
			strDettaglio.append(" " + spedizione.Reparto);
			strDettaglio.append(" " + spedizione.Progressivo);
			strDettaglio.append("\n" + spedizione.Destinatario);
			strDettaglio.append(spedizione.IndirizzoDestinatario);
			strDettaglio.append(" (" + spedizione.ProvinciaDestinatario + ") " + spedizione.LocalitaDestinatario);
			if (spedizione.ImportoContrassegno > 0)strDettaglio.append("\nCONTRASSEGNO: " + spedizione.ImportoContrassegno.toString() );
			if (spedizione.TelefonoRiferimento.toString().length() > 0)strDettaglio.append("\nTel: " + spedizione.TelefonoRiferimento.toString());
			if (spedizione.NominativoRiferimento.toString().length() > 0)strDettaglio.append("\nPersona: " + spedizione.NominativoRiferimento.toString());
			if (spedizione.RifOrdine.toString().length() > 0)strDettaglio.append("\nRif. Ord: " + spedizione.RifOrdine.toString());
			if (spedizione.DescrizioneMerce.toString().length()> 0)strDettaglio.append("\nMerce: " + spedizione.DescrizioneMerce.toString());
			strDettaglio.append("\n" + getResources().getString(R.string.mittente) + " " + spedizione.Mittente);
			strDettaglio.append("\n(" + spedizione.ProvinciaMittente + ") " + spedizione.LocalitaMittente);
			strDettaglio.append("\n" + getResources().getString(R.string.palette) + spedizione.Palette);
			strDettaglio.append(" " + getResources().getString(R.string.metrilineari) + spedizione.MetriLineari);
			strDettaglio.append(" " + getResources().getString(R.string.chili) + spedizione.Peso);
			strDettaglio.append("\n" + spedizione.Note);	

		}else if(spedizione.TipoViaggio.toString().equalsIgnoreCase("R")){
			eseguito.setText(getResources().getString(R.string.btnRitiro));
			btnRis.setText("RITIRATO CON RISERVA");
			btnNonES.setText("NON RITIRATO");
			strDettaglio.append(getResources().getString(R.string.TipoViaggioR));
			strDettaglio.append(" - ");
			strDettaglio.append(" " + spedizione.Reparto);
			strDettaglio.append(" " + spedizione.Progressivo);
			strDettaglio.append("\n" + spedizione.Mittente);
			strDettaglio.append(spedizione.IndirizzoMittente);
			strDettaglio.append(" (" + spedizione.ProvinciaMittente + ") " + spedizione.LocalitaMittente);
			if (spedizione.ImportoContrassegno > 0)strDettaglio.append("\nINCASSARE: " + spedizione.ImportoContrassegno.toString() );
			if (spedizione.TelefonoRiferimento.toString().length() > 0)strDettaglio.append("\nTel: " + spedizione.TelefonoRiferimento.toString());
			if (spedizione.NominativoRiferimento.toString().length() > 0)strDettaglio.append("\nPersona: " + spedizione.NominativoRiferimento.toString());
			if (spedizione.RifOrdine.toString().length() > 0)strDettaglio.append("\nRif. Ord: " + spedizione.RifOrdine.toString());
			if (spedizione.DescrizioneMerce.toString().length()> 0)strDettaglio.append("\nMerce: " + spedizione.DescrizioneMerce.toString());
			strDettaglio.append("\nDEST: " + spedizione.Destinatario);
			strDettaglio.append("\n(" + spedizione.ProvinciaDestinatario + ") " + spedizione.LocalitaDestinatario);
			strDettaglio.append("\n" + getResources().getString(R.string.palette) + spedizione.Palette);
			strDettaglio.append(" " + getResources().getString(R.string.metrilineari) + spedizione.MetriLineari);
			strDettaglio.append(" " + getResources().getString(R.string.chili) + spedizione.Peso);
			strDettaglio.append("\n" + spedizione.Note);	
		}else if(spedizione.TipoViaggio.toString().equalsIgnoreCase("CA")){
			eseguito.setText(getResources().getString(R.string.btnRitiro));
			btnRis.setText("RITIRATO CON RISERVA");
			btnNonES.setText("NON RITIRATO");
			strDettaglio.append("CARICO");
			strDettaglio.append(" - ");
			// CA also puts NumeroConsegne on its own line, between Reparto and Progressivo.
			strDettaglio.append(" " + spedizione.Reparto + "\nNumero Consegne: " + spedizione.NumeroConsegne);
			strDettaglio.append(" - " + spedizione.Progressivo);
			strDettaglio.append("\n" + spedizione.Mittente);
			strDettaglio.append(spedizione.IndirizzoMittente);
			strDettaglio.append(" (" + spedizione.ProvinciaMittente + ") " + spedizione.LocalitaMittente);
			if (spedizione.ImportoContrassegno > 0)strDettaglio.append("\nINCASSARE: " + spedizione.ImportoContrassegno.toString() );
			if (spedizione.TelefonoRiferimento.length() > 0)strDettaglio.append("\nTel: " + spedizione.TelefonoRiferimento);
			if (spedizione.NominativoRiferimento.toString().length() > 0)strDettaglio.append("\nPersona: " + spedizione.NominativoRiferimento.toString());
			if (spedizione.RifOrdine.toString().length() > 0)strDettaglio.append("\nRif. Ord: " + spedizione.RifOrdine.toString());
			if (spedizione.DescrizioneMerce.toString().length()> 0)strDettaglio.append("\nMerce: " + spedizione.DescrizioneMerce.toString());
			strDettaglio.append("\nDEST: " + spedizione.Destinatario);
			strDettaglio.append("\n(" + spedizione.ProvinciaDestinatario + ") " + spedizione.LocalitaDestinatario);
			strDettaglio.append("\n" + getResources().getString(R.string.palette) + spedizione.Palette);
			strDettaglio.append(" " + getResources().getString(R.string.metrilineari) + spedizione.MetriLineari);
			strDettaglio.append(" " + getResources().getString(R.string.chili) + spedizione.Peso);
			strDettaglio.append("\n" + spedizione.Note);	
		}
		TextView txprog = (TextView) findViewById(R.id.txProgressivo);
		txprog.setText(strDettaglio.toString());
		// Linkify turns phone numbers, web and mail addresses and similar text in the summary into
		// tappable links.
		Linkify.addLinks( txprog, Linkify.ALL );
		
		// Eseguito goes to FirmaActivity with esito 20 and Riserva to UploadFotoActivity with
		// esito 21, both under request code 1.
		eseguito.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putLong("id", idRecord);
				b.putString("esito", "20");
				b.putString("dettaglio", strDettaglio.toString());
				Intent i = new Intent(DettaglioActivity.this, FirmaActivity.class);
				i.putExtras(b);
				startActivityForResult(i, 1);
			}
		});
		btnRis.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putLong("id", idRecord);
				b.putString("esito", "21");
				b.putString("dettaglio", strDettaglio.toString());
				Intent i = new Intent(DettaglioActivity.this, UploadFotoActivity.class);
				i.putExtras(b);
				startActivityForResult(i, 1);
			}
		});
		btnNonES.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progress = new ProgressDialog(DettaglioActivity.this);
			    progress.setMessage("Caricamento in corso...");
			    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			    progress.show();
			    // onResume closes db at its end, so a fresh DBManager is opened before
			    // getCausali's thread uses it.
			    db = new DBManager(DettaglioActivity.this);
			    getCausali();
			}
		});
	}
	
	/**
	 * Copies four statoBottoni flags onto their buttons; nonconsegna has no button here, so Non
	 * Eseguito is left untouched. Called after each change to statoBottoni.
	 */
	private void setStatoBottoni(){
		final Button eseguito = (Button) findViewById(R.id.btnEseguito);
		final Button btnRis = (Button) findViewById(R.id.btnEseguitoRiserva);
		final Button sosta = (Button) findViewById(R.id.btnSosta);
		final Button ribalta = (Button) findViewById(R.id.btnRibalta);
		
		sosta.setEnabled(statoBottoni.sosta);
		ribalta.setEnabled(statoBottoni.ribalta);
		eseguito.setEnabled(statoBottoni.consegna);
		btnRis.setEnabled(statoBottoni.riserva);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i("Keycode", "" + keyCode);
		// While statoBottoni.sosta is false (after Sosta has been sent), Back, Home and Menu
		// return false without calling super, so the base class's default handling of these keys
		// is skipped.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !statoBottoni.sosta)
		{
		    return false;
		} else if ((keyCode == KeyEvent.KEYCODE_HOME) && !statoBottoni.sosta)
		{
		    return false;
		} else if ((keyCode == KeyEvent.KEYCODE_MENU) && !statoBottoni.sosta)
		{
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_dettaglio, menu);
		// Each entry is hidden when its client flag is off; item is reused for each lookup.
		MenuItem item = menu.findItem(R.id.action_carburante);
        if (!cliente.Carburante) {
            item.setVisible(false);
        }
        item=menu.findItem(R.id.action_sinistro);
        if (!cliente.Sinistro) {
            item.setVisible(false);
        }
        item=menu.findItem(R.id.action_rimorchio);
        if (!cliente.Rimorchio) {
            item.setVisible(false);
        }
		return true;
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean useSuper=true;
        // Handle item selection
        int id=item.getItemId();
        Global g=new Global();
        // Menu actions run only while statoBottoni.sosta is true; otherwise each item falls
        // through to super.
        if(statoBottoni.sosta) {
            switch (id) {
                case R.id.action_carburante:
                    useSuper = false;
                    g.Carburante(this);
                    break;
                case R.id.action_sinistro:
                    useSuper=false;
                    g.Sinistro(this);
                    break;
                case R.id.action_rimorchio:
                    useSuper=false;
                    g.Rimorchio(this);
                    break;
                default:
                    break;
            }
        }
        if (useSuper) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }
	
	/**
	 * Built during field initialisation on the UI thread, so handleMessage runs there. Codes: 0
	 * after the cause list, 1 for the Sosta reply, 2 for the Ribalta reply, 3 for the navigator
	 * reply.
	 */
	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Opens NonEseguitoActivity with esito 08 whether or not the cause list was parsed.
			case 0:
				Log.i("risultato", "(" + risultato + ")");
				Bundle b = new Bundle();
				b.putLong("id", idRecord);
				b.putString("esito", "08");
				b.putString("dettaglio", strDettaglio.toString());
				Intent i = new Intent(DettaglioActivity.this, NonEseguitoActivity.class);
				i.putExtras(b);
				startActivityForResult(i, 1);
				break;
			case 1:
				// A reply of ok, with or without JSON quotes, counts as success; any other text,
				// including an error, queues esitodb locally through setEsito. Either way Sosta is
				// marked done.
				if (risultato.compareTo("\"ok\"") == 0||risultato.compareTo("ok") == 0) {
					Toast.makeText(getApplicationContext(), "Comunicazione di sosta inviata", Toast.LENGTH_LONG).show();
					statoBottoni.sosta = false;
					db.setSpedizioneBottoni(statoBottoni);
					setStatoBottoni();
				}else{
					Toast.makeText(getApplicationContext(), "Connettività assente, verrà effettuato l'invio in seguito!", Toast.LENGTH_LONG).show();
					db.setEsito(esitodb);
					statoBottoni.sosta = false;
					db.setSpedizioneBottoni(statoBottoni);
					setStatoBottoni();
				}
				break;
			case 2:
				if (risultato.compareTo("\"ok\"") == 0||risultato.compareTo("ok") == 0) {
					Toast.makeText(getApplicationContext(), "Comunicazione ribalta inviata", Toast.LENGTH_LONG).show();
					// Both branches move to the outcome stage: Sosta and Ribalta off and the three
					// outcome flags on.
					statoBottoni.sosta = false;
					statoBottoni.ribalta = false;
					statoBottoni.consegna = true;
					statoBottoni.nonconsegna = true;
					statoBottoni.riserva = true;
					db.setSpedizioneBottoni(statoBottoni);
					setStatoBottoni();
				}else{
					Toast.makeText(getApplicationContext(), "Connettività assente, verrà effettuato l'invio in seguito!", Toast.LENGTH_LONG).show();
					db.setEsito(esitodb);
					statoBottoni.sosta = false;
					statoBottoni.ribalta = false;
					statoBottoni.consegna = true;
					statoBottoni.nonconsegna = true;
					statoBottoni.riserva = true;
					db.setSpedizioneBottoni(statoBottoni);
					setStatoBottoni();
				}
				break;
			case 3:
				if (risultato.compareTo("\"ok\"") == 0||risultato.compareTo("ok") == 0) {
					Toast.makeText(getApplicationContext(), "Inviata la spedizione al navigatore", Toast.LENGTH_LONG).show();
					// Only a successful send changes StatoSosta; a failure is only reported.
					spedizione.StatoSosta = false;
				}else{
					Toast.makeText(getApplicationContext(), "Invio fallito!", Toast.LENGTH_LONG).show();
				}
				break;
			}
			// Every message, success or not, ends by dismissing the dialog opened by the click that
			// started the thread.
			progress.dismiss();
			// Returning false lets Handler's own handleMessage run as well, and for this plain
			// Handler that method does nothing.
			return false;
		}
	});
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		 // Any RESULT_OK, from request 1 or 2, resets the buttons to the starting state (Sosta and
		 // Ribalta on, outcomes off), saves it and closes this screen; other results change
		 // nothing.
		 if (resultCode ==RESULT_OK){
           statoBottoni.sosta = true;
           statoBottoni.ribalta = true;
           statoBottoni.consegna = false;
           statoBottoni.nonconsegna = false;
           statoBottoni.riserva = false;
           db.setSpedizioneBottoni(statoBottoni);
           setStatoBottoni();
           this.finish();
		 }   
	}
	
	/**
	 * Sends idSpedizione through ServiceApp.inviaNavigatore with the licence credentials off the
	 * UI thread, then posts 3.
	 */
	private final void inviaNavigatore(){
		new Thread(new Runnable() {
			public void run() {
			    ServiceApp nav = new ServiceApp();
			    nav.idDispositivo = lc.idDispositivo;
			    nav.key = lc.key;
			    risultato = nav.inviaNavigatore(spedizione.idSpedizione);
			    Log.i("Navigatore", risultato);
				handler.sendEmptyMessage(3);
			}
		}).start();	
	}

    /**
     * Fetches the causes for esito 08 and this trip type, then replaces the stored list. If the
     * reply is not a JSON array, deleteCausali is never reached and the old list stays. A bad
     * element stops the loop with the earlier entries already added. Message 0 is posted in every
     * case.
     */
    private final void getCausali(){
    	new Thread(new Runnable() {
			public void run() {
			    ServiceApp listacausali = new ServiceApp();
			    listacausali.idDispositivo = lc.idDispositivo;
			    listacausali.key = lc.key;
			    risultato = listacausali.ListaCausali("08", spedizione.TipoViaggio);
			    Log.i("ListaCausali", risultato);
				try {		
				JSONArray json = new JSONArray(risultato);
					db.deleteCausali();
					db.close();
				    for(int i = 0; i < json.length(); i++) {
				     Causale causale = new Causale();
				     // Each element is read as a string and parsed again as an object; Definitivo
				     // must be numeric or getInt throws.
				     JSONObject js = new JSONObject(json.getString(i));
				     causale.Testo = js.getString("Descrizione");
				     causale.Codice = js.getString("Codice");
				     causale.Definitivo = js.getInt("Definitivo");
				     // Each cause opens and closes its own DBManager.
				     db = new DBManager(DettaglioActivity.this);
				     db.AddCausale(causale);
				     db.close();
				    }
				} catch (JSONException e) {
				    e.printStackTrace();
				}
				Log.i("ListaCausali", risultato);
				handler.sendEmptyMessage(0);
			}
		}).start();	    
    }
    
    /**
     * Builds esitodb with code 13, the current position and a timestamp, sends the same values
     * through InviaEsito, then posts 1 so handler can store esitodb if the send failed.
     */
    private final void setSosta() {
		new Thread(new Runnable() {
			public void run() {
			    ServiceApp servizio = new ServiceApp();
			    servizio.idDispositivo = lc.idDispositivo;
			    servizio.key = lc.key;
			    esitodb = new Esito();
			    esitodb.codice = "13";
			    esitodb.progressivo = spedizione.Progressivo;
			    esitodb.motivazione = "";
			    esitodb.latitudine = "" + latitudine;
			    esitodb.longitudine = "" + longitudine;
			    esitodb.key = lc.key;
			    esitodb.idDispositivo = lc.idDispositivo;
			    esitodb.idSpedizione = spedizione.idSpedizione;
			    esitodb.data = formatdata.format(new Date());
			    Log.i("Esito", "UID: " + lc.idDispositivo + " Lat: " + latitudine + " Lon: " + longitudine + " IdSped: " + spedizione.idSpedizione + " Evento: 13" + " Prog: " + spedizione.Progressivo);
			    risultato = servizio.InviaEsito(lc.key, lc.idDispositivo, "" + latitudine, "" + longitudine, spedizione.idSpedizione, "13", spedizione.Progressivo, "", "", "");
			    Log.i("Esito", risultato);
				handler.sendEmptyMessage(1);
			}
		}).start();		
	}
	/**
	 * Broadcasts the unread count to launchers that listen for BADGE_COUNT_UPDATE; returns without
	 * sending when this package has no launcher activity.
	 */
	public static void setBadge(Context context, int count) {
	    String launcherClassName = getLauncherClassName(context);
	    if (launcherClassName == null) {
	        return;
	    }
	    Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
	    intent.putExtra("badge_count", count);
	    intent.putExtra("badge_count_package_name", context.getPackageName());
	    intent.putExtra("badge_count_class_name", launcherClassName);
	    context.sendBroadcast(intent);
	    }

	/**
	 * Lists the MAIN/LAUNCHER activities and returns the class name of the first whose package
	 * equals this app's, ignoring case, or null if there is none.
	 */
	public static String getLauncherClassName(Context context) {

	    PackageManager pm = context.getPackageManager();

	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);

	    List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
	    for (ResolveInfo resolveInfo : resolveInfos) {
	        String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
	        if (pkgName.equalsIgnoreCase(context.getPackageName())) {
	            return resolveInfo.activityInfo.name;
	        }
	    }
	    return null;
	}
	/**
	 * Works like setSosta but sends code 14 and posts message 2.
	 */
	private final void setRibalta() {
		new Thread(new Runnable() {
			public void run() {
			    ServiceApp servizio = new ServiceApp();
			    servizio.idDispositivo = lc.idDispositivo;
			    servizio.key = lc.key;
			    esitodb = new Esito();
			    esitodb.codice = "14";
			    esitodb.progressivo = spedizione.Progressivo;
			    esitodb.motivazione = "";
			    esitodb.latitudine = "" + latitudine;
			    esitodb.longitudine = "" + longitudine;
			    esitodb.key = lc.key;
			    esitodb.idDispositivo = lc.idDispositivo;
			    esitodb.idSpedizione = spedizione.idSpedizione;
			    esitodb.data = formatdata.format(new Date());
			    Log.i("Esito", "UID: "+lc.idDispositivo+" Lat: " + latitudine + " Lon: " + longitudine + " IdSped: " + spedizione.idSpedizione + " Evento: 14" + " Prog: " + spedizione.Progressivo);	        
			    risultato = servizio.InviaEsito(lc.key, lc.idDispositivo, "" + latitudine, "" + longitudine, spedizione.idSpedizione, "14", spedizione.Progressivo, "", "", "");
			    Log.i("Esito", risultato);
				handler.sendEmptyMessage(2);
			}
		}).start();		
	}

	/**
	 * Runs after onCreate and on each return to the screen. It reloads the licence and shipment
	 * for the same id extra and closes the screen when DataConsegna is 1. db is left closed on
	 * exit.
	 */
	@Override
	public void onResume(){
	    super.onResume();
		Bundle bundle = this.getIntent().getExtras();
		idRecord = bundle.getLong("id");
		db.close();
		db = new DBManager(this);
		lc = db.getLicenza();
	    spedizione=db.getSpedizione(idRecord);
	    if (spedizione.DataConsegna==1){
	        this.finish();
        }
		db.close();
	}
}
