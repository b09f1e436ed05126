/*
 * Logs a driver in by PIN through a remote service, and starts the tracking service if it is not
 * running. onCreate loads the last saved login and, when it is less than eight whole hours old,
 * logs in again with the saved PIN without a tap; the login button does the same with the typed
 * PIN. loginAutista runs the request on a worker thread, stores the reply in risultato and posts
 * message 0. The handler then shows an error, or parses the driver data, saves it through
 * DBManager and opens MainActivity. The exit button clears the stored driver code and login and
 * closes the screen.
 */
package it.brinobex.tracking_online;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	// Variabili....
	private ProgressDialog progress;
	/**
	 * Targets ServizioTracking. onCreate starts it only when isMyServiceRunning finds no running
	 * instance of that class.
	 */
	private Intent serviceIntent;
	private String risultato = "";
	private Autista autista = null;
	private DBManager db = null;
	private String pinAutista = "";
    /**
     * Used both to write lastLogin and to parse it back in onCreate, so both sides must keep this
     * format for the eight-hour check to work.
     */
    private SimpleDateFormat formatdata = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	// Gestisce le risposte che vengono dal servizio
	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Se sono qui dentro c'è un errore o un successo per loggare
			if (msg.what == 0) {

				Log.i("risultatoLogin", risultato);


				// Login Errato
				if (risultato.toString().equalsIgnoreCase("ERROR")
						|| risultato.toString().equalsIgnoreCase("\"ERROR\"")) {
					// ERROR, bare or quoted, means the PIN was refused, and the user stays on this
					// screen.
					Toast toast = Toast.makeText(LoginActivity.this, "Login non valido!", Toast.LENGTH_LONG);
					toast.show();
				}

				else if (risultato.toString().equalsIgnoreCase("ERRORCONN")
						|| risultato.toString() == "ERRORCONN") {
					//AlertDialog - AlertDialog.Builder
					AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
					builder.setTitle("Avviso");
					builder.setMessage("Impossibile connettersi, verifica la connettività dati.");
					builder.setCancelable(false);
					builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					builder.show();


				} else { // Dati Autista
					try {

						// Any other reply is parsed as a JSON object. A missing key, or a
						// non-numeric idAutista or TempoTrackGPS, throws JSONException, which is
						// only logged, so MainActivity is not opened.
						JSONObject js = new JSONObject(risultato);
						autista.Codice = js.getString("Codice");
						autista.idAutista = js.getInt("idAutista");
						autista.Nominativo = js.getString("Nominativo");
						autista.Targa = js.getString("Targa");
						autista.Login = true;
						autista.TempoGPS= js.getInt("TempoTrackGPS");


						db.setCodiceAutista(autista.Codice);


                        Log.i("Autistaid", autista.idAutista.toString());

                        EditText username = (EditText) findViewById(R.id.username);

                        // The login time and PIN are set before setLogin so that the saved record
                        // drives the next auto-login. The field is then cleared, so returning to
                        // this screen shows it empty.
                        autista.login.lastLogin=formatdata.format(new Date());
                        autista.login.pinAutista = username.getText().toString();
                        db.setLogin(autista);
                        username.setText("");

						Intent intent = new Intent(LoginActivity.this, MainActivity.class);
						startActivity(intent);


					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Runs for every message; both paths that call loginAutista create and show progress
			// first.
			progress.dismiss();
			return false;
		}
	});

	//OnCreate
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Avvio il servizio di tracciamento se non è già attivo
		serviceIntent = new Intent(this, ServizioTracking.class);
		if (!isMyServiceRunning()) {
			startService(serviceIntent);
		}
		db = new DBManager(this);
		// Returns the saved login record; the handler later reuses autista to hold the driver data
		// from the reply.
		autista = db.getLogin();

        if (autista.login.lastLogin != null && !autista.login.lastLogin.equals(""))
        {
            Date currentdata = new Date();

            try {
                // If the stored text does not match formatdata, ParseException is caught and no
                // auto-login happens.
                Date lastddata = formatdata.parse(autista.login.lastLogin);
                // The millisecond difference is divided by 3,600,000 with integer division. A last
                // login at 10:00 gives 7 at 17:59, so auto-login runs; at 18:00 it gives 8, and
                // the user must log in by hand.
                long diff = (currentdata.getTime() - lastddata.getTime())
                        / 3600000L; // numero ore intere dall'ultimo
                                    // login

                if (diff < 8) {
                    EditText username = (EditText) findViewById(R.id.username);
                    username.setText(autista.login.pinAutista);
                    // Setting pinAutista here makes loginAutista use the saved PIN rather than
                    // reading the field.
                    pinAutista= autista.login.pinAutista;

                    progress = new ProgressDialog(LoginActivity.this);
                    progress.setMessage("Verifica in corso...");
                    progress.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
                    progress.show();
                    loginAutista();

                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        final Button login = (Button) findViewById(R.id.autista_login_button);

		login.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				progress = new ProgressDialog(LoginActivity.this);
				progress.setMessage("Verifica in corso...");
				progress.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
				progress.show();

				// Cleared so that loginAutista reads the PIN from the text field instead of a PIN
				// left by auto-login.
				pinAutista = "";
				loginAutista();

			}

		});


		final Button logout = (Button) findViewById(R.id.btnEsci);

		logout.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {

			    // The driver code is emptied and the login cleared before finish, so the next
			    // start of this screen finds no recent login and does not log in automatically.
			    db.setCodiceAutista("");
                db.setLogout();
				finish();

			}

		});


	}

	// Restituisce TRUE solo se esiste un servizio attivo con quel nome

	public boolean isMyServiceRunning() {

		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			// Compares the fully qualified class name against every running service;
			// Integer.MAX_VALUE asks for the whole list.
			if ("it.brinobex.tracking_online.ServizioTracking"
					.equals(service.service.getClassName())) {
				return true;
			}
		}

		return false;

	}

	// Richiama l'evento di login del servizio

	private final void loginAutista() {


		new Thread(new Runnable() {
			@Override
			public void run() {

				EditText username = (EditText) findViewById(R.id.username);

                // The text field is read when no PIN is set: auto-login fills pinAutista from the
                // saved login first, a tap on the login button empties it.
                if(pinAutista.length() == 0){
                    pinAutista= username.getText().toString();
                }

				ServiceApp servizio = new ServiceApp();

                // Called before the key and device id are read from Licenza's static fields for
                // the request.
                db.getLicenza();

				risultato = servizio.LoginPinAutista(Licenza.key.toString(), Licenza.idDispositivo.toString(),
						pinAutista);
				handler.sendEmptyMessage(0);
			}
		}).start();

	}

}
