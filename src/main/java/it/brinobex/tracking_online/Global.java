/*
 * Starts CarburanteActivity, SinistroActivity or NotificheActivity from the caller's Context. No
 * new-task flag is added, so callers should pass an Activity context.
 */
package it.brinobex.tracking_online;

import android.content.Context;
import android.content.Intent;

public final class Global {

    public Global() {

    }

    public void Carburante(Context c) {
        Intent i = new Intent(c, CarburanteActivity.class);
        c.startActivity(i);
    }

    public void Sinistro(Context c) {
        Intent i = new Intent(c, SinistroActivity.class);
        c.startActivity(i);
    }

    public void Rimorchio(Context c) {

    }

    public void Notifiche(Context c) {
        Intent i = new Intent(c, NotificheActivity.class);
        c.startActivity(i);
    }
}
