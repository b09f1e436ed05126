/*
 * Plain holder with no behaviour: public fields start as empty strings, zero, false, and login as
 * null.
 */
package it.brinobex.tracking_online;

public class Autista {
    public String Codice="";
    public String Targa="";
    public String Nominativo="";
    public Integer idAutista=0;
    public Boolean Login=false;
    public long TempoGPS=0;
    public Login login;
}
