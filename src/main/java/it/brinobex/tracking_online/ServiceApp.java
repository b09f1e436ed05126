/*
 * Every public method is a thin wrapper: it names the remote method and lists its arguments as
 * alternating name and value pairs for invia. invia encodes the pairs into one form body, sends it
 * and reads back the whole reply. Methods without key and idDispositivo parameters read the static
 * fields, so callers must set those first, as MainActivity does from Licenza; the other methods
 * send the values passed in. Replies are not parsed here, so callers must tell ERRORCONN apart
 * from real data themselves.
 */
package it.brinobex.tracking_online;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the company's server. Each call is an HTTP POST to indirizzo + the method name, with
 * its arguments form-encoded; it returns the reply body as text, or ERRORCONN when the server
 * can't be reached.
 */
public class ServiceApp {

    // Indirizzo del server: di default questa macchina, porta 8080 (proprietà tracking.server)
    public static String indirizzo = System.getProperty("tracking.server", "http://127.0.0.1:8080/");

    // Impostati dai chiamanti prima delle chiamate che non li ricevono come argomenti
    public static String key = "";
    /**
     * These are static, so one assignment affects every instance and every thread.
     */
    public static String idDispositivo = "";

    public ServiceApp() {
    }

    /**
     * Uses the static key and device id, unlike LoginPinAutista, which takes them as arguments.
     */
    public String Convalida(String codice, String targa, String visirun) {
        return invia("Convalida", "key", key, "idDispositivo", idDispositivo,
                "codice", codice, "targa", targa, "visirun", visirun);
    }

    public String LoginPinAutista(String key, String idDispositivo, String pin) {
        return invia("LoginPinAutista", "key", key, "idDispositivo", idDispositivo, "pin", pin);
    }

    public String getCliente() {
        return invia("getCliente", "key", key, "idDispositivo", idDispositivo);
    }

    public String ListaSpedizioni() {
        return invia("ListaSpedizioni", "key", key, "idDispositivo", idDispositivo);
    }

    /**
     * A null idAutista is sent as an empty value, "idAutista=".
     */
    public String InviaGps(String key, String idDispositivo, String latitudine, String longitudine,
                           Integer idAutista, String codice, String targa) {
        return invia("InviaGps", "key", key, "idDispositivo", idDispositivo, "latitudine", latitudine,
                "longitudine", longitudine, "idAutista", idAutista, "codice", codice, "targa", targa);
    }

    public String InviaEsito(String key, String idDispositivo, String latitudine, String longitudine,
                             Integer idSpedizione, String esito, String progressivo, String motivazione,
                             String nominativo, String firma) {
        return invia("InviaEsito", "key", key, "idDispositivo", idDispositivo, "latitudine", latitudine,
                "longitudine", longitudine, "idSpedizione", idSpedizione, "esito", esito,
                "progressivo", progressivo, "motivazione", motivazione, "nominativo", nominativo,
                "firma", firma);
    }

    /**
     * Same fields as InviaEsito plus a trailing "data" pair, sent to a different remote method.
     */
    public String InviaEsitodb(String key, String idDispositivo, String latitudine, String longitudine,
                               Integer idSpedizione, String esito, String progressivo, String motivazione,
                               String nominativo, String firma, String data) {
        return invia("InviaEsitodb", "key", key, "idDispositivo", idDispositivo, "latitudine", latitudine,
                "longitudine", longitudine, "idSpedizione", idSpedizione, "esito", esito,
                "progressivo", progressivo, "motivazione", motivazione, "nominativo", nominativo,
                "firma", firma, "data", data);
    }

    public String inviaNavigatore(Integer idSpedizione) {
        return invia("inviaNavigatore", "key", key, "idDispositivo", idDispositivo, "idSpedizione", idSpedizione);
    }

    public String ListaCausali(String esito, String tipoViaggio) {
        return invia("ListaCausali", "key", key, "idDispositivo", idDispositivo,
                "esito", esito, "tipoViaggio", tipoViaggio);
    }

