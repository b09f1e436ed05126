/*
 * Keeps its database handles apart. The activity's own db feeds the list cursor, the refresh
 * thread opens and closes a DBManager of its own, and the title read opens yet another.
 * aggiornaDati writes the client row and the shipments off the main thread, then posts message 0
 * to handler. The handler calls mostraSpedizioni on the main thread, which rebuilds the action bar
 * title, swaps the adapter's cursor and invalidates the menu, so the visible menu items follow the
 * client flags just reloaded.
 */
package it.brinobex.tracking_online;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver's shipments: on every resume a worker thread refreshes the client settings and the
 * shipments from the server, then the list shows the undelivered ones. A tap opens the detail.
 */
public class MainActivity extends ActionBarActivity {

    /**
     * Kept open for the activity's lifetime because the adapter's cursor comes from it.
     */
    private DBManager db = null;
    /**
     * Starts with Cliente's defaults and is replaced on each mostraSpedizioni. onCreateOptionsMenu
     * reads its flags.
     */
    private Cliente cliente = new Cliente();
    private ListView listaSpedizioni = null;
    /**
     * Created once. Later refreshes pass the new cursor through changeCursor, which also closes
     * the previous one.
     */
    private CursorAdapter cadapter = null;

    // Gira sul thread principale: il thread di aggiornamento invia 0 a lavoro finito
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any other value of what is ignored.
            if (msg.what == 0) {
                mostraSpedizioni();
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        db = new DBManager(this);

        // Il servizio invia la posizione e gli esiti rimasti in coda
        startService(new Intent(this, MyService.class));

        listaSpedizioni = (ListView) findViewById(R.id.listSpedizioni);
        listaSpedizioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id è il _id della riga nel database locale
                Bundle b = new Bundle();
                b.putLong("id", id);
                Intent i = new Intent(MainActivity.this, DettaglioActivity.class);
                i.putExtras(b);
                startActivity(i);
            }
        });
        // Shows the stored data straight away. onResume then starts the download, so the list is
        // filled once from the database and again once the refresh finishes.
        mostraSpedizioni();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the activity, including the first one right after onCreate.
        aggiornaDati();
    }

    private void mostraSpedizioni() {
        // getCliente chiude il suo database: il cursore dell'elenco usa il DBManager dell'activity
        cliente = new DBManager(this).getCliente();

        // The font is read from the assets again on every refresh.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/nasalization rg.ttf");
        SpannableStringBuilder titolo = new SpannableStringBuilder(cliente.TitoloApp);
        // The span covers the whole title. With SPAN_EXCLUSIVE_INCLUSIVE, any text appended at the
        // end would take the font as well.
        titolo.setSpan(new CustomTypefaceSpan("", font), 0, titolo.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ActionBar mAction = getSupportActionBar();
        mAction.setIcon(R.mipmap.ic_launcher);
        mAction.setDisplayShowHomeEnabled(true);
        mAction.setDisplayShowTitleEnabled(true);
        mAction.setDisplayUseLogoEnabled(true);
        mAction.setTitle(titolo);
        // This makes onCreateOptionsMenu run again with the client flags just read.
        supportInvalidateOptionsMenu();

        Cursor crs = db.getSpedizioni();
        if (cadapter == null) {
            // Flags 0 register no content observer, so the list updates only when changeCursor is
            // called.
            cadapter = new CursorAdapter(this, crs, 0) {

                @Override
                public View newView(Context context, Cursor cursor, ViewGroup parent) {
                    // The built-in two-line row, filled in bindView through text1 and text2.
                    return getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
                }

                @Override
                public void bindView(View view, Context context, Cursor cursor) {
                    String tipo = cursor.getString(cursor.getColumnIndex("TipoViaggio"));
                    TextView riga1 = (TextView) view.findViewById(android.R.id.text1);
                    TextView riga2 = (TextView) view.findViewById(android.R.id.text2);
                    // Example: Progressivo "123" with TipoViaggio "C" gives "123 - C", and the
                    // second line shows the recipient.
                    riga1.setText(cursor.getString(cursor.getColumnIndex("Progressivo")) + " - " + tipo);
                    // Come nel dettaglio: per le consegne il destinatario, altrimenti il mittente
                    if (tipo.equalsIgnoreCase("C")) {
                        riga2.setText(cursor.getString(cursor.getColumnIndex("Destinatario")) + " - "
                                + cursor.getString(cursor.getColumnIndex("LocalitaDestinatario")));
                    } else {
                        riga2.setText(cursor.getString(cursor.getColumnIndex("Mittente")) + " - "
                                + cursor.getString(cursor.getColumnIndex("LocalitaMittente")));
                    }
                }
            };
            listaSpedizioni.setAdapter(cadapter);
        } else {
            cadapter.changeCursor(crs);
        }
    }

    // Scarica le impostazioni del cliente e le spedizioni; una risposta non valida lascia i dati salvati
    private void aggiornaDati() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A DBManager of its own for this thread, closed just before the handler message
                // is sent.
                DBManager dbt = new DBManager(MainActivity.this);
                // getLicenza fills the static Licenza fields. Copying them into ServiceApp before
                // any call matters because getCliente and ListaSpedizioni take key and device id
                // from those statics.
                dbt.getLicenza();
                ServiceApp.key = Licenza.key;
                ServiceApp.idDispositivo = Licenza.idDispositivo;
                ServiceApp servizio = new ServiceApp();

                try {
                    // An "ERRORCONN" reply is not JSON, so parsing throws here. delCliente is then
                    // never reached and the stored client stays.
                    JSONObject js = new JSONObject(servizio.getCliente());
                    Cliente cl = new Cliente();
                    // Keys with a default keep Cliente's initial value when missing. Flags read
                    // with plain optBoolean become false when missing.
                    cl.idCliente = js.optInt("idCliente", cl.idCliente);
                    cl.Firma = js.optBoolean("Firma");
                    cl.Mappa = js.optBoolean("Mappa");
                    cl.Carburante = js.optBoolean("Carburante");
                    cl.Sinistro = js.optBoolean("Sinistro");
                    cl.Sosta = js.optBoolean("Sosta");
                    cl.Ribalta = js.optBoolean("Ribalta");
                    cl.Rimorchio = js.optBoolean("Rimorchio");
                    cl.FotoBolla = js.optBoolean("FotoBolla");
                    cl.Navigatore = js.optBoolean("Navigatore");
                    cl.TitoloApp = js.optString("TitoloApp", cl.TitoloApp);
                    // The old row is deleted only after every field has been read, so a parse
                    // failure never leaves the table empty.
                    dbt.delCliente();
                    dbt.setCliente(cl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // The whole array is read into memory before the table is touched. A
                    // non-object element makes getJSONObject throw, which skips all the database
                    // steps below.
                    JSONArray json = new JSONArray(servizio.ListaSpedizioni());
                    ArrayList<Spedizione> spedizioni = new ArrayList<Spedizione>();
                    for (int i = 0; i < json.length(); i++) {
                        spedizioni.add(leggiSpedizione(json.getJSONObject(i)));
                    }
                    // Ordine di DBManager: segno tutte, aggiungo le ricevute, cancello le altre
                    dbt.setSpedizioniNonAggiornato();
                    for (Spedizione sp : spedizioni) {
                        dbt.AddSpedizione(sp);
                    }
                    dbt.deleteSpedizioniNonAggiornato();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dbt.close();
                // Sent even when both parses failed, so the list is redrawn from whatever the
                // database holds.
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    // Le chiavi sono i nomi dei campi di Spedizione; quelle assenti lasciano il valore iniziale
    private static Spedizione leggiSpedizione(JSONObject js) {
        Spedizione sp = new Spedizione();
        sp.idSpedizione = js.optInt("idSpedizione", sp.idSpedizione);
        // optInt also converts numeric strings, so "15" becomes 15, while "abc" keeps the default.
        sp.DataConsegna = js.optInt("DataConsegna", sp.DataConsegna);
        sp.Riferimento = js.optString("Riferimento", sp.Riferimento);
        sp.Peso = js.optString("Peso", sp.Peso);
        sp.Colli = js.optString("Colli", sp.Colli);
        sp.Destinatario = js.optString("Destinatario", sp.Destinatario);
        sp.IndirizzoDestinatario = js.optString("IndirizzoDestinatario", sp.IndirizzoDestinatario);
        sp.LocalitaDestinatario = js.optString("LocalitaDestinatario", sp.LocalitaDestinatario);
        sp.CapDestinatario = js.optString("CapDestinatario", sp.CapDestinatario);
        sp.ProvinciaDestinatario = js.optString("ProvinciaDestinatario", sp.ProvinciaDestinatario);
        sp.Mittente = js.optString("Mittente", sp.Mittente);
        sp.Progressivo = js.optString("Progressivo", sp.Progressivo);
        sp.Anno = js.optInt("Anno", sp.Anno);
        sp.TipoViaggio = js.optString("TipoViaggio", sp.TipoViaggio);
        sp.Note = js.optString("Note", sp.Note);
        sp.CapMittente = js.optString("CapMittente", sp.CapMittente);
        sp.CodiceCliente = js.optString("CodiceCliente", sp.CodiceCliente);
        sp.CodiceDestinatario = js.optString("CodiceDestinatario", sp.CodiceDestinatario);
        sp.CodiceMittente = js.optString("CodiceMittente", sp.CodiceMittente);
        sp.Corriere = js.optString("Corriere", sp.Corriere);
        sp.DataAppuntamento = js.optInt("DataAppuntamento", sp.DataAppuntamento);
        sp.DataBordero = js.optInt("DataBordero", sp.DataBordero);
        sp.DataTassativa = js.optInt("DataTassativa", sp.DataTassativa);
        sp.Filiale = js.optString("Filiale", sp.Filiale);
        // optDouble likewise accepts a number or a numeric string and falls back to the field's
        // current value.
        sp.ImportoContrassegno = js.optDouble("ImportoContrassegno", sp.ImportoContrassegno);
        sp.IndirizzoMittente = js.optString("IndirizzoMittente", sp.IndirizzoMittente);
        sp.LocalitaMittente = js.optString("LocalitaMittente", sp.LocalitaMittente);
        sp.MetriCubi = js.optString("MetriCubi", sp.MetriCubi);
        sp.MetriLineari = js.optString("MetriLineari", sp.MetriLineari);
        sp.NominativoRiferimento = js.optString("NominativoRiferimento", sp.NominativoRiferimento);
        sp.NumeroBordero = js.optString("NumeroBordero", sp.NumeroBordero);
        sp.NumeroDDT = js.optString("NumeroDDT", sp.NumeroDDT);
        sp.NumeroRimorchio = js.optString("NumeroRimorchio", sp.NumeroRimorchio);
        sp.Palette = js.optString("Palette", sp.Palette);
        sp.ProvinciaMittente = js.optString("ProvinciaMittente", sp.ProvinciaMittente);
        sp.Reparto = js.optString("Reparto", sp.Reparto);
        sp.RiferimentoCorrispondente = js.optString("RiferimentoCorrispondente", sp.RiferimentoCorrispondente);
        sp.RiferimentoMittente = js.optString("RiferimentoMittente", sp.RiferimentoMittente);
        sp.RiferimentoTerminalArrivo = js.optString("RiferimentoTerminalArrivo", sp.RiferimentoTerminalArrivo);
        sp.SegnacolliAl = js.optInt("SegnacolliAl", sp.SegnacolliAl);
        sp.SegnacolliDal = js.optInt("SegnacolliDal", sp.SegnacolliDal);
        sp.TargaRimorchio = js.optString("TargaRimorchio", sp.TargaRimorchio);
        sp.TelefonoRiferimento = js.optString("TelefonoRiferimento", sp.TelefonoRiferimento);
        sp.DescrizioneMerce = js.optString("DescrizioneMerce", sp.DescrizioneMerce);
        sp.TipoSpedizione = js.optString("TipoSpedizione", sp.TipoSpedizione);
        sp.RifOrdine = js.optString("RifOrdine", sp.RifOrdine);
        sp.Latitudine = js.optString("Latitudine", sp.Latitudine);
        sp.Longitudine = js.optString("Longitudine", sp.Longitudine);
        // Accepts a JSON true or the string "true" in any case. Anything else keeps the default.
        sp.StatoSosta = js.optBoolean("StatoSosta", sp.StatoSosta);
        sp.DataSosta = js.optString("DataSosta", sp.DataSosta);
        sp.NumeroConsegne = js.optInt("NumeroConsegne", sp.NumeroConsegne);
        return sp;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Le voci extra si vedono solo con il flag del cliente
        menu.findItem(R.id.action_carburante).setVisible(cliente.Carburante);
        menu.findItem(R.id.action_sinistro).setVisible(cliente.Sinistro);
        menu.findItem(R.id.action_rimorchio).setVisible(cliente.Rimorchio);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A fresh Global is created for each selection, so no state carries over between menu
        // actions.
        Global g = new Global();
        switch (item.getItemId()) {
            case R.id.action_notifiche:
                g.Notifiche(this);
                return true;
            case R.id.action_istruzioni:
                startActivity(new Intent(this, IstruzioniActivity.class));
                return true;
            case R.id.action_carburante:
                g.Carburante(this);
                return true;
            case R.id.action_sinistro:
                g.Sinistro(this);
                return true;
            case R.id.action_rimorchio:
                g.Rimorchio(this);
                return true;
        }
        // Items not handled above, such as the home icon, go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
