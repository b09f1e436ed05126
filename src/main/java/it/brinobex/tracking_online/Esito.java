/*
 * Plain data holder for one delivery outcome, filled field by field and passed from the signature
 * screen to local storage.
 */
package it.brinobex.tracking_online;

public class Esito {
    public Long id;
    public String key;
    public String idDispositivo;
    public String latitudine;
    public String longitudine;
    public String progressivo;
    public Integer idSpedizione;
    public String codice;
    public String data;
    public String motivazione;
    public String nominativo;
    public String firma;
}
