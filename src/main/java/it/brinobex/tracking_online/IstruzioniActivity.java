/*
 * Shows a list of question-and-answer instructions, fetched from a remote service, in an
 * expandable list, with the action bar titled from the stored client record. onCreate loads the
 * client, shows a spinner and calls prepareListData. prepareListData starts a worker thread that
 * calls the service, parses the JSON into listDataHeader and listDataChild, and then posts message
 * 0 to handler. The handler builds the adapter from those two collections and dismisses the
 * spinner. The options menu hides the Carburante, Sinistro and Rimorchio items according to flags
 * on the client record, and it forwards the items it handles to Global.
 */
package it.brinobex.tracking_online;

import android.app.ProgressDialog;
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
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IstruzioniActivity extends ActionBarActivity {
    ProgressDialog progress=null;
    /**
     * Replaced in onCreate by the record read from DBManager. onCreate uses its TitoloApp, and
     * onCreateOptionsMenu reads its Carburante, Sinistro and Rimorchio flags.
     */
    Cliente cliente = new Cliente();


    ExpandableListAdapter listAdapter;
    ExpandableListView expListView;
    /**
     * Group titles in the order the service returned them. listDataChild maps each title to its
     * answer list, and the adapter is built from both only after the worker thread has filled
     * them.
     */
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;

    /**
     * Created in a field initializer, so it is bound to the main thread's looper and its callback
     * runs there, where touching the list view is allowed.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            //Se sono qui dentro c'è un errore o un successo per ricevere i dati
            switch (msg.what) {

                case 0:

                    // Only message 0 builds the adapter. The worker thread sends 0 even after a
                    // JSON error, so the list then shows whatever entries were parsed before the
                    // failure.
                    listAdapter = new ExpandableListAdapter(IstruzioniActivity.this, listDataHeader, listDataChild);
                    // setting list adapter
                    expListView.setAdapter(listAdapter);

            }
            // Runs for every message, so progress must already exist when the first message
            // arrives.
            progress.dismiss();
            return false;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_istruzioni);

        DBManager db = new DBManager(this);
        cliente = db.getCliente();

        // Must be created before prepareListData starts the thread, because the handler dismisses
        // it when the worker thread finishes.
        progress = new ProgressDialog(this);
        progress.setMessage("Caricamento in corso...");
        progress.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        progress.show();

        // get the listview
        expListView = (ExpandableListView) findViewById(R.id.lvExp);

        // preparing list data
        prepareListData();

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/nasalization rg.ttf");
        SpannableStringBuilder titolo = new SpannableStringBuilder(cliente.TitoloApp);
        // The span runs from 0 to the title's length, so every character uses the bundled font.
        titolo.setSpan (new CustomTypefaceSpan("", font), 0, titolo.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ActionBar mAction = getSupportActionBar();
        mAction.setIcon(R.mipmap.ic_launcher);
        mAction.setDisplayShowHomeEnabled(true);
        mAction.setDisplayShowTitleEnabled(true);
        mAction.setDisplayUseLogoEnabled(true);
        mAction.setTitle(titolo);
        // Listview Group click listener
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning false leaves the list's default handling in place, so a tap still
                // expands or collapses the group.
                return false;
            }
        });

        // Listview Group expanded listener
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
            }
        });

        // Listview Group collasped listener
        expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {

            }
        });

        // Listview on child click listener
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                return false;
            }
        });




    }

    private void prepareListData() {
        // Fresh collections are made on each call. The worker thread below fills them, and the
        // handler reads them only after message 0 arrives.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        new Thread(new Runnable() {
            @Override
            public void run() {

        ServiceApp listaistruzioni = new ServiceApp();
        DBManager db = new DBManager(IstruzioniActivity.this);
        db.getLicenza();
        // db.getLicenza() is called first; the device id and key are then copied from Licenza's
        // static fields into ServiceApp's static fields before the request.
        ServiceApp.idDispositivo = Licenza.idDispositivo;
        ServiceApp.key = Licenza.key;
        String risultato = listaistruzioni.Istruzioni();

        try{

            JSONArray json = new JSONArray(risultato);

            for (int i = 0; i < json.length(); i++)
            {
                // Each array element is taken as a string and parsed again as an object. For
                // example, {"domanda":"A","risposta":"B"} yields header A with the single child B.
                JSONObject js = new JSONObject(json.getString(i));

                List<String> rispostaIstruzioni = new ArrayList<String>();

                // Adding header data
                listDataHeader.add(js.getString("domanda"));

                // Adding child data

                rispostaIstruzioni.add(js.getString("risposta"));

                // Keyed by the question text, so a repeated domanda adds a second header but
                // replaces the earlier child list under the same key.
                listDataChild.put(js.getString("domanda"), rispostaIstruzioni);

            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Sent outside the try, so the handler always runs and dismisses the spinner whether
        // parsing succeeded or not.
        handler.sendEmptyMessage(0);
            }
        }).start();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_istruzioni, menu);


        MenuItem menuCarburante = menu.findItem(R.id.action_carburante);
        // Each of these menu items stays visible only when its matching flag on cliente is true.
        if(!cliente.Carburante){
            menuCarburante.setVisible(false);
        }

        MenuItem menuSinistro = menu.findItem(R.id.action_sinistro);
        if(!cliente.Sinistro){
            menuSinistro.setVisible(false);
        }

        MenuItem menuRimorchio = menu.findItem(R.id.action_rimorchio);
        if(!cliente.Rimorchio){
            menuRimorchio.setVisible(false);
        }



        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.


        int id = item.getItemId();
        Global g = new Global();
        // Each handled item calls the matching Global method with this activity and returns true
        // to mark the click consumed. Other ids go to the superclass.
        switch(id){
            case R.id.action_carburante:
                g.Carburante(IstruzioniActivity.this);
                return true;
            case R.id.action_sinistro:
                g.Sinistro(IstruzioniActivity.this);
                return true;

            case R.id.action_rimorchio:
                g.Rimorchio(IstruzioniActivity.this);
                return true;


        }




        return super.onOptionsItemSelected(item);
    }
}
