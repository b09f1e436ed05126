/*
 * Plain holder: two strings default to empty and Definitivo defaults to zero.
 */
package it.brinobex.tracking_online;

public class Causale {
    public String Testo="";
    public String Codice="";
    public Integer Definitivo=0;
}