    public String getDistributori() {
        return invia("getDistributori", "key", key, "idDispositivo", idDispositivo);
    }

    public String getKmMezzo() {
        return invia("getKmMezzo", "key", key, "idDispositivo", idDispositivo);
    }

    /**
     * Numbers go out through toString, so litri 12.5 is sent as "12.5". foto and pieno are sent as
     * text, URL-encoded like everything else.
     */
    public String setRifornimento(String codiceAutista, Integer km, String gestore, String pagamento,
                                  Double litri, Double importo, String latitudine, String longitudine,
                                  String foto, String pieno) {
        return invia("setRifornimento", "key", key, "idDispositivo", idDispositivo,
                "codiceAutista", codiceAutista, "km", km, "gestore", gestore, "pagamento", pagamento,
                "litri", litri, "importo", importo, "latitudine", latitudine, "longitudine", longitudine,
                "foto", foto, "pieno", pieno);
    }

    public String Istruzioni() {
        return invia("Istruzioni", "key", key, "idDispositivo", idDispositivo);
    }

    public String InviaFoto(String key, String idDispositivo, Integer idAutista, String contesto, Integer id,
                            Integer idSpedizione, Integer idSinistro, String foto) {
        return invia("InviaFoto", "key", key, "idDispositivo", idDispositivo, "idAutista", idAutista,
                "contesto", contesto, "id", id, "idSpedizione", idSpedizione, "idSinistro", idSinistro,
                "foto", foto);
    }

    public String InviaSinistro(String key, String idDispositivo, String codiceAutista, String note,
                                String latitudine, String longitudine, Integer idSinistro) {
        return invia("InviaSinistro", "key", key, "idDispositivo", idDispositivo,
                "codiceAutista", codiceAutista, "note", note, "latitudine", latitudine,
                "longitudine", longitudine, "idSinistro", idSinistro);
    }

    // Invia la POST con le coppie nome, valore; ogni errore di rete restituisce ERRORCONN
    private String invia(String metodo, Object... parametri) {
        HttpURLConnection conn = null;
        try {
            StringBuilder corpo = new StringBuilder();
            // The arguments are read two at a time, so there must be an even number of them. An
            // odd count makes parametri[i + 1] throw ArrayIndexOutOfBoundsException, which is not
            // an IOException and is not caught here.
            for (int i = 0; i < parametri.length; i += 2) {
                if (i > 0) corpo.append('&');
                Object valore = parametri[i + 1];
                // Names are appended unencoded; only values are encoded. Example:
                // ("esito","OK"),("note","a b&c") becomes esito=OK&note=a+b%26c.
                corpo.append(parametri[i]).append('=')
                        .append(URLEncoder.encode(valore == null ? "" : valore.toString(), "UTF-8"));
            }
            // The length is counted in bytes, not characters. "è" is two bytes in UTF-8, and
            // setFixedLengthStreamingMode needs the byte count.
            byte[] dati = corpo.toString().getBytes("UTF-8");

            conn = (HttpURLConnection) new URL(indirizzo + metodo).openConnection();
            conn.setRequestMethod("POST");
            // A timeout raises SocketTimeoutException, an IOException, so a slow server also
            // yields ERRORCONN.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            // The body is streamed without buffering, so exactly dati.length bytes must be
            // written.
            conn.setFixedLengthStreamingMode(dati.length);
            OutputStream out = conn.getOutputStream();
            out.write(dati);
            out.close();

            // HttpURLConnection throws an IOException here for error status codes such as 404 or
            // 500, so server errors also come back as ERRORCONN.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream risposta = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int letti;
            while ((letti = in.read(buffer)) != -1) {
                risposta.write(buffer, 0, letti);
            }
            in.close();
            // The reply is always decoded as UTF-8, whatever charset the server declares.
            return risposta.toString("UTF-8");
        } catch (IOException e) {
            return "ERRORCONN";
        } finally {
            // The connection is released on success and on failure alike.
            if (conn != null) conn.disconnect();
        }
    }
}
