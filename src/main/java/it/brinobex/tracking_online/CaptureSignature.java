/*
 * Shows a finger signature pad and returns what was drawn. The Firma view keeps each touch gesture
 * twice: once as a Path to paint, and once as a JSON array of integer points in the shared tratti
 * array. The save button reads tratti straight from the view. A stroke exists only after
 * ACTION_DOWN, so moves that arrive before any down are refused.
 */
package it.brinobex.tracking_online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The receiver signs with a finger. Salva returns "status" and "firmaJSON" (the strokes as a JSON
 * array of strokes, each an array of [x, y] points); Annulla closes with no result.
 */
public class CaptureSignature extends Activity {

    /**
     * The pad from the layout. It is set in onCreate before either listener can run, and the save
     * button reads its tratti array.
     */
    private Firma firma;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_signature);
        firma = (Firma) findViewById(R.id.padFirma);

        Button salva = (Button) findViewById(R.id.btnSalvaFirma);
        salva.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // Senza tratti la firma è vuota e lo stato non è "done"
                if (firma.tratti.length() > 0) {
                    intent.putExtra("status", "done");
                    intent.putExtra("firmaJSON", firma.tratti.toString());
                } else {
                    intent.putExtra("status", "empty");
                    intent.putExtra("firmaJSON", "");
                }
                // RESULT_OK is set for an empty pad too, so the caller has to read the "status"
                // extra to tell a signature from a blank.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        Button annulla = (Button) findViewById(R.id.btnAnnullaFirma);
        annulla.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    // Area di firma: raccoglie i tratti e li disegna
    public static class Firma extends View {

        /**
         * Left package-private so the enclosing activity can read it. Each element is one stroke,
         * for example [[[10,20],[12,25]],[[40,40],[40,40]]] for a drag followed by a tap.
         */
        final JSONArray tratti = new JSONArray();
        /**
         * Null until the first ACTION_DOWN. After that it always points to the newest stroke,
         * which moves and ups extend.
         */
        private JSONArray tratto = null;
        /**
         * Runs parallel to tratti, one Path per stroke at the same index. Moves extend only the
         * last Path.
         */
        private final ArrayList<Path> percorsi = new ArrayList<Path>();
        private final Paint paint = new Paint();

        public Firma(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5f);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    tratto = new JSONArray();
                    tratti.put(tratto);
                    Path percorso = new Path();
                    percorso.moveTo(x, y);
                    percorsi.add(percorso);
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Returning false leaves the event unconsumed when no stroke has ever started.
                    // After any down, later moves add to the last stroke.
                    if (tratto == null) return false;
                    percorsi.get(percorsi.size() - 1).lineTo(x, y);
                    break;
                default:
                    return false;
            }
            // Each handled event adds a point, the down included, and the cast drops the fraction
            // (10.7 becomes 10). A tap therefore stores its point twice, once on down and once on
            // up.
            tratto.put(new JSONArray().put((int) x).put((int) y));
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Every Path is redrawn on each pass. Nothing ever clears the lists, so strokes only
            // accumulate.
            for (Path percorso : percorsi) {
                canvas.drawPath(percorso, paint);
            }
        }
    }
}
