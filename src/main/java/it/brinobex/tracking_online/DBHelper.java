/*
 * Defines and maintains the app's local SQLite database "TrackingDB" at schema version 6. Each
 * table is kept as a CREATE TABLE IF NOT EXISTS statement in a field. onCreate runs all ten of
 * them on a fresh install. onUpgrade drops and rebuilds only spedizioni and login, and adds esiti,
 * notifiche and foto if they are absent. SQL failures in either callback are caught and logged
 * rather than passed on.
 */
package it.brinobex.tracking_online;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The SQLiteOpenHelper lifecycle calls onCreate or onUpgrade when the database is first opened,
 * depending on the version stored in the file.
 */
public class DBHelper extends SQLiteOpenHelper {

    private final String TABLE_LICENZA = "CREATE TABLE IF NOT EXISTS licenza (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "key TEXT," +
            "targa TEXT," +
            "codiceAutista TEXT, idDispositivo TEXT)";
    /**
     * Columns correspond to Esito's fields, except that the outcome code column is named esito
     * while Esito calls it codice.
     */
    private final String TABLE_ESITI = "CREATE TABLE IF NOT EXISTS esiti (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, key TEXT, idDispositivo TEXT, latitudine TEXT, longitudine TEXT, idSpedizione INTEGER, esito TEXT, progressivo TEXT, motivazione TEXT, data TEXT, nominativo TEXT, firma TEXT)";
    private final String TABLE_LOGIN = "CREATE TABLE IF NOT EXISTS login(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, pinAutista TEXT, lastLogin TEXT, idAutista INTEGER, Codice TEXT, Targa TEXT, Nominativo TEXT, TempoGPS INTEGER, Ricorda INTEGER)";
    /**
     * Because of IF NOT EXISTS, editing these columns does not alter an existing table. Installed
     * databases only get the new layout through onUpgrade, which drops and recreates it, so a
     * column change also needs a higher version number in the constructor.
     */
    private final String TABLE_SPEDIZIONI = "CREATE TABLE IF NOT EXISTS spedizioni (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "idSpedizione INTEGER," +
            "DataConsegna INTEGER," +
            "Riferimento TEXT, Peso TEXT, Colli TEXT, Destinatario TEXT, " +
            "IndirizzoDestinatario TEXT, LocalitaDestinatario TEXT, CapDestinatario TEXT, " +
            "ProvinciaDestinatario TEXT, Mittente TEXT, Progressivo TEXT, Anno INTEGER, " +
            "TipoViaggio TEXT, Note TEXT, CapMittente TEXT, CodiceCliente TEXT, CodiceDestinatario TEXT, CodiceMittente TEXT, " +
            "Corriere TEXT, DataAppuntamento INTEGER, DataBordero INTEGER, DataTassativa INTEGER, " +
            "Filiale TEXT, ImportoContrassegno FLOAT, IndirizzoMittente TEXT, LocalitaMittente TEXT, " +
            "MetriCubi TEXT, MetriLineari TEXT, NominativoRiferimento TEXT, NumeroBordero TEXT, " +
            "NumeroDDT TEXT, NumeroRimorchio TEXT, Palette TEXT, ProvinciaMittente TEXT, Reparto TEXT, " +
            "RiferimentoCorrispondente TEXT, RiferimentoMittente TEXT, RiferimentoTerminalArrivo TEXT, " +
            "SegnacolliAl INTEGER, SegnacolliDal INTEGER, TargaRimorchio TEXT, TelefonoRiferimento TEXT, " +
            "DescrizioneMerce TEXT, TipoSpedizione TEXT, RifOrdine TEXT, Latitudine TEXT, Longitudine TEXT, Aggiornato TEXT," +
            " Letto TEXT, StatoSosta INTEGER, DataSosta TEXT, NumeroConsegne INTEGER)";

    private final String TABLE_CAUSALI = "CREATE TABLE IF NOT EXISTS causali (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,Testo TEXT,Causale TEXT, Checked INTEGER, Definitivo INTEGER)";
    private final String TABLE_CLIENTE = "CREATE TABLE IF NOT EXISTS cliente (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, idCliente INTEGER, Firma INTEGER, Carburante INTEGER, Sinistro INTEGER, Sosta INTEGER, Ribalta INTEGER, Mappa INTEGER, Rimorchio INTEGER, QrCode INTEGER, Navigatore INTEGER, FotoBolla INTEGER, TitoloApp TEXT)";
    private final String TABLE_DISTRIBUTORI = "CREATE TABLE IF NOT EXISTS distributori (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, distributore TEXT)";
    private final String TABLE_STATO_BOTTONI = "CREATE TABLE IF NOT EXISTS statobottoni (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, idSpedizione INTEGER, Sosta INTEGER, DataSosta TEXT, Ribalta INTEGER, Consegna INTEGER, Riserva INTEGER, NonConsegna INTEGER)";
    private final String TABLE_NOTIFICHE = "CREATE TABLE IF NOT EXISTS notifiche (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, titolo TEXT, testo TEXT, data TEXT, letto INTEGER)";
    private final String TABLE_FOTO = "CREATE TABLE IF NOT EXISTS foto (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, key TEXT, uuid TEXT, idAutista INTEGER, contesto TEXT, id INTEGER, idSpedizione INTEGER, idSinistro INTEGER, foto TEXT)";

    public DBHelper(Context context) {
        // Raising 6 makes the framework call onUpgrade on devices whose stored version is lower.
        super(context, "TrackingDB", null, 6);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Statements run in order inside one try, so the first one that throws skips every later
        // table. The error is only logged and the callback returns normally.
        try {

            Log.i("Database", TABLE_CAUSALI);
            db.execSQL(TABLE_LICENZA);
            db.execSQL(TABLE_LOGIN);
            db.execSQL(TABLE_SPEDIZIONI);
            db.execSQL(TABLE_CAUSALI);
            db.execSQL(TABLE_CLIENTE);
            db.execSQL(TABLE_DISTRIBUTORI);
            db.execSQL(TABLE_STATO_BOTTONI);
            db.execSQL(TABLE_ESITI);
            db.execSQL(TABLE_NOTIFICHE);
            db.execSQL(TABLE_FOTO);
        } catch (SQLiteException e) {
            Log.d("Database", e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Dropping first is what applies schema changes to these two tables, because the
            // CREATE IF NOT EXISTS that follows would otherwise keep the old columns; their stored
            // rows are lost. The last three creates only add esiti, notifiche and foto where
            // missing, and tables such as licenza or cliente are left as they are.
            db.execSQL("DROP TABLE IF EXISTS spedizioni");
            db.execSQL("DROP TABLE IF EXISTS login");
            db.execSQL(TABLE_SPEDIZIONI);
            db.execSQL(TABLE_LOGIN);
            db.execSQL(TABLE_ESITI);
            db.execSQL(TABLE_NOTIFICHE);
            db.execSQL(TABLE_FOTO);
        } catch (SQLiteException e) {
            Log.d("Database", e.getMessage());
        }
    }
}
