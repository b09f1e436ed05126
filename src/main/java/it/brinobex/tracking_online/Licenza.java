package it.brinobex.tracking_online;

// In questa classe sono salvati i dati della licenza d'uso presenti nel dispositivo
// State salvati in locale tramite i metodi presenti in DBManager

public class Licenza {

    /**
     * Static fields, so all Licenza references share a single set of values.
     */
    public static String key = "";
    public static String targa = "";
    public static String codiceAutista = "";
    public static String idDispositivo = "";

    public void Licenza(){}
}
