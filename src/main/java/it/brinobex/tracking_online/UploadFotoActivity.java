/*
 * Lets the driver photograph a shipment and send each photo to the server. The camera app writes a
 * full-size JPEG to the file createImageFile names, and onActivityResult decodes it, shows it and
 * hands it to InviaFoto. InviaFoto compresses, Base64-encodes and uploads the photo on its own
 * thread, then posts the reply to handler, which turns it into a toast on the main thread.
 * mCurrentPhotoPath links taking the photo to reading it back, and spedizione, loaded in onCreate,
 * supplies the shipment id to every upload. The forward button closes the screen, or for esito
 * "21" opens FirmaActivity and closes this screen once that returns RESULT_OK.
 */
package it.brinobex.tracking_online;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Photos of a shipment: the delivery note (esito "") or the damage before a delivery with reserve
 * (esito "21", which then goes on to FirmaActivity). Extras: id, esito, dettaglio.
 */
public class UploadFotoActivity extends Activity {

    /**
     * Request codes that let onActivityResult tell a camera result from a FirmaActivity result.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_FIRMA = 2;
    /**
     * Local row id from the "id" extra, used only to load spedizione; the upload sends
     * spedizione.idSpedizione instead.
     */
    private long idRecord;
    private String esito = "";
    private String dettaglio = "";
    private String risultato = "";
    /**
     * Absolute path of the file the camera is asked to write; createImageFile sets it just before
     * the camera starts, and onActivityResult reads it back.
     */
    private String mCurrentPhotoPath;
    private Spedizione spedizione = null;
    private DBManager db = null;

    /**
     * Built during field initialisation, so it belongs to the thread that creates the activity,
     * the main thread; the InviaFoto threads post here, so the toasts are shown from the main
     * thread. Only what 0 is handled, and returning false lets the Handler's own handleMessage run
     * as well.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Ogni invio porta la sua risposta nel messaggio: due foto non leggono l'una quella dell'altra
            risultato = (String) msg.obj;
            if (msg.what == 0) {
                // "ERRORCONN" must match exactly, while "ERROR" matches in any case, with or
                // without quotes; any other reply is reported as a sent photo.
                if (risultato.equals("ERRORCONN") || risultato.equalsIgnoreCase("\"ERROR\"") || risultato.equalsIgnoreCase("ERROR")) {
                    Toast.makeText(getApplicationContext(), "Errore invio foto", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Foto inviata!", Toast.LENGTH_LONG).show();
                }
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_foto);

        // The extras are read once; spedizione is loaded here so the upload thread can later read
        // its idSpedizione.
        Bundle b = getIntent().getExtras();
        idRecord = b.getLong("id");
        esito = b.getString("esito");
        dettaglio = b.getString("dettaglio");
        db = new DBManager(this);
        spedizione = db.getSpedizione(idRecord);

        TextView txtDettaglio = (TextView) findViewById(R.id.txtDettaglioFoto);
        txtDettaglio.setText(dettaglio);

        Button foto = (Button) findViewById(R.id.btnScattaFoto);
        foto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // If no installed app handles ACTION_IMAGE_CAPTURE, the click does nothing.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        // il file non è stato creato: la fotocamera non parte
                    }
                    if (photoFile != null) {
                        // With EXTRA_OUTPUT the camera writes the full-size image to this file
                        // instead of returning a thumbnail in the result Intent, which is why
                        // onActivityResult ignores data and decodes mCurrentPhotoPath.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                }
            }
        });

        // Con esito "21" si prosegue alla firma, altrimenti si chiude senza risultato
        Button avanti = (Button) findViewById(R.id.btnAvantiFoto);
        if (esito.equalsIgnoreCase("21")) {
            avanti.setText("Prosegui");
        }
        avanti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (esito.equalsIgnoreCase("21")) {
                    Intent i = new Intent(UploadFotoActivity.this, FirmaActivity.class);
                    // All incoming extras (id, esito, dettaglio) are passed on, so FirmaActivity
                    // works on the same shipment and outcome.
                    i.putExtras(getIntent().getExtras());
                    startActivityForResult(i, REQUEST_FIRMA);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Builds a name of the form JPEG_yyyyMMdd_HHmmss_.jpg in a picupload folder at the external
     * storage root and records its path; the file itself only appears when the camera writes it.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String path = Environment.getExternalStorageDirectory() + "/picupload";
        File storageDir = new File(path);
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }
        File image = new File(path + "/JPEG_" + timeStamp + "_.jpg");
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed shot matches neither branch, and nothing happens.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            // Come per le foto del sinistro, oltre i 2000 pixel il decoder dimezza i lati
            BitmapFactory.Options opzioni = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the first pass fills only outWidth and outHeight and
            // allocates no pixels. For example, a 4000×3000 photo gets inSampleSize 2 and decodes
            // at 2000×1500, while a 2000×2000 photo stays full size because the test is strictly
            // greater than 2000.
            opzioni.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mCurrentPhotoPath, opzioni);
            if (opzioni.outWidth > 2000 || opzioni.outHeight > 2000) opzioni.inSampleSize = 2;
            // This flag must be reset, or the second decodeFile would again read only the bounds.
            opzioni.inJustDecodeBounds = false;
            Bitmap foto = BitmapFactory.decodeFile(mCurrentPhotoPath, opzioni);
            // decodeFile gives null when the file is missing or not an image, and then nothing is
            // shown or sent.
            if (foto != null) {
                ImageView imageView = (ImageView) findViewById(R.id.imageFoto);
                imageView.setImageBitmap(foto);
                InviaFoto(foto);
            }
        } else if (requestCode == REQUEST_FIRMA && resultCode == RESULT_OK) {
            // L'esito è stato inviato: anche il dettaglio si chiude
            setResult(RESULT_OK, new Intent());
            // setResult comes first so that the result reaches the screen that opened this one.
            finish();
        }
    }

    /**
     * Starts one thread per photo, so uploads of consecutive photos can overlap; each thread posts
     * its own reply to handler.
     */
    private final void InviaFoto(final Bitmap fotoBMP) {
        new Thread(new Runnable() {
            public void run() {
                ServiceApp fotoservice = new ServiceApp();
                // Called before the upload, whose arguments read the static Licenza.key and
                // Licenza.idDispositivo.
                db.getLicenza();
                Autista autista = db.getLogin();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The possibly downsampled bitmap is re-encoded as JPEG at quality 90;
                // Base64.DEFAULT wraps the encoded text with line breaks.
                fotoBMP.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                String bmpString = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                // The network call blocks this worker thread rather than the main one, and its
                // reply string travels to handler as msg.obj with what 0.
                handler.obtainMessage(0, fotoservice.InviaFoto(Licenza.key, Licenza.idDispositivo, autista.idAutista, "spedizioni", 0, spedizione.idSpedizione, 0, bmpString)).sendToTarget();
            }
        }).start();
    }
}
