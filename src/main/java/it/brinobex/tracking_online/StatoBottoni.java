package it.brinobex.tracking_online;

// Stato dei pulsanti del dettaglio di una spedizione, salvato da DBManager.
// I valori iniziali sono lo stato di partenza: sosta e ribalta attivi, esiti disattivi.

public class StatoBottoni {
    public int idSpedizione = 0;
    public boolean sosta = true;
    public boolean ribalta = true;
    public boolean consegna = false;
    public boolean riserva = false;
    public boolean nonconsegna = false;
    public String DataSosta = "";
}
