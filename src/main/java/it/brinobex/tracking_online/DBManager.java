/*
 * Wraps the local SQLite database reached through DBHelper, covering the spedizioni, esiti,
 * causali, notifiche, distributori, statobottoni, login, cliente and licenza tables. Each method
 * obtains a readable or writable database from the shared helper and runs a single query or write.
 * It maps columns by name between the row and a plain object, and most methods close the database
 * before returning. Single-row tables are read by taking the row with the highest _id. Shipment
 * refreshes rely on the Aggiornato column: it is set to S on each add and to N by a bulk reset, so
 * rows not re-added can be purged afterwards. Methods that return a Cursor leave the database open
 * for the caller.
 */
package it.brinobex.tracking_online;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

/**
 * Holds no open database between calls. Every method asks the helper for its own SQLiteDatabase,
 * so a method can be called in isolation without any setup step beyond construction.
 */
public class DBManager {
	/**
	 * The single helper that every method asks for a readable or writable database, and that
	 * close() shuts down at the end.
	 */
	private DBHelper dbHelper;

	/**
	 * The context is handed straight to DBHelper. Nothing is opened until a method asks for a
	 * database.
	 */
	public DBManager(Context ctx) {
		dbHelper = new DBHelper(ctx);
	}

	/**
	 * Reads the customer settings from the newest cliente row. setCliente only inserts, so
	 * ordering by _id desc makes the latest call to setCliente the one that counts.
	 */
	public Cliente getCliente(){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selectQuery = "SELECT * FROM cliente order by _id desc";

		Cursor c = db.rawQuery(selectQuery, null);
		Cliente cl = new Cliente();
		
		// With an empty table, the freshly constructed Cliente is returned without any field being
		// set.
		if (c.getCount() > 0) {
		    c.moveToFirst();
			// The flags are stored as integers and any value above zero reads as true: a stored 1
			// becomes true and a stored 0 becomes false. This matches the Boolean values written
			// by setCliente.
			cl.Carburante=c.getInt(c.getColumnIndex("Carburante"))>0;
			cl.Firma=c.getInt(c.getColumnIndex("Firma"))>0;
			cl.idCliente=c.getInt(c.getColumnIndex("idCliente"));
			cl.Mappa=c.getInt(c.getColumnIndex("Mappa"))>0;
			cl.Ribalta=c.getInt(c.getColumnIndex("Ribalta"))>0;
			cl.Rimorchio=c.getInt(c.getColumnIndex("Rimorchio"))>0;
			cl.Sinistro=c.getInt(c.getColumnIndex("Sinistro"))>0;
			cl.Sosta=c.getInt(c.getColumnIndex("Sosta"))>0;
			cl.FotoBolla=c.getInt(c.getColumnIndex("FotoBolla"))>0;
			cl.Navigatore=c.getInt(c.getColumnIndex("Navigatore"))>0;
			cl.TitoloApp=c.getString(c.getColumnIndex("TitoloApp"));
		}
		c.close();
		db.close();
		return cl;
	} 
	
	/**
	 * True only for a row with this idSpedizione that is still pending (DataConsegna 0). A
	 * shipment already marked by setDataConsegna is not found, so AddSpedizione takes its insert
	 * branch for it.
	 */
	public boolean EsisteSpedizione(long idSpedizione)
	{
	    boolean esiste = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The long id is concatenated into the SQL text as a number, so no quoting or binding is
		// involved.
		String selectQuery = "SELECT * FROM spedizioni where idSpedizione = "+idSpedizione+ " and DataConsegna = 0";
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.getCount() > 0) 		
		{
			esiste = true;
		}
		
		c.close();

