package it.brinobex.tracking_online;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: without a stored licence opens LicenzaActivity, otherwise LoginActivity, then closes.
 */
public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DBManager db = new DBManager(this);
        // getLicenza aggiorna i campi statici di Licenza
        db.getLicenza();

        Intent intent;
        if (Licenza.key.length() == 0) {
            intent = new Intent(this, LicenzaActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
