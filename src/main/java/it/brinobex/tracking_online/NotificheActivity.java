/*
 * Lists the stored notifications under an action-bar title drawn in a custom font. The database
 * helper, cursor and adapter are built in onResume and closed in onPause, so each return to the
 * screen shows fresh rows. The close menu item ends the screen, and first opens SplashScreen when
 * the stored login has an empty Codice.
 */
package it.brinobex.tracking_online;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class NotificheActivity extends ActionBarActivity {

    private Cursor crs;
    private CursorAdapter cadapter = null;
    private ListView listaNotifiche = null;
    private DBManager db = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifiche);

        // The font file must exist in assets; createFromAsset fails with an exception otherwise.
        Typeface font=Typeface.createFromAsset(getAssets(), "fonts/nasalization rg.ttf");
        SpannableStringBuilder titolo = new SpannableStringBuilder(getResources().getString(R.string.title_activity_notifiche));
        // The custom font covers the whole title.
        titolo.setSpan (new CustomTypefaceSpan("", font), 0, titolo.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // getSupportActionBar returns null when the theme has no action bar, and the calls below
        // would then throw.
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
        getMenuInflater().inflate(R.menu.menu_notifiche, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_chiudi) {

            // db is set in onResume, which runs before any menu item can be chosen. An empty login
            // code sends the user to SplashScreen before this screen closes.
            if (db.getLogin().Codice.length() <= 0) {

                Intent intent = new Intent(getApplicationContext(), SplashScreen.class);

                startActivity(intent);
            }


            // The screen closes whether or not SplashScreen was opened.
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume(){
        super.onResume();

        db = new DBManager(this);
        listaNotifiche = (ListView)findViewById(R.id.listNotifiche);
        // The notifiche cursor must expose the lowercase columns titolo, testo and data.
        crs = db.getNotifiche();
        cadapter = new CursorAdapter(this, crs, 0) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return getLayoutInflater().inflate(R.layout.list_notifiche, null);
            }

            @Override
            public void bindView(View view, final Context context, Cursor cursor) {
                final String titolo = cursor.getString(cursor.getColumnIndex("titolo"));
                final String testo = cursor.getString(cursor.getColumnIndex("testo"));
                final String data = cursor.getString(cursor.getColumnIndex("data"));

                TextView txtTitolo = (TextView) view.findViewById(R.id.txt_titolo);
                TextView txtTesto = (TextView) view.findViewById(R.id.txt_dettaglio);
                TextView txtData  = (TextView) view.findViewById(R.id.data);


                // A null column throws on toString and is swallowed, so a recycled row can keep
                // text from an earlier row.
                try {
                    txtTitolo.setText(titolo.toString());
                    txtTesto.setText(testo.toString());
                    txtData.setText(data.toString());

                } catch (Exception ex) {

                }


            }
        };

        // A new adapter is set on each resume, replacing the one whose cursor onPause closed.
        listaNotifiche.setAdapter(cadapter);


    }

    @Override
    public void onPause(){
        super.onPause();
        // onResume opens a new helper and cursor, so this resume's pair is closed here.
        crs.close();
        db.close();
    }
}