		return esiste;
	}

	/**
	 * True as soon as the login table holds any row. setLogin and setLogout use it to choose
	 * between update and insert.
	 */
	public boolean esisteLogin(){
		Boolean esiste = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selectQuery = "SELECT * FROM login order by _id desc";	
		Cursor c = db.rawQuery(selectQuery, null);
		if (c.getCount() > 0) esiste = true;
		c.close();
		return esiste;
	}
	
	/**
	 * Builds an Autista from the newest login row and attaches a Login holding the PIN and the
	 * last login text.
	 */
	public Autista getLogin(){
		Autista autista = new Autista();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selectQuery = "SELECT * FROM login order by _id desc";	
		Cursor c = db.rawQuery(selectQuery, null);
		Login login = new Login();
		
		// Any row at all makes Login true, even one blanked by setLogout. In that case idAutista
		// comes back as 0 and the text fields come back empty.
		if (c.getCount() > 0) {
		    c.moveToFirst();
		    login.lastLogin=c.getString(c.getColumnIndex("lastLogin"));
		    login.pinAutista= c.getString(c.getColumnIndex("pinAutista"));
			
		    autista.Nominativo=  c.getString(c.getColumnIndex("Nominativo"));
		    autista.idAutista=  c.getInt(c.getColumnIndex("idAutista"));
		    autista.TempoGPS=  c.getInt(c.getColumnIndex("TempoGPS"));
		    autista.Targa=c.getString(c.getColumnIndex("Targa"));
		    autista.Codice=c.getString(c.getColumnIndex("Codice"));
		    
            autista.Login=true;
		    autista.login=login;
		} else
		{
			// With no stored row, the result is filled with blanks, idAutista 0, TempoGPS 120 and
			// Login false. Callers therefore never receive null strings or a null login from this
			// branch.
			login.lastLogin="";
			login.pinAutista="";
			autista.Nominativo="";
			autista.idAutista=0;
			autista.TempoGPS=120;
			autista.Targa="";
			autista.Codice="";
			autista.Login=false;
			autista.login=login;
		}
		c.close();
		
		return autista;
	} 
	
	/**
	 * Always inserts a new row and never updates, so the table grows by one row per call.
	 * getCliente reads the highest _id, so the most recent call wins until delCliente empties the
	 * table.
	 */
	public void setCliente(Cliente cl){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		
		cv.put("idCliente", cl.idCliente);
		cv.put("Carburante", cl.Carburante);
		cv.put("Sinistro", cl.Sinistro);
		cv.put("Sosta", cl.Sosta);
		cv.put("Mappa", cl.Mappa);
		cv.put("Firma", cl.Firma);
		cv.put("Rimorchio", cl.Rimorchio);
		cv.put("Ribalta", cl.Ribalta);
		cv.put("FotoBolla", cl.FotoBolla);
		cv.put("Navigatore", cl.Navigatore);
		cv.put("TitoloApp", cl.TitoloApp);

		db.insert("cliente", null, cv);
		db.close(); 
	}
	
	/**
	 * Saves the PIN, last login and driver details into the single login row. autista.login must
	 * be set, because its fields are read first.
	 */
	public void setLogin(Autista autista){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		
		// Inserisco i dati del login
		    cv.put("pinAutista", autista.login.pinAutista);
		    cv.put("lastLogin", autista.login.lastLogin);
		// Inserisco i dati dell'autista
		    cv.put("idAutista", autista.idAutista);
		    cv.put("Codice", autista.Codice);
		    cv.put("Targa", autista.Targa);
		    cv.put("Nominativo", autista.Nominativo);
		    cv.put("TempoGPS", autista.TempoGPS);
		    
		
		// The update has a null where clause, so it rewrites every row of login. Combined with
		// inserting only when the table is empty, this keeps login at one record.
		if (esisteLogin()){
			db.update("login", cv,null,null);
			} else {
				db.insert("login", null, cv);		
			}
		db.close(); 
	}
	
	/**
	 * Blanks lastLogin, idAutista, Codice, Targa and Nominativo but does not touch pinAutista or
	 * TempoGPS, so those survive a logout. If no row exists yet, a row holding only these emptied
	 * columns is inserted.
	 */
	public void setLogout(){
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			
			// Inserisco i dati del login
			    cv.put("lastLogin", "");
			// Inserisco i dati dell'autista
			    cv.put("idAutista", 0);
			    cv.put("Codice", "");
			    cv.put("Targa", "");
			    cv.put("Nominativo", "");
			    
			if (esisteLogin()){    
			    db.update("login", cv,null,null);
				} else {
					db.insert("login", null, cv);
				}
			db.close(); 
		}

	/**
	 * Appends one outcome row to esiti under a fresh _id. getEsito later reads it back, and
	 * delEsito removes it by that _id.
	 */
	public void setEsito(Esito esito) {		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		
		cv.put("esito", esito.codice);
		cv.put("data", esito.data);	
		cv.put("idDispositivo", esito.idDispositivo)	;
		cv.put("idSpedizione", esito.idSpedizione)	;
		cv.put("key", esito.key)	;
		cv.put("latitudine", esito.latitudine);
		cv.put("longitudine", esito.longitudine);
		cv.put("motivazione", esito.motivazione);       
		cv.put("progressivo", esito.progressivo);
		cv.put("data", esito.data);
		cv.put("nominativo", esito.nominativo);
		cv.put("firma", esito.firma);

		db.insert("esiti", null, cv);

		db.close();     
	}
	
	/**
	 * Takes the first row SQLite returns, since there is no ORDER BY. Calling delEsito with the
	 * returned id and then getEsito again walks the table one row at a time. On an empty table the
	 * new Esito comes back untouched.
	 */
	public Esito getEsito(){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selectQuery = "SELECT * FROM esiti";

		Cursor c = db.rawQuery(selectQuery, null);
		Esito esito = new Esito();
		
		if (c.getCount() > 0) {
		    c.moveToFirst();
			esito.codice=c.getString(c.getColumnIndex("esito"));
			esito.data=c.getString(c.getColumnIndex("data"));
			// The local _id is copied into esito.id because it is the key delEsito needs to remove
			// exactly this row.
			esito.id=c.getLong(c.getColumnIndex("_id"));
			esito.idDispositivo=c.getString(c.getColumnIndex("idDispositivo"));
			esito.idSpedizione=c.getInt(c.getColumnIndex("idSpedizione"));
			esito.key=c.getString(c.getColumnIndex("key"));
			esito.latitudine=c.getString(c.getColumnIndex("latitudine"));
			esito.longitudine=c.getString(c.getColumnIndex("longitudine"));
			esito.motivazione=c.getString(c.getColumnIndex("motivazione"));
			esito.progressivo=c.getString(c.getColumnIndex("progressivo"));
			esito.nominativo=c.getString(c.getColumnIndex("nominativo"));
			esito.firma=c.getString(c.getColumnIndex("firma"));
		}
		c.close();
		db.close();
		return esito;
	} 
	
	/**
	 * True only when a row with this _id was removed. An id that matches nothing gives false, and
	 * so does a SQLiteException, which is caught.
	 */
	public boolean delEsito(long id){	
		boolean result = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		   try {
			      if (db.delete("esiti", "_id=?", new String[]{Long.toString(id)})>0) {
			          result = true;
			      }                   
			   }
			   catch (SQLiteException e)
			   {
			      result = false;
			   }
			return result;
	}

	/**
	 * Empties cliente. It returns false both when the table was already empty and when a
	 * SQLiteException is caught, so false does not by itself mean failure.
	 */
	public boolean delCliente(){
		boolean result = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		   try {
			      if (db.delete("cliente", null, null)>0) {
			           result = true;
			      }                   
			   }
			   catch (SQLiteException e)
			   {
			      
			   }
			return result;

	}
	
	/**
	 * Empties distributori, after which getDistributori returns an empty list. It returns false
	 * for an already empty table as well as on a caught SQLiteException.
	 */
	public boolean delDistributori(){
		boolean result = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		   try {
			      if (db.delete("distributori", null, null)>0) {
			           result = true;
			      }                   
			   }
			   catch (SQLiteException e)
			   {
			      
			   }
			return result;

	}

	/**
	 * Reads the newest licenza row. With no row, the new Licenza is returned without any field set
	 * from the database.
	 */
	public Licenza getLicenza(){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selectQuery = "SELECT * FROM licenza order by _id desc";
		Cursor c = db.rawQuery(selectQuery, null);
		Licenza lc = new Licenza();
		
		if (c.getCount() > 0) {
			c.moveToFirst();
			
			lc.key = c.getString(c.getColumnIndex("key"));				
			lc.targa = c.getString(c.getColumnIndex("targa"));
			lc.codiceAutista = c.getString(c.getColumnIndex("codiceAutista"));
			lc.idDispositivo = c.getString(c.getColumnIndex("idDispositivo"));
		}
		c.close();
		db.close();
		return lc;
	} 
	
	/**
	 * Looks up a reason by its local _id, such as the row id taken from the getCausali cursor.
	 * Codice is read from the column named Causale, which is where AddCausale writes it.
	 */
	public Causale getCausale(long id){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selectQuery = "SELECT * FROM causali where _id = "+id;

		Log.e("LOGDB",selectQuery);
		Cursor c = db.rawQuery(selectQuery, null);
		Causale causale = new Causale();
		
		if (c.getCount() > 0) {
			c.moveToFirst();
			
			causale.Codice= c.getString(c.getColumnIndex("Causale"));
			causale.Testo=  c.getString (c.getColumnIndex("Testo"));
			// Definitivo is kept as an int rather than converted to a boolean, so callers compare
			// the number themselves.
			causale.Definitivo=  c.getInt (c.getColumnIndex("Definitivo"));
			
		} 
		c.close();
		db.close();
		return causale;
	} 
	
	/**
	 * This overload matches on the local _id, while the int overload below matches on
	 * idSpedizione. A call with an int argument, such as getSpedizione(42), resolves to the int
	 * version, and getSpedizione(42L) resolves to this one.
	 */
	public Spedizione getSpedizione(long id){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selectQuery = "SELECT * FROM spedizioni where _id = "+id;

		Log.e("LOGDB",selectQuery);
		Cursor c = db.rawQuery(selectQuery, null);
		Spedizione sp = new Spedizione();
		
		// Vedo se il cursore contine qualcosa
		if (c.getCount() > 0) {
			// L'occorrenza viene posizionato a ore prima riga
			c.moveToFirst();
			
            // sp.id comes from the argument rather than the row, since the row was selected by
            // that same _id.
            sp.id = id;
	        sp.Anno=c.getInt(c.getColumnIndex("Anno"));
	        sp.CapDestinatario=c.getString(c.getColumnIndex("CapDestinatario"));
	        sp.CapMittente=c.getString(c.getColumnIndex("CapMittente"));
	        sp.CodiceCliente= c.getString(c.getColumnIndex("CodiceCliente"));
	        sp.CodiceDestinatario = c.getString(c.getColumnIndex("CodiceDestinatario"));
	        sp.CodiceMittente= c.getString(c.getColumnIndex("CodiceMittente")); 
	        sp.Colli = c.getString(c.getColumnIndex("Colli"));
	        sp.Corriere= c.getString(c.getColumnIndex("Corriere"));
	        sp.DataAppuntamento=c.getInt(c.getColumnIndex("DataAppuntamento"));
	        sp.DataBordero=c.getInt(c.getColumnIndex("DataBordero"));
	        sp.DataConsegna=c.getInt(c.getColumnIndex("DataConsegna"));
	        sp.DataTassativa=c.getInt(c.getColumnIndex("DataTassativa"));
	        sp.DescrizioneMerce=c.getString(c.getColumnIndex("DescrizioneMerce"));
	        sp.Destinatario=c.getString(c.getColumnIndex("Destinatario"));
	        sp.Filiale = c.getString(c.getColumnIndex("Filiale"));
	        sp.idSpedizione= c.getInt(c.getColumnIndex("idSpedizione"));
	        sp.ImportoContrassegno=c.getDouble(c.getColumnIndex("ImportoContrassegno"));
	        sp.IndirizzoDestinatario=c.getString(c.getColumnIndex("IndirizzoDestinatario"));
	        sp.IndirizzoMittente=c.getString(c.getColumnIndex("IndirizzoMittente"));
	        sp.Latitudine=c.getString(c.getColumnIndex("Latitudine"));
	        sp.Longitudine=c.getString(c.getColumnIndex("Longitudine"));
	        sp.LocalitaDestinatario=c.getString(c.getColumnIndex("LocalitaDestinatario"));
	        sp.LocalitaMittente=c.getString(c.getColumnIndex("LocalitaMittente"));
	        sp.MetriCubi=c.getString(c.getColumnIndex("MetriCubi"));
	        sp.MetriLineari=c.getString(c.getColumnIndex("MetriLineari"));
	        sp.Mittente=c.getString(c.getColumnIndex("Mittente"));
	        sp.NominativoRiferimento=c.getString(c.getColumnIndex("NominativoRiferimento"));
	        sp.Note=c.getString(c.getColumnIndex("Note"));
	        sp.NumeroBordero=c.getString(c.getColumnIndex("NumeroBordero"));
	        sp.NumeroDDT=c.getString(c.getColumnIndex("NumeroDDT"));
	        sp.NumeroRimorchio=c.getString(c.getColumnIndex("NumeroRimorchio"));
	        sp.Palette=c.getString(c.getColumnIndex("Palette"));
	        sp.Peso=c.getString(c.getColumnIndex("Peso"));
	        sp.Progressivo=c.getString(c.getColumnIndex("Progressivo"));
	        sp.ProvinciaDestinatario=c.getString(c.getColumnIndex("ProvinciaDestinatario"));
	        sp.ProvinciaMittente=c.getString(c.getColumnIndex("ProvinciaMittente"));
	        sp.Reparto=c.getString(c.getColumnIndex("Reparto"));
	        sp.Riferimento=c.getString(c.getColumnIndex("Riferimento"));
	        sp.RiferimentoCorrispondente=c.getString(c.getColumnIndex("RiferimentoCorrispondente"));
	        sp.RiferimentoMittente= c.getString(c.getColumnIndex("RiferimentoMittente"));
	        sp.RiferimentoTerminalArrivo=c.getString(c.getColumnIndex("RiferimentoTerminalArrivo"));
	        sp.RifOrdine=c.getString(c.getColumnIndex("RifOrdine"));
	        sp.SegnacolliAl=c.getInt(c.getColumnIndex("SegnacolliAl"));
	        sp.SegnacolliDal=c.getInt(c.getColumnIndex("SegnacolliDal"));
	        sp.TargaRimorchio=c.getString(c.getColumnIndex("TargaRimorchio"));
	        sp.TelefonoRiferimento=c.getString(c.getColumnIndex("TelefonoRiferimento"));
	        sp.TipoSpedizione=c.getString(c.getColumnIndex("TipoSpedizione"));
	        sp.TipoViaggio=c.getString(c.getColumnIndex("TipoViaggio"));
	        sp.StatoSosta=c.getInt(c.getColumnIndex("StatoSosta"))>0;
	        sp.DataSosta=c.getString(c.getColumnIndex("DataSosta"));
	        
	        sp.idSpedizione= c.getInt(c.getColumnIndex("idSpedizione"));
	    	sp.Filiale=c.getString(c.getColumnIndex("Filiale"));
	    	
	    	sp.NumeroConsegne=c.getInt(c.getColumnIndex("NumeroConsegne"));
		}  
		//chiudo il cursore perchè non mi serve più
                c.close();
		//chiudo il database
		db.close();
		// restituisco l'oggetto sp con tutti i dati constenuti
		return sp;
	} 
	
	
	/**
	 * Finds a shipment by its idSpedizione rather than by the local key. If several rows share the
	 * value, only the first one returned is mapped.
	 */
	public Spedizione getSpedizione(int id){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selectQuery = "SELECT * FROM spedizioni where idSpedizione = "+id;

		Log.e("LOGDB",selectQuery);
		Cursor c = db.rawQuery(selectQuery, null);
		Spedizione sp = new Spedizione();
		
		// Vedo se il cursore contine qualcosa
		if (c.getCount() > 0) {
			// L'occorrenza viene posizionato a ore prima riga
			c.moveToFirst();
			
            // Here _id is read from the row, so the caller receives the local key that
            // setDataConsegna and setSpedizioneLetta expect.
            sp.id = c.getLong(c.getColumnIndex("_id"));
	        sp.Anno=c.getInt(c.getColumnIndex("Anno"));
	        sp.CapDestinatario=c.getString(c.getColumnIndex("CapDestinatario"));
	        sp.CapMittente=c.getString(c.getColumnIndex("CapMittente"));
	        sp.CodiceCliente= c.getString(c.getColumnIndex("CodiceCliente"));
	        sp.CodiceDestinatario = c.getString(c.getColumnIndex("CodiceDestinatario"));
	        sp.CodiceMittente= c.getString(c.getColumnIndex("CodiceMittente")); 
	        sp.Colli = c.getString(c.getColumnIndex("Colli"));
	        sp.Corriere= c.getString(c.getColumnIndex("Corriere"));
	        sp.DataAppuntamento=c.getInt(c.getColumnIndex("DataAppuntamento"));
	        sp.DataBordero=c.getInt(c.getColumnIndex("DataBordero"));
	        sp.DataConsegna=c.getInt(c.getColumnIndex("DataConsegna"));
	        sp.DataTassativa=c.getInt(c.getColumnIndex("DataTassativa"));
	        sp.DescrizioneMerce=c.getString(c.getColumnIndex("DescrizioneMerce"));
	        sp.Destinatario=c.getString(c.getColumnIndex("Destinatario"));
	        sp.Filiale = c.getString(c.getColumnIndex("Filiale"));
	        sp.idSpedizione= c.getInt(c.getColumnIndex("idSpedizione"));
	        sp.ImportoContrassegno=c.getDouble(c.getColumnIndex("ImportoContrassegno"));
	        sp.IndirizzoDestinatario=c.getString(c.getColumnIndex("IndirizzoDestinatario"));
	        sp.IndirizzoMittente=c.getString(c.getColumnIndex("IndirizzoMittente"));
	        sp.Latitudine=c.getString(c.getColumnIndex("Latitudine"));
	        sp.Longitudine=c.getString(c.getColumnIndex("Longitudine"));
	        sp.LocalitaDestinatario=c.getString(c.getColumnIndex("LocalitaDestinatario"));
	        sp.LocalitaMittente=c.getString(c.getColumnIndex("LocalitaMittente"));
	        sp.MetriCubi=c.getString(c.getColumnIndex("MetriCubi"));
	        sp.MetriLineari=c.getString(c.getColumnIndex("MetriLineari"));
	        sp.Mittente=c.getString(c.getColumnIndex("Mittente"));
	        sp.NominativoRiferimento=c.getString(c.getColumnIndex("NominativoRiferimento"));
	        sp.Note=c.getString(c.getColumnIndex("Note"));
	        sp.NumeroBordero=c.getString(c.getColumnIndex("NumeroBordero"));
	        sp.NumeroDDT=c.getString(c.getColumnIndex("NumeroDDT"));
	        sp.NumeroRimorchio=c.getString(c.getColumnIndex("NumeroRimorchio"));
	        sp.Palette=c.getString(c.getColumnIndex("Palette"));
	        sp.Peso=c.getString(c.getColumnIndex("Peso"));
	        sp.Progressivo=c.getString(c.getColumnIndex("Progressivo"));
	        sp.ProvinciaDestinatario=c.getString(c.getColumnIndex("ProvinciaDestinatario"));
	        sp.ProvinciaMittente=c.getString(c.getColumnIndex("ProvinciaMittente"));
	        sp.Reparto=c.getString(c.getColumnIndex("Reparto"));
	        sp.Riferimento=c.getString(c.getColumnIndex("Riferimento"));
	        sp.RiferimentoCorrispondente=c.getString(c.getColumnIndex("RiferimentoCorrispondente"));
	        sp.RiferimentoMittente= c.getString(c.getColumnIndex("RiferimentoMittente"));
	        sp.RiferimentoTerminalArrivo=c.getString(c.getColumnIndex("RiferimentoTerminalArrivo"));
	        sp.RifOrdine=c.getString(c.getColumnIndex("RifOrdine"));
	        sp.SegnacolliAl=c.getInt(c.getColumnIndex("SegnacolliAl"));
	        sp.SegnacolliDal=c.getInt(c.getColumnIndex("SegnacolliDal"));
	        sp.TargaRimorchio=c.getString(c.getColumnIndex("TargaRimorchio"));
	        sp.TelefonoRiferimento=c.getString(c.getColumnIndex("TelefonoRiferimento"));
	        sp.TipoSpedizione=c.getString(c.getColumnIndex("TipoSpedizione"));
	        sp.TipoViaggio=c.getString(c.getColumnIndex("TipoViaggio"));
	        sp.StatoSosta=c.getInt(c.getColumnIndex("StatoSosta"))>0;
	        sp.DataSosta=c.getString(c.getColumnIndex("DataSosta"));
	    	sp.NumeroConsegne=c.getInt(c.getColumnIndex("NumeroConsegne"));
		}  
        //chiudo il cursore perchè non mi serve più 
        c.close();
        //chiudo il database
		db.close();
		// restituisco l'oggetto sp con tutti i dati constenuti
		return sp;
	} 
	
	/**
	 * Progressivo is bound as a ? argument, so its characters are passed as data rather than SQL.
	 * prog must not be null, since toString is called on it. Only the first matching row is
	 * mapped.
	 */
	public Spedizione getSpedizioneProgressivo(String prog){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selectQuery = "SELECT * FROM spedizioni where Progressivo = ?";

		Log.e("LOGDB",selectQuery);
		Cursor c = db.rawQuery(selectQuery, new String[]{prog.toString()});
		Spedizione sp = new Spedizione();
		
		// Vedo se il cursore contine qualcosa
		if (c.getCount() > 0) {
			// L'occorrenza viene posizionato a ore prima riga
			c.moveToFirst();
			
            sp.id = c.getLong(c.getColumnIndex("_id"));
	        sp.Anno=c.getInt(c.getColumnIndex("Anno"));
	        sp.CapDestinatario=c.getString(c.getColumnIndex("CapDestinatario"));
	        sp.CapMittente=c.getString(c.getColumnIndex("CapMittente"));
	        sp.CodiceCliente= c.getString(c.getColumnIndex("CodiceCliente"));
	        sp.CodiceDestinatario = c.getString(c.getColumnIndex("CodiceDestinatario"));
	        sp.CodiceMittente= c.getString(c.getColumnIndex("CodiceMittente")); 
	        sp.Colli = c.getString(c.getColumnIndex("Colli"));
	        sp.Corriere= c.getString(c.getColumnIndex("Corriere"));
	        sp.DataAppuntamento=c.getInt(c.getColumnIndex("DataAppuntamento"));
	        sp.DataBordero=c.getInt(c.getColumnIndex("DataBordero"));
	        sp.DataConsegna=c.getInt(c.getColumnIndex("DataConsegna"));
	        sp.DataTassativa=c.getInt(c.getColumnIndex("DataTassativa"));
	        sp.DescrizioneMerce=c.getString(c.getColumnIndex("DescrizioneMerce"));
	        sp.Destinatario=c.getString(c.getColumnIndex("Destinatario"));
	        sp.Filiale = c.getString(c.getColumnIndex("Filiale"));
	        sp.idSpedizione= c.getInt(c.getColumnIndex("idSpedizione"));
	        sp.ImportoContrassegno=c.getDouble(c.getColumnIndex("ImportoContrassegno"));
	        sp.IndirizzoDestinatario=c.getString(c.getColumnIndex("IndirizzoDestinatario"));
	        sp.IndirizzoMittente=c.getString(c.getColumnIndex("IndirizzoMittente"));
	        sp.Latitudine=c.getString(c.getColumnIndex("Latitudine"));
	        sp.Longitudine=c.getString(c.getColumnIndex("Longitudine"));
	        sp.LocalitaDestinatario=c.getString(c.getColumnIndex("LocalitaDestinatario"));
	        sp.LocalitaMittente=c.getString(c.getColumnIndex("LocalitaMittente"));
	        sp.MetriCubi=c.getString(c.getColumnIndex("MetriCubi"));
	        sp.MetriLineari=c.getString(c.getColumnIndex("MetriLineari"));
	        sp.Mittente=c.getString(c.getColumnIndex("Mittente"));
	        sp.NominativoRiferimento=c.getString(c.getColumnIndex("NominativoRiferimento"));
	        sp.Note=c.getString(c.getColumnIndex("Note"));
	        sp.NumeroBordero=c.getString(c.getColumnIndex("NumeroBordero"));
	        sp.NumeroDDT=c.getString(c.getColumnIndex("NumeroDDT"));
	        sp.NumeroRimorchio=c.getString(c.getColumnIndex("NumeroRimorchio"));
	        sp.Palette=c.getString(c.getColumnIndex("Palette"));
	        sp.Peso=c.getString(c.getColumnIndex("Peso"));
	        sp.Progressivo=c.getString(c.getColumnIndex("Progressivo"));
	        sp.ProvinciaDestinatario=c.getString(c.getColumnIndex("ProvinciaDestinatario"));
	        sp.ProvinciaMittente=c.getString(c.getColumnIndex("ProvinciaMittente"));
	        sp.Reparto=c.getString(c.getColumnIndex("Reparto"));
	        sp.Riferimento=c.getString(c.getColumnIndex("Riferimento"));
	        sp.RiferimentoCorrispondente=c.getString(c.getColumnIndex("RiferimentoCorrispondente"));
	        sp.RiferimentoMittente= c.getString(c.getColumnIndex("RiferimentoMittente"));
	        sp.RiferimentoTerminalArrivo=c.getString(c.getColumnIndex("RiferimentoTerminalArrivo"));
	        sp.RifOrdine=c.getString(c.getColumnIndex("RifOrdine"));
	        sp.SegnacolliAl=c.getInt(c.getColumnIndex("SegnacolliAl"));
	        sp.SegnacolliDal=c.getInt(c.getColumnIndex("SegnacolliDal"));
	        sp.TargaRimorchio=c.getString(c.getColumnIndex("TargaRimorchio"));
	        sp.TelefonoRiferimento=c.getString(c.getColumnIndex("TelefonoRiferimento"));
	        sp.TipoSpedizione=c.getString(c.getColumnIndex("TipoSpedizione"));
	        sp.TipoViaggio=c.getString(c.getColumnIndex("TipoViaggio"));
	        sp.StatoSosta=c.getInt(c.getColumnIndex("StatoSosta"))>0;
	        sp.DataSosta=c.getString(c.getColumnIndex("DataSosta"));
	    	sp.NumeroConsegne=c.getInt(c.getColumnIndex("NumeroConsegne"));
		}  
        //chiudo il cursore perchè non mi serve più 
        c.close();
        //chiudo il database
		db.close();
		// restituisco l'oggetto sp con tutti i dati constenuti
		return sp;
	}
	
	/**
	 * Writes the driver code into every licenza row, since there is no where clause. newLicenza
	 * inserts with codiceAutista empty, and this call fills it in later.
	 */
	public void setCodiceAutista(String codice){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("codiceAutista", codice);
		db.update("licenza", cv,null,null);
		db.close(); 
	}

	/**
	 * Inserts a licence row with codiceAutista left empty. getLicenza reads the newest row, so
	 * earlier rows stay in the table unless deletelicenza runs first.
	 */
	public void newLicenza(Licenza licenza) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("key", Licenza.key);
		cv.put("targa", Licenza.targa);
		cv.put("codiceAutista", "");
		cv.put("idDispositivo", Licenza.idDispositivo);
		db.insert("licenza", null, cv);
		db.close(); 
	}
	
	/**
	 * Sets DataConsegna to 1 for one local _id. From then on, getSpedizioni,
	 * getNumSpedizioniDaLeggere and EsisteSpedizione all skip the row, because each filters on
	 * DataConsegna = 0.
	 */
	public void setDataConsegna(Long id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("DataConsegna", 1);

		db.update("spedizioni", cv, "_id = ? ", new String[]{Long.toString(id)});
		db.close();   
	}

	/**
	 * Two statements keep at most one causale checked: every other row is cleared first, then the
	 * chosen one is set. With id 7 over rows 5, 6 and 7, Checked ends as 0, 0, 1. An id that
	 * matches no row leaves all rows at 0.
	 */
	public void setRadioStato(Long id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Setto a checked il record con quell'id
		db.execSQL("update causali set Checked = 0 where _id <> "+id);
		db.execSQL("update causali set Checked = 1 where _id = "+id);
		Log.i("Database", ""+id);
		db.close();       
	}
	
	/**
	 * Inserts or updates one shipment keyed on idSpedizione and marks it as refreshed.
	 */
	public void AddSpedizione(Spedizione spedizione) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		
        cv.put("Anno", spedizione.Anno);
        cv.put("CapDestinatario",spedizione.CapDestinatario);
        cv.put("CapMittente",spedizione.CapMittente);
        cv.put("CodiceCliente",spedizione.CodiceCliente);
        cv.put("CodiceDestinatario",spedizione.CodiceDestinatario);
        cv.put("Colli",spedizione.Colli);
        cv.put("CodiceMittente",spedizione.CodiceMittente); 
        cv.put("Corriere",spedizione.Corriere);
        cv.put("DataAppuntamento",spedizione.DataAppuntamento);
        cv.put("DataBordero",spedizione.DataBordero);
        cv.put("DataTassativa",spedizione.DataTassativa);
        cv.put("DescrizioneMerce",spedizione.DescrizioneMerce);
        cv.put("Destinatario",spedizione.Destinatario);
        cv.put("Filiale",spedizione.Filiale);
        cv.put("idSpedizione",spedizione.idSpedizione);
        cv.put("ImportoContrassegno",spedizione.ImportoContrassegno);
        cv.put("IndirizzoDestinatario",spedizione.IndirizzoDestinatario);
        cv.put("IndirizzoMittente",spedizione.IndirizzoMittente);
        cv.put("Latitudine",spedizione.Latitudine);
        cv.put("Longitudine",spedizione.Longitudine);
        cv.put("LocalitaDestinatario",spedizione.LocalitaDestinatario);
        cv.put("LocalitaMittente",spedizione.LocalitaMittente);
        cv.put("MetriCubi",spedizione.MetriCubi);
        cv.put("MetriLineari",spedizione.MetriLineari);
        cv.put("Mittente",spedizione.Mittente);
        cv.put("NominativoRiferimento",spedizione.NominativoRiferimento);
        cv.put("Note",spedizione.Note);
        cv.put("NumeroBordero",spedizione.NumeroBordero);
        cv.put("NumeroDDT",spedizione.NumeroDDT);
        cv.put("NumeroRimorchio",spedizione.NumeroRimorchio);
        cv.put("Palette",spedizione.Palette);
        cv.put("Peso",spedizione.Peso);
        cv.put("Progressivo",spedizione.Progressivo);
        cv.put("ProvinciaDestinatario",spedizione.ProvinciaDestinatario);
        cv.put("ProvinciaMittente",spedizione.ProvinciaMittente);
        cv.put("Reparto",spedizione.Reparto);
        cv.put("Riferimento",spedizione.Riferimento);
        cv.put("RiferimentoCorrispondente",spedizione.RiferimentoCorrispondente);
        cv.put("RiferimentoMittente",spedizione.RiferimentoMittente);
        cv.put("RiferimentoTerminalArrivo",spedizione.RiferimentoTerminalArrivo);
        cv.put("RifOrdine",spedizione.RifOrdine);
        cv.put("SegnacolliAl",spedizione.SegnacolliAl);
        cv.put("SegnacolliDal",spedizione.SegnacolliDal);
        cv.put("TargaRimorchio",spedizione.TargaRimorchio);
        cv.put("TelefonoRiferimento",spedizione.TelefonoRiferimento);
        cv.put("TipoSpedizione",spedizione.TipoSpedizione);
        cv.put("TipoViaggio",spedizione.TipoViaggio);
        // S marks the row as seen in the current refresh. deleteSpedizioniNonAggiornato removes
        // only rows that still read N.
        cv.put("Aggiornato","S");
        cv.put("StatoSosta",spedizione.StatoSosta);
        cv.put("DataSosta",spedizione.DataSosta);
      	cv.put("NumeroConsegne",spedizione.NumeroConsegne);
            
	    // The update branch omits DataConsegna and Letto, so refreshing a pending shipment keeps
	    // its read flag. Only an insert takes DataConsegna from the input and starts Letto at N.
	    // Because EsisteSpedizione ignores delivered rows, a delivered shipment that arrives again
	    // is inserted as a second row.
	    if (EsisteSpedizione(spedizione.idSpedizione)){
            db.update("spedizioni", cv, "idSpedizione = ? ", new String[] {Long.toString(spedizione.idSpedizione)});
	        }else
	        {
	      	cv.put("DataConsegna",spedizione.DataConsegna);
	      	cv.put("Letto", "N");
	        db.insert("spedizioni", null, cv);
	        }
		}

	
	/**
	 * Appends a reason row, storing Codice under the column named Causale. Duplicate codes are not
	 * checked, so deleteCausali is what clears the list before a reload.
	 */
	public void AddCausale(Causale causale) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		
        cv.put("Testo", causale.Testo);
        cv.put("Causale",causale.Codice);
        cv.put("Definitivo",causale.Definitivo);
  		
	        db.insert("causali", null, cv);

		//chiudo il database
		db.close(); 
	}
	
	public void AddNotifica(Notifica notifica) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		
		cv.put("titolo", notifica.Titolo);
		cv.put("testo",notifica.Testo);
    	cv.put("data",notifica.Data);
    	cv.put("letto",notifica.Letto);   
  		
	        // After the insert, every row whose _id is outside the 30 highest is deleted. With 31
	        // rows, the one with the smallest _id goes. Fewer than 31 rows are left as they are.
	        db.insert("notifiche", null, cv);
	       
	       //mantengo solo le ultime 30 notifiche
	        
	        db.delete("notifiche", "_id not in (select _id from notifiche order by _id desc limit 30)", null);
	        
		//chiudo il database
		db.close(); 
	}
	
	/**
	 * Appends one name to distributori without checking for duplicates. getDistributori returns
	 * the names in the order SQLite yields them.
	 */
	public void AddDistributore(String distributore) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		
        cv.put("distributore", distributore);
          		
        db.insert("distributori", null, cv);

        //chiudo il database
		db.close(); 
        
	}

	/**
	 * Removes a row from the students table by _id. It returns true only when a row was actually
	 * removed, and a caught SQLiteException gives false.
	 */
	public boolean delete(long id){
	  // cancalla dal database dove ID = l'id passato in parametricd 
		boolean result = false;

		   SQLiteDatabase db = dbHelper.getWritableDatabase();
		   try {
			      if (db.delete("students", "_id=?", new String[]{Long.toString(id)})>0) {
			          result = true;
			      }                   
			   }
			   catch (SQLiteException e)
			   {
			      result = false;
			   }
			return result;
		} 

	/**
	 * Empties licenza. It returns false when there was nothing to delete as well as on a caught
	 * SQLiteException.
	 */
	public boolean deletelicenza(){
			boolean result = false;

			   SQLiteDatabase db = dbHelper.getWritableDatabase();
			   try {
				      if (db.delete("licenza", null, null)>0) {
				          result = true;
				      }                   
				   }
				   catch (SQLiteException e)
				   {
				      
				   }
				return result;
			}
	
	/**
	 * Resets Aggiornato to N on every shipment. Calling this before a batch of AddSpedizione
	 * calls, and deleteSpedizioniNonAggiornato after it, leaves only the shipments re-added in
	 * that batch. It returns false if any exception is raised by the update.
	 */
	public boolean setSpedizioniNonAggiornato(){
			
			   SQLiteDatabase db = dbHelper.getWritableDatabase();
			   try {
				   ContentValues cv = new ContentValues();
				   cv.put("Aggiornato", "N");
				   db.update("spedizioni", cv ,null, null); 
				    }
				   catch (Exception e)
				   {
					   db.close();
				      return false;
				   }
				db.close();
				return true;
			}

	/**
	 * Sets Letto to S for one local _id, the counterpart of the N that AddSpedizione writes on
	 * insert. It returns false only if an exception is raised.
	 */
	public boolean setSpedizioneLetta(long id){

		SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				ContentValues cv = new ContentValues();
				cv.put("Letto", "S");
				db.update("spedizioni", cv ,"_id=?", new String[]{Long.toString(id)});
		    }
			catch (Exception e)
			{
				db.close();
				return false;
			}
			db.close();
			return true;
	}

	/**
	 * True when a statobottoni row exists for this idSpedizione. setSpedizioneBottoni uses it to
	 * choose insert or update.
	 */
	public boolean esisteStatoBottoni(int idSpedizione){
		 
		boolean esiste = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selectQuery = "SELECT * FROM statobottoni where idSpedizione = '"+idSpedizione+"'";
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.getCount() > 0) 		
		{
			esiste = true;
		}
		c.close();
		return esiste;
	}
	
	/**
	 * Inserts or updates the button flags for one idSpedizione. It stamps DataSosta with the text
	 * of the current Date on every save, so the stored time is that of the last save rather than
	 * the first.
	 */
	public boolean setSpedizioneBottoni(StatoBottoni stato){
		
		   SQLiteDatabase db = dbHelper.getWritableDatabase();
		   try {
			   ContentValues cv = new ContentValues();
			   cv.put("idSpedizione", stato.idSpedizione);
			   cv.put("Sosta", stato.sosta);
			   cv.put("Ribalta", stato.ribalta);
			   cv.put("Consegna", stato.consegna);
			   cv.put("Riserva", stato.riserva);
			   cv.put("NonConsegna", stato.nonconsegna);
			   cv.put("DataSosta", new Date().toString());
			   
			   if (!esisteStatoBottoni(stato.idSpedizione)){
				   db.insert("statobottoni", null, cv);
			   }
			   else {
				   db.update("statobottoni", cv ,"idSpedizione=?", new String[]{Long.toString(stato.idSpedizione)}); 
			   }
			    }
			   catch (Exception e){
			      return false;
			   }
			db.close();
			return true;
		}


		/**
		 * Returns the saved button flags for a shipment. With no row, the flags keep the defaults
		 * of a new StatoBottoni.
		 */
		public StatoBottoni getSpedizioneBottoni(int idSpedizione){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selectQuery = "SELECT * FROM statobottoni where idSpedizione = '"+idSpedizione+"'";

		Log.e("LOGDB",selectQuery);
		Cursor c = db.rawQuery(selectQuery, null);
		StatoBottoni stato = new StatoBottoni();
		// idSpedizione is set before the lookup so the result is tagged with the shipment even
		// when nothing is stored. Passing it straight back to setSpedizioneBottoni then creates
		// the row.
		stato.idSpedizione=idSpedizione;
		
		// Vedo se il cursore contine qualcosa
		if (c.getCount() > 0) {
			// L'occorrenza viene posizionato a ore prima riga
			c.moveToFirst();
			
            stato.consegna =c.getInt(c.getColumnIndex("Consegna"))>0;
            stato.nonconsegna =c.getInt(c.getColumnIndex("NonConsegna"))>0;
            stato.ribalta =c.getInt(c.getColumnIndex("Ribalta"))>0;
            stato.riserva =c.getInt(c.getColumnIndex("Riserva"))>0;
            stato.sosta =c.getInt(c.getColumnIndex("Sosta"))>0;
            stato.DataSosta =c.getString(c.getColumnIndex("DataSosta"));

		}  
        //chiudo il cursore perchè non mi serve più 
        c.close();
        //chiudo il database
		db.close();
		// restituisco l'oggetto stato con tutti i dati contenuti
		return stato;
	} 


	
	
	/**
	 * Empties spedizioni. result starts true and only a caught SQLiteException turns it false, so
	 * an already empty table still reports success.
	 */
	public boolean deleteSpedizioni(){
		boolean result=true;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				if (db.delete("spedizioni", null, null)>0) {
					db.close();
				}
			}
			catch (SQLiteException e)
			{
				result=false;
				db.close();	      
			}
		return result;
	} 

	/**
	 * Removes the shipments still at Aggiornato N. For example, after a reset over rows A, B and C
	 * and a refresh that re-adds A and C, only B is deleted. The result is false only on a caught
	 * SQLiteException.
	 */
	public boolean deleteSpedizioniNonAggiornato(){
		boolean result=true;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			if (db.delete("spedizioni", "Aggiornato = 'N'", null)>0) {
				db.close();
			}
		}
		catch (SQLiteException e)
		{
			result=false;
			db.close();
		}
		return result;
	}

	
	/**
	 * Empties causali, reporting true unless a SQLiteException is caught. An empty table also
	 * counts as success.
	 */
	public boolean deleteCausali(){
		boolean result=true;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			if (db.delete("causali", null, null)>0) {
				db.close();
			}
		}
		catch (SQLiteException e)
		{
			result=false;
			db.close();	      
		}
		return result;
	} 

	
	/**
	 * Returns a live cursor over the pending shipments. The database stays open, and the caller
	 * owns the cursor and closes it when done.
	 */
	public Cursor getSpedizioni() {
		        SQLiteDatabase db = dbHelper.getReadableDatabase();
	
		        // seleziono le spedizioni non ancora consegnate
		        return db.query("spedizioni", null,
		    				   "DataConsegna=0",
		    				   null, null, null, 
		    				   null, null);        
	}
	
	/**
	 * Returns a live cursor over the notifications, newest first. AddNotifica caps them at 30
	 * rows. The caller owns the cursor and closes it.
	 */
	public Cursor getNotifiche() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // seleziono tutte le notifiche, dalla più recente
        return db.query("notifiche", null,null,
    				    null, null,null, 
    				   "_id desc", null);        
	}
	
	
	/**
	 * Counts the rows with DataConsegna 0, which is the same set getSpedizioni returns. The Letto
	 * column plays no part in this count.
	 */
	public int getNumSpedizioniDaLeggere() {
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selectQuery = "SELECT * FROM spedizioni where DataConsegna = 0";

		Cursor c = db.rawQuery(selectQuery, null);

		int tot=c.getCount();
		
		   c.close();
		   db.close();
		   return tot;
	}
	
	/**
	 * Returns a live cursor over every causale in storage order, including the Checked column set
	 * by setRadioStato. The caller closes it.
	 */
	public Cursor getCausali() {
		        SQLiteDatabase db = dbHelper.getReadableDatabase();
	
		        return db.query("causali", null,
		    				   null,
		    				   null, null, null, 
		    				   null, null);        
	}
	
	/**
	 * Copies every distributore name into a list and closes the cursor, so the caller holds no
	 * database resources. On an empty table, moveToFirst finds nothing and isAfterLast is already
	 * true, so the loop is skipped and an empty list is returned.
	 */
	public ArrayList<String> getDistributori() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor crs = db.query("distributori", null,
  				   null,
  				   null, null, null, 
  				   null, null);        
        
        ArrayList<String> mArrayList = new ArrayList<>();
        crs.moveToFirst();
        while (!crs.isAfterLast()) {
        	mArrayList.add(crs.getString(crs.getColumnIndex("distributore")));
        	 crs.moveToNext();
        }
        crs.close();
		return mArrayList;
	}
	
	
	/**
	 * Closes the helper itself. Methods that open the database after this go back through
	 * dbHelper.
	 */
	public void close() {
		        dbHelper.close();
	}

}
