package it.brinobex.tracking_online;

// In questa classe sono salvati i dati PINautista e data ultimo login
// presenti nel dispositivo
// State salvati in locale tramite i metodi presenti in DBManager

public class Login {
    /**
     * Written by LoginActivity as dd/MM/yyyy HH:mm:ss and parsed back with the same pattern.
     */
    public String lastLogin = "";
    public String pinAutista = "";

}
