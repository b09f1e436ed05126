/*
 * Lets a driver report an accident with photos, a note and the current position. onCreate loads
 * the licence and client records, takes a GPS fix and wires the photo and confirm buttons;
 * onResume places the map on that fix. Each photo is written by the camera app into a file,
 * reloaded and turned by onActivityResult, and uploaded from a worker thread by InviaFoto. Its
 * reply, as message 0, sets idsinistro, which later photos and the note carry. Confirm sends the
 * note, coordinates and idsinistro through InviaSinistro, and a success reply as message 1 closes
 * the screen.
 */
package it.brinobex.tracking_online;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SinistroActivity extends ActionBarActivity {

    Licenza lc = new Licenza();
    /**
     * Latitude and longitude stay 0 when no fix is available, and 0 is then what InviaSinistro
     * sends.
     */
    private double latitude = 0;
    private double longitude = 0;
    // Google Map
    private GoogleMap googleMap;
    /**
     * Null when there is no fix; initMap then leaves the map camera where it is and adds no
     * marker.
     */
    private LatLng posizioneAttuale = null;
    String risultato = "";
    /**
     * Zero until a photo upload returns an id: the first photo goes out with 0, and a note sent
     * before any photo also carries 0.
     */
    private Integer idsinistro = 0;
    /**
     * Holds the turned photo only between decoding and the upload call; it is set back to null
     * right after.
     */
    Bitmap sinistroBMP = null;
    File image = null;
    DBManager db = null;
    Cliente cliente = new Cliente();

    static final int REQUEST_TAKE_PHOTO = 1;
    String mCurrentPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sinistro);
        // The connection is kept open for the activity's lifetime, since InviaFoto reads the
        // driver through it from a worker thread.
        db = new DBManager(SinistroActivity.this);
        lc = db.getLicenza();
        cliente = db.getCliente();

        //GPS
        GpsTracker gps = new GpsTracker(SinistroActivity.this);
        // Without a fix the settings prompt is shown, and latitude, longitude and posizioneAttuale
        // keep their defaults for the rest of the screen's life.
        if(gps.canGetLocation() ){
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();

            // Creating a LatLng object for the current location
            posizioneAttuale = new LatLng(latitude, longitude);
        }else{
            // can't get location
            // GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
            gps.showSettingsAlert();
        }

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/nasalization rg.ttf");
        SpannableStringBuilder titolo = new SpannableStringBuilder(cliente.TitoloApp);
        // The custom font is applied across the whole client title before it is set on the action
        // bar.
        titolo.setSpan(new CustomTypefaceSpan("", font), 0, titolo.length(),                  Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // riferimento all'app
        ActionBar mAction = this.getSupportActionBar();
        mAction.setIcon(R.mipmap.ic_launcher);
        mAction.setDisplayShowHomeEnabled(true);
        mAction.setDisplayShowTitleEnabled(true);
        mAction.setDisplayUseLogoEnabled(true);
        mAction.setTitle(titolo);

        Button fotosinistro = (Button) findViewById(R.id.btnFotoSinistro);
        fotosinistro.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The capture intent is sent only if some installed app can handle it; otherwise
                // the tap does nothing.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // crea il file
                    File photoFile = null;
                    try {
                        // If the file can't be made the IOException is dropped, photoFile stays
                        // null and the camera isn't started.
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // Avvio l'intent per la fotocamera che dovrà scrivere il file
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                        // The camera app writes the full photo to this file, and onActivityResult
                        // reads it back from mCurrentPhotoPath.
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                }
            }
        });

        Button conferma = (Button) findViewById(R.id.btnConfermaSinistro);
        conferma.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                EditText note =  (EditText)findViewById(R.id.noteSinistro);
                String txNote = note.getText().toString();
                // An empty note is never sent; the dialog asks for it and nothing else changes.
                if(txNote.length() > 0){

                    InviaSinistro(txNote);
                } else {
                    new AlertDialog.Builder(SinistroActivity.this)
                            .setTitle("Campo richiesto")
                            .setMessage("Compila il campo Note!")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .create()
                            .show();
                }
            }
        });

    }

    /**
     * function to load map. If map is not created it will create it for you
     * */
    private void initMap() {
        // The map is looked up once and kept in the field; later calls reuse it.
        if (googleMap == null) {
            googleMap = ((MapFragment) getFragmentManager().findFragmentById(
                    R.id.map)).getMap();
        }
        // Camera move and marker are applied on every call, that is on every resume, centred on
        // the fix at zoom 16.
        if(posizioneAttuale != null) {
            // Getting the CameraPosition of the current location
            CameraPosition posizioneAt = new CameraPosition.Builder().target(posizioneAttuale).zoom(16).build();

            // Moving the camera to the current location
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(posizioneAt));

            MarkerOptions marker = new MarkerOptions().position(posizioneAttuale);

            googleMap.addMarker(marker);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        initMap();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sinistro, menu);
        MenuItem item = menu.findItem(R.id.action_carburante);
        // Each action is hidden when the client's matching flag is false, so the menu offers only
        // the reports the client has enabled.
        if(!cliente.Carburante)
            item.setVisible(false);
        item = menu.findItem(R.id.action_sinistro);
        if(!cliente.Sinistro)
            item.setVisible(false);
        item = menu.findItem(R.id.action_rimorchio);
        if(!cliente.Rimorchio)
            item.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        boolean ret = true;
        Global g = new Global();
        // The three report actions are handed to Global and count as handled; any other item goes
        // to the default handling and returns its result.
        switch (id) {
            case R.id.action_carburante:
                g.Carburante(SinistroActivity.this);
                break;

            case R.id.action_sinistro:
                g.Sinistro(SinistroActivity.this);
                break;

            case R.id.action_rimorchio:
                g.Rimorchio(SinistroActivity.this);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }


    // prendo un riferimento al file che mi aspetto come risultato
    private File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        String path = Environment.getExternalStorageDirectory() + "/picupload";

        File mediaStorageDir = new File(path);

        // The folder is created only when it doesn't exist yet.
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir();
        }

        image = new File(path + "/" + imageFileName+ ".jpg");
        // onActivityResult decodes the photo from this stored path.
        mCurrentPhotoPath = image.getAbsolutePath();
        Log.i("UPLOAD", "photo path = " + mCurrentPhotoPath);
        return image;
    }

    /**
     * Wraps a thumbnail in a 150 by 150 pixel box that centres a 140 by 140 centre-cropped image,
     * for the strip under the form.
     */
    View insertPhoto(Bitmap foto){
        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(150, 150));
        layout.setGravity(Gravity.CENTER);

        ImageView imageView = new ImageView(getApplicationContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(140, 140));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(foto);

        layout.addView(imageView);
        return layout;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("FOTO", "r: " + resultCode + " req: " + requestCode);
        // Any other request code or a cancelled capture is ignored.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            try {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // This first decode reads only the size, so no pixels are allocated yet.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

                int width = bmOptions.outWidth;
                int height = bmOptions.outHeight;
                int widthnew = width;
                int heightnew = height;

                // Both sides are halved when either exceeds 2000: 4000x3000 is decoded at 2000x1500,
                // while 1920x1080 is decoded whole. The decoder halves it, so the full-size pixels
                // are never loaded, and the sizes below are those of the decoded image.
                if (width > 2000 || height > 2000) {
                    widthnew = width / 2;
                    heightnew = height / 2;
                    bmOptions.inSampleSize = 2;
                    width = widthnew;
                    height = heightnew;
                }

                // Both ratios come out as 1: on the halving branch width and height are reset to
                // the halved values, and otherwise nothing changed them, so sinistroBMP is the
                // decoded image only turned.
                float scalewidth = ((float) widthnew) / width;
                float scaleheight = ((float) heightnew) / height;

                // The thumbnail is forced to 150x150 whatever the aspect: for 4000x3000 the scales
                // are 0.075 and 0.1 of the decoded image.
                float scalewidthT = 150f / width;
                float scaleheighT = 150f / height;

                // The second decode loads the pixels, using inSampleSize 2 only when it was set
                // above.
                bmOptions.inJustDecodeBounds = false;
                bmOptions.inPurgeable = true;
                // The decoded image, halved or not, is held in memory before scaling.
                Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

                // CREATE A MATRIX FOR THE MANIPULATION
                Matrix matrix = new Matrix();
                // RESIZE THE BIT MAP
                matrix.postScale(scalewidth, scaleheight);

                // "RECREATE" THE NEW BITMAP
                matrix.postRotate(90f);
                // The scale is applied first, then a 90 degree clockwise turn that swaps the
                // sides: a 2000x1500 decode becomes 1500x2000.
                sinistroBMP = Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

                //Thumb
                Matrix matrixT = new Matrix();
                // The thumbnail gets the same turn after its forced 150x150 scale, so it stays
                // about 150x150.
                matrixT.postScale(scalewidthT, scaleheighT);
                matrixT.postRotate(90f);
                Bitmap foto = Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrixT, false);

                // The source is recycled only after both copies are made from it; the check covers
                // createBitmap returning the source itself.
                if (sinistroBMP != bitmap) {
                    bitmap.recycle();
                }
                Log.i("Foto thumb", "W:" + foto.getWidth() + " Y:" + foto.getHeight());
                Log.i("Foto", "W:" + sinistroBMP.getWidth() + " Y:" + sinistroBMP.getHeight());

                // Photo and confirm stay disabled until the reply, so the next photo and the note
                // carry the idsinistro it returns.
                findViewById(R.id.btnFotoSinistro).setEnabled(false);
                findViewById(R.id.btnConfermaSinistro).setEnabled(false);
                InviaFoto(sinistroBMP);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0.19f);
                layoutParams.gravity = Gravity.LEFT;
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayoutFotoSinistro);
                // The thumbnail is shown at once, before the upload reply arrives.
                linearLayout.addView(insertPhoto(foto));

                // The upload thread holds its own reference through its parameter, so clearing the
                // field doesn't affect the send.
                sinistroBMP = null;

            } catch (Exception e) {
                // A file that can't be decoded gives a null bitmap, which throws at getWidth and
                // ends here, only logged.
                e.printStackTrace();
                Log.i("FOTO", e.toString());
            }
        }
    }

    private final void InviaFoto(final Bitmap fotoBMP) {
        new Thread(new Runnable() {
            public void run() {
                ServiceApp fotoservice = new ServiceApp();
                // The licence's device id and key are set on the service object and also passed as
                // arguments.
                fotoservice.idDispositivo = lc.idDispositivo;
                fotoservice.key = lc.key;

                // The driver is read through the activity's open db from this worker thread.
                Autista autista = db.getLogin();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The photo is compressed to JPEG at quality 90, then Base64 encoded with the
                // DEFAULT flag, which breaks the text into lines.
                fotoBMP.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                byte[] b = baos.toByteArray();
                String bmpString = Base64.encodeToString(b, Base64.DEFAULT);
                // The photo goes under sinistri with the current idsinistro; the reply, expected
                // to be the report id, is posted as message 0.
                String risultato = fotoservice.InviaFoto(lc.key, lc.idDispositivo, autista.idAutista, "sinistri", 0, 0, idsinistro, bmpString);
                Log.i("Sinistri", risultato);
                handler.obtainMessage(0, risultato).sendToTarget();
            }
        }).start();
    }

    private final void InviaSinistro(final String note){
        new Thread(new Runnable() {
            public void run() {
                ServiceApp sinistroservice = new ServiceApp();
                sinistroservice.idDispositivo = lc.idDispositivo;
                sinistroservice.key = lc.key;
                // Coordinates go as decimal strings built by concatenation, "0" and "0" without a
                // fix; idsinistro links the note to photos already sent.
                String risultato = sinistroservice.InviaSinistro(lc.key, lc.idDispositivo, lc.codiceAutista, note, ""+latitude, ""+longitude, idsinistro);
                Log.i("Sinistri", risultato);
                // Message 1 marks the reply to the note. Message 0 marks the reply to a photo.
                // Each carries its own reply, so a photo and the note can't read each other's.
                handler.obtainMessage(1, risultato).sendToTarget();
            }
        }).start();
    }


    public Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            //Riceve il messaggio e lo elabora in base al valore
            risultato = (String) msg.obj;
            // Runs on the main thread, so it can touch views; risultato is overwritten by each
            // reply in turn.
            switch (msg.what) {
                case 0:
                    try {
                        Log.i("Sinistri", risultato);
                        // A reply of "ERRORCONN" in quotes shows the error here; any other reply
                        // that isn't a plain integer fails parseInt and reaches the catch, which
                        // shows the same toast and leaves idsinistro unchanged.
                        if (risultato.toString() == "ERRORCONN" || risultato.toString().equalsIgnoreCase("\"ERRORCONN\""))
                            Toast.makeText(getApplicationContext(), "Errore invio dati", Toast.LENGTH_LONG).show();
                        else {
                            // For example a reply of 57 sets idsinistro to 57, which the next
                            // photo and the note then carry.
                            idsinistro = Integer.parseInt(risultato.toString());
                            Toast.makeText(getApplicationContext(), "Foto inviata!", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Errore invio dati", Toast.LENGTH_LONG).show();
                    }
                    // Both buttons are enabled again whatever the outcome, ending the lock set in
                    // onActivityResult.
                    findViewById(R.id.btnFotoSinistro).setEnabled(true);
                    findViewById(R.id.btnConfermaSinistro).setEnabled(true);
                    break;
                case 1:
                    try {
                        Log.i("Sinistri", risultato);
                        // A reply of ok, quoted or not and in any letter case, counts as success;
                        // anything else shows an error and leaves the note on screen for another
                        // try.
                        if (risultato.toString() != "ok" && !risultato.toString().equalsIgnoreCase("\"ok\"") && !risultato.toString().equalsIgnoreCase("ok")) {
                            Toast.makeText(getApplicationContext(), "Errore invio dati", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Comunicazione sinistro inviata!", Toast.LENGTH_LONG).show();
                            // The report screen closes only after the server accepts the note.
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Errore invio dati", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
            return false;
        }
    });
}
