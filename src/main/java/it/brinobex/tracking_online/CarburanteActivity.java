/*
 * Collects a fuel purchase (km, litres, amount, payment method, chosen Distributori entry,
 * full-tank flag, a rotated receipt photo and the GPS position) and sends it through ServiceApp.
 * onCreate shows a progress dialog and starts two worker threads. One refreshes the Distributori
 * list in the local database; the other fetches a km value. Each posts a message to handler, which
 * runs on the main thread, fills the spinner or the km field, and dismisses the dialog. The camera
 * writes to a file from createImageFile, and onActivityResult turns it into scontrinoBMP. Confirm
 * validates the form, and setRifornimento sends it on a third thread.
 */
package it.brinobex.tracking_online;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class CarburanteActivity extends ActionBarActivity {
    /**
     * Shared dialog: onCreate shows one and the confirm button replaces it, and handler dismisses
     * whichever instance is current after every message.
     */
    ProgressDialog progress = null;
    /**
     * Holds the payment adapter first, then is overwritten in handler case 0 by the Distributori
     * adapter; the payment spinner keeps the adapter it was given.
     */
    private ArrayAdapter<String> spinnerAdapter;
    DBManager db = null;
    /**
     * Replaced in onCreate by the stored licence before any worker thread starts, because the
     * threads copy its idDispositivo and key into ServiceApp.
     */
    Licenza lc=new Licenza();
    /**
     * Set only by the Distributori spinner listener and read at send time; it stays empty until
     * that spinner reports a selection.
     */
    String gestore="";
    /**
     * A Spinner normally reports its first item once laid out, so this usually holds the first
     * entry of pagamenti until the user picks another.
     */
    String pagamento="";
    /**
     * Reply of the km or submit call, taken by handler from the message it is processing.
     */
    String risultato="";
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult so that only
     * the camera result is handled.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Set by createImageFile just before the camera starts; the camera writes the full image there
     * and onActivityResult decodes it from this path.
     */
    String mCurrentPhotoPath;
    /**
     * Rotated receipt photo; confirm refuses to send while it is null, and setRifornimento
     * compresses it to JPEG.
     */
    Bitmap scontrinoBMP=null;
    /**
     * Payment spinner entries; the selected string is sent to the service unchanged.
     */
    private String pagamenti[] = {"Carta di credito", "Contanti"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carburante);
        progress = new ProgressDialog(this);
        progress.setMessage("Caricamento in corso...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Stays visible until the first handler message dismisses it.
        progress.show();
        db = new DBManager(this);
        // Must be loaded before getDistributori and getKmMezzo run, since their threads read
        // lc.idDispositivo and lc.key.
        lc = db.getLicenza();
        Cliente cliente=db.getCliente();
        //CREATO FONT PERSONALIZZATO
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/nasalization rg.ttf");
        //CREO SpannableStringBuilder PER CONTENERE IL FONT
        SpannableStringBuilder titolo = new SpannableStringBuilder(cliente.TitoloApp);
        //AGGIUNGO LO SPAN(IL FONT PERSONALIZZATO, PARTENDO DA 0 ALL'ULTIMO CARATTERE )
        titolo.setSpan (new CustomTypefaceSpan("", font), 0, titolo.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Modifica ActionBar
        ActionBar mAction = getSupportActionBar();
        mAction.setIcon(R.mipmap.ic_launcher);
        mAction.setDisplayShowHomeEnabled(true);
        mAction.setDisplayShowTitleEnabled(true);
        mAction.setDisplayUseLogoEnabled(true);
        mAction.setTitle(titolo);
        //Carico Distributori e km del mezzo
        getDistributori();
        getKmMezzo();
        spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item,R.id.textviewSpinner, pagamenti);
        //Get the spinner from the xml.
        final Spinner sp = (Spinner) findViewById(R.id.spinnerPagamento);
        //Set the ArrayAdapter data on the Spinner which binds data to spinner
        sp.setAdapter(spinnerAdapter);
        //Set a listener to the spinner that will respond to events
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // when an item is selected, store the chosen payment method
                pagamento=sp.getSelectedItem().toString();
                Log.i("Distributore",pagamento);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final EditText importo = (EditText) findViewById(R.id.txtImporto);
        final EditText litri = (EditText) findViewById(R.id.txtLitri);
        final TextView prezzo = (TextView) findViewById(R.id.txtPrezzo);
        // With "#.00" the integer part is optional, so 60/40 = 1.5 shows as "1.50" and 20/40 = 0.5
        // shows as ".50".
        final DecimalFormat dec = new DecimalFormat("#.00");

        importo.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Price is recomputed only when both fields hold a number; otherwise the last shown
                // price stays.
                if(litri.getText().toString().length()>0&&importo.getText().toString().length()>0){
                    try{
                    double lt=Double.parseDouble(litri.getText().toString());
                    double imp=Double.parseDouble(importo.getText().toString());
                    // Zero or negative values skip the update, which also rules out dividing by
                    // zero litres.
                    if(lt>0&&imp>0) {
                        // Price per litre, e.g. amount 60 over 40 litres gives 1.5.
                        double prezzoLitro = (imp / lt);
                        prezzo.setText("" + dec.format(prezzoLitro));
                    }}
                    catch(NumberFormatException e)
                    {}
                }
            }
        });
        // Same computation as the amount watcher, so editing either field refreshes the price.
        litri.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(litri.getText().toString().length()>0&&importo.getText().toString().length()>0){
                    try{
                    double lt=Double.parseDouble(litri.getText().toString());
                    double imp=Double.parseDouble(importo.getText().toString());
                    if(lt>0&&imp>0) {
                        double prezzoLitro = (imp / lt);
                        prezzo.setText("" + dec.format(prezzoLitro));
                    }}
                    catch(NumberFormatException e)
                    {}
                }
            }
        });

        Button scontrino=(Button)findViewById(R.id.btnScontrino);
        scontrino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        // Also records mCurrentPhotoPath, which onActivityResult needs to find the
                        // image.
                        photoFile = createImageFile();

                    } catch (IOException ex) {
                        // Error occurred while creating the File
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // With EXTRA_OUTPUT the camera saves the full image to this file, so
                        // onActivityResult reads the file rather than the returned Intent.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                }

            }
        });
        Button annulla=(Button)findViewById(R.id.annulla);
        annulla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the form without sending anything.
                finish();
            }
        });
        Button conferma=(Button)findViewById(R.id.conferma);
        conferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is read at click time and later passed as strings built from the
                // latitude and longitude doubles.
                GpsTracker gps = new GpsTracker(CarburanteActivity.this);
                // Check if GPS enabled
                if (gps.canGetLocation()) {
                    String pieno="N";
                    final EditText txkm = (EditText) findViewById(R.id.txtKm);
                    final EditText importo = (EditText) findViewById(R.id.txtImporto);
                    final EditText txlitri = (EditText) findViewById(R.id.txtLitri);
                    CheckBox cpieno=(CheckBox) findViewById(R.id.ckPieno);
                    // Sent as "P" when the box is ticked and "N" otherwise.
                    if(cpieno.isChecked()){pieno="P";}
                    // All three text fields must be non-empty before any parsing.
                    if(importo.getText().toString().length()>0&&txkm.getText().toString().length()>0&&txlitri.getText().toString().length()>0){
                        // A value that is not a number (a lone separator, decimal km) counts as
                        // not filled in.
                        try{
                        double imp=Double.parseDouble(importo.getText().toString());
                        double lt=Double.parseDouble(txlitri.getText().toString());
                        // Km must be a whole number; "1200.5" throws NumberFormatException and
                        // shows the same toast.
                        Integer km=Integer.parseInt(txkm.getText().toString());
                        // Litres only need to parse; amount and km must be positive and a receipt
                        // photo must exist.
                        if(imp>0&&km>0&&scontrinoBMP!=null)
                        {
                            // Replaces the shared dialog so that handler case 1 dismisses this one
                            // when the reply arrives.
                            progress = new ProgressDialog(CarburanteActivity.this);
                            progress.setMessage("Comunicazione in corso...");
                            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progress.show();
                            setRifornimento(km,lt,imp,""+gps.latitude,""+gps.longitude,pieno);
                        }
                        else
                            Toast.makeText(getApplicationContext(), "Compila tutti i campi", Toast.LENGTH_LONG).show();
                        }
                        catch(NumberFormatException e)
                        {Toast.makeText(getApplicationContext(), "Compila tutti i campi", Toast.LENGTH_LONG).show();}
                    }
                    else
                        Toast.makeText(getApplicationContext(), "Compila tutti i campi", Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Without a usable location nothing is sent; the user is offered the location
                    // settings instead.
                    gps.showSettingsAlert();
                }
            }
        });
    }
    /**
     * Built during activity construction on the main thread, so its callback runs there. The
     * workers post what 0 for the list being stored, 1 for the submit reply and 2 for the km
     * reply. Returning false lets the Handler's own empty handleMessage run as well.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 0 is sent empty, so risultato becomes null there; only cases 1 and 2 read
            // it.
            risultato = (String) msg.obj;
            switch (msg.what) {
                case 0:
                    // Built from the local database, not from the reply, so a failed or empty
                    // download still shows the rows stored earlier.
                    spinnerAdapter = new ArrayAdapter<String>(CarburanteActivity.this, R.layout.spinner_item, R.id.textviewSpinner);
                    spinnerAdapter.addAll(db.getDistributori());
                    //Get the spinner from the xml.
                    final Spinner sp = (Spinner) findViewById(R.id.spinnerDistributori);
                    //Set the ArrayAdapter data on the Spinner which binds data to spinner
                    sp.setAdapter(spinnerAdapter);
                    //Set a listener to the spinner that will respond to events
                    sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // when an item is selected, store the chosen station
                            gestore=sp.getSelectedItem().toString();
                            Log.i("Distributore",gestore);
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    break;
                case 1:
                    try {
                        {
                            Log.i("Distributori", risultato);
                            // Any reply other than ERRORCONN, bare or in quotes, counts as
                            // success; the quoted form is compared ignoring case.
                            if(!risultato.toString().equals("ERRORCONN")&&!risultato.toString().equalsIgnoreCase("\"ERRORCONN\"")){
                                Toast.makeText(getApplicationContext(), "Dati inviati correttamente", Toast.LENGTH_LONG).show();
                                finish();
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), "Errore invio dati", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Errore invio dati", Toast.LENGTH_LONG).show();
                    }
                    break;
                case 2:
                    Log.i("KmMezzo", risultato.toString());
                    EditText km = (EditText) findViewById(R.id.txtKm);
                    // Quotes are stripped from a normal reply, so "\"123456\"" becomes 123456; the
                    // four error forms set the field to 0.
                    if(!risultato.toString().equals("ERRORCONN")&&!risultato.toString().equals("\"ERRORCONN\"")&&!risultato.toString().equals("ERROR")&&!risultato.toString().equals("\"ERROR\""))
                        km.setText(risultato.toString().replace("\"",""));
                    else{
                        Toast.makeText(getApplicationContext(), "Errore commessione dati", Toast.LENGTH_LONG).show();
                        km.setText("0");
                    }
                    break;
            }
            // Runs after every case; after the two loading messages the second call dismisses a
            // dialog already closed.
            progress.dismiss();
            return false;
        }
    });
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_carburante, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each menu entry delegates to a Global helper; unknown ids fall through to the default
        // handling.
        Global g = new Global();
        switch (id) {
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

        return super.onOptionsItemSelected(item);
    }

    /**
     * Names the file from the current time to the second, as JPEG_ followed by a yyyyMMdd_HHmmss
     * stamp, an underscore and ".jpg"; two photos in the same second share one path.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStorageDirectory()+"/picupload");
        if (!storageDir.exists()) {
            // mkdir creates only the last folder, which suffices because the external storage root
            // already exists.
            storageDir.mkdir();
        }
        File image = new File(Environment.getExternalStorageDirectory()+"/picupload"+"/"+imageFileName+".jpg");
        mCurrentPhotoPath=image.getAbsolutePath();
        return image;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed capture leaves scontrinoBMP as it was, either null or the previous
        // photo.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            try{
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

            // As for the accident photos, a side over 2000 halves both sides in the decoder, so
            // the full-size pixels are never loaded.
            if (photoW > 2000 || photoH > 2000) bmOptions.inSampleSize = 2;
            // Decode the image file into a Bitmap
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inPurgeable = true;

            Bitmap photoBitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
            Matrix mtx = new Matrix();
            // Quarter turn clockwise, so width and height swap: 2000x1500 becomes 1500x2000.
            mtx.postRotate(90);
            scontrinoBMP=Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), mtx, true);
            // createBitmap may hand back the source itself, so the source is recycled only when a
            // new bitmap was produced.
            if (scontrinoBMP != photoBitmap) {
                photoBitmap.recycle();
            }
            ImageView mImageView = (ImageView) findViewById(R.id.imageScontrino);
            mImageView.setImageBitmap(scontrinoBMP);}
            catch(Exception e)
            {e.printStackTrace();}
        }
    }

    private final void getDistributori() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                ServiceApp listadistributori = new ServiceApp();
                // These ServiceApp fields are static, shared by every instance, so each worker
                // sets them before its call; all three workers copy the same values from lc.
                ServiceApp.idDispositivo=lc.idDispositivo;
                ServiceApp.key=lc.key;
                Log.i("Licenza", "UID: " + lc.idDispositivo);
                String risultato = listadistributori.getDistributori();
                Integer numero=0;
                JSONArray json=null;
                try {
                    Log.i("Distributori",risultato);
                    // A reply that is not a JSON array throws JSONException, which leaves the
                    // stored list untouched.
                    json = new JSONArray(risultato);
                    numero=json.length();
                    // Old rows are deleted only when the new list has at least one entry, so an
                    // empty reply keeps the previous list.
                    if(numero>0)
                    {db.delDistributori();}
                    for(int i=0;i<json.length();i++)
                    {
                        String distributore=json.getString(i);
                        db.AddDistributore(distributore);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sent even after a parse failure, so the spinner is always built and the dialog
                // dismissed.
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    private final void getKmMezzo() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                ServiceApp servizio = new ServiceApp();
                ServiceApp.idDispositivo=lc.idDispositivo;
                ServiceApp.key=lc.key;
                Log.i("Licenza", "UID: " + lc.idDispositivo);
                // The reply travels in message 2, so the submit reply can't overwrite it.
                String risultato = servizio.getKmMezzo();
                Log.i("KmMezzo",risultato);
                // Passes the raw reply as msg.obj; handler case 2 strips quotes or detects the
                // error strings.
                handler.obtainMessage(2, risultato).sendToTarget();
            }
        }).start();
    }
    private final void setRifornimento(final Integer km,final Double litri,final Double importo,final String latitudine,final String longitudine,final String pieno) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                ServiceApp servizio = new ServiceApp();
                ServiceApp.idDispositivo=lc.idDispositivo;
                ServiceApp.key=lc.key;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Compresses the rotated photo at JPEG quality 90 on this worker thread, off the
                // main thread.
                scontrinoBMP.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                byte[] byteArrayImage = baos.toByteArray();
                // Base64.DEFAULT inserts line breaks into the encoded text; it is sent as
                // produced.
                String bmpString = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                // gestore and pagamento are read now, at send time, from whatever the spinner
                // listeners last stored.
                String risultato = servizio.setRifornimento(lc.codiceAutista,km,gestore,pagamento,litri,importo,latitudine,longitudine,bmpString,pieno);
                Log.i("Rifornimento",risultato);
                // Case 1 in handler shows the result and closes the activity on success.
                handler.obtainMessage(1, risultato).sendToTarget();
            }
        }).start();
    }
}
