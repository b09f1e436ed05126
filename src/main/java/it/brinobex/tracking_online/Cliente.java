/*
 * Boolean switches, all false by default, plus TitoloApp, which CarburanteActivity shows as its
 * action bar title in a custom font.
 */
package it.brinobex.tracking_online;

public class Cliente {
    public Integer idCliente=0;
    public Boolean Firma=false;
    public Boolean Mappa=false;
    public Boolean Carburante=false;
    public Boolean Sinistro=false;
    public Boolean Sosta=false;
    public Boolean Ribalta=false;
    public Boolean Rimorchio=false;
    public Boolean FotoBolla=false;
    public Boolean Navigatore=false;
    public String TitoloApp="Tracking-Online®";
}
