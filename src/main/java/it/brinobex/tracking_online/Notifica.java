/*
 * Holds one notification's title, text, timestamp and read flag.
 */
package it.brinobex.tracking_online;

public class Notifica {
    Long id = 0L;
    String Titolo = "";
    String Testo = "";
    String Data = "";
    String Letto = "";
}
