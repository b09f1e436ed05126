/*
 * Holds one shipment's reference, delivery, sender, recipient and stop fields as plain
 * package-visible values with no behaviour of its own. Every field has a non-null initial value,
 * so a new instance can be read before it is filled.
 */
package it.brinobex.tracking_online;

public class Spedizione {

	/**
	 * The row id is a Long, while the shipment number idSpedizione is a separate Integer.
	 */
	Long id = 0l;
	Integer idSpedizione = 0;
	/**
	 * Dates here are integers, as are DataAppuntamento, DataBordero and DataTassativa, while
	 * DataSosta is held as a string.
	 */
	Integer DataConsegna = 0; // int
	String Riferimento = "";

    //Dettaglio

	String Peso = "";
	String Colli = "";
	String Destinatario = "";
	String IndirizzoDestinatario = "";
	String LocalitaDestinatario = "";
	String CapDestinatario = "";
	String ProvinciaDestinatario = "";
	String Mittente = "";
	String Progressivo = "";
	Integer Anno = 0; // int
	String TipoViaggio = "";
	String Note = "";

    String CapMittente = "";
    String CodiceCliente  = "";
    String CodiceDestinatario  = "";
    String CodiceMittente  = "";
    String Corriere  = "";
    Integer DataAppuntamento = 0;// int
    Integer DataBordero  = 0;// int
    Integer DataTassativa  = 0;// int
    String Filiale  = "";
    /**
     * The only floating-point field; it starts at 0.0.
     */
    Double ImportoContrassegno  = 0.0;// double
    String IndirizzoMittente  = "";
    String LocalitaMittente  = "";
    String MetriCubi  = "";
    String MetriLineari  = "";
    String NominativoRiferimento  = "";
    String NumeroBordero  = "";
    String NumeroDDT  = "";
    String NumeroRimorchio  = "";
    /**
     * Palette, Latitudine and Longitudine start as the text "0" rather than empty.
     */
    String Palette  = "0";
    String ProvinciaMittente  = "";
    String Reparto  = "";
    String RiferimentoCorrispondente  = "";
    String RiferimentoMittente  = "";
    String RiferimentoTerminalArrivo  = "";
    Integer SegnacolliAl  = 0;// int
    Integer SegnacolliDal  = 0;// int
    String TargaRimorchio  = "";
    String TelefonoRiferimento  = "";
    String DescrizioneMerce  = "";
    String TipoSpedizione  = "";

    String RifOrdine  = "";
    String Latitudine  = "0";
    String Longitudine  = "0";
    Boolean StatoSosta  = false;//bit
    String DataSosta  = "";
    Integer NumeroConsegne  = 0;
}
