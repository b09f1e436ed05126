/*
 * Serves a replacement of the tracking backend over HTTP on 127.0.0.1. Each POST path names a
 * method, the form-encoded body becomes a parameter map, and the reply is JSON. State lives in one
 * in-memory JSONObject loaded from dati.json, which the methods read and change, so tests can
 * inspect or edit it between calls. Every call is logged for chiamate; servi and chiamate share
 * this object's lock, so calls are handled one at a time. A method the switch does not know, or
 * any call that fails inside, answers the JSON string ERROR.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Sostituto del server di tracciamento della ditta di trasporti (e del server
 * delle licenze: Convalida rifiuta sempre). Lo stato vive in memoria, in "dati",
 * caricato all'avvio da dati.json; una riga di log per ogni chiamata.
 * Ogni chiamata: POST /<Metodo> con corpo form-urlencoded, risposta JSON.
 * Avvio sulla porta 8080 con il comando del README (porta diversa: args[0]).
 */
public class ServerStub {

    private record Chiamata(String metodo, Map<String, String> param) {}

    /**
     * Whole backend state, loaded from dati.json and changed in place by each method; public so
     * tests can read and edit it.
     */
    public final JSONObject dati;
    private final HttpServer server;
    /**
     * Every call served, in arrival order; written by servi and read by chiamate, both under this
     * object's lock.
     */
    private final List<Chiamata> log = new ArrayList<>();

    public ServerStub(int porta) throws IOException {
        // dati.json is read from the classpath beside this class; a missing or unparsable file
        // becomes an IOException, so construction fails before any socket is bound.
        try (InputStream in = ServerStub.class.getResourceAsStream("dati.json")) {
            if (in == null) {
                throw new IOException("dati.json non trovato");
            }
            dati = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("dati.json non valido", e);
        }
        // Binds loopback only; port 0 lets the system pick a free port, which indirizzo then
        // reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        // One context for every path; gestisci takes the method name from the path itself.
        server.createContext("/", this::gestisci);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String indirizzo() {
        // Reads the bound port, so the address is right even when the server was created on port
        // 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    // parametri di tutte le chiamate servite con quel metodo, in ordine
    public synchronized List<Map<String, String>> chiamate(String metodo) {
        // Collects the logged parameter maps of that method in call order; an unknown method gives
        // an empty list.
        List<Map<String, String>> r = new ArrayList<>();
        for (Chiamata c : log) {
            if (c.metodo().equals(metodo)) {
                r.add(c.param());
            }
        }
        return r;
    }

    public static void main(String[] args) throws IOException {
        // An optional first argument sets the port; a non-numeric one throws
        // NumberFormatException.
        ServerStub s = new ServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.start();
        System.out.println("ServerStub in ascolto su " + s.indirizzo());
    }

    private void gestisci(HttpExchange ex) throws IOException {
        // Drops the leading slash: POST /ListaSpedizioni runs ListaSpedizioni. The HTTP verb is
        // not looked at.
        String metodo = ex.getRequestURI().getPath().substring(1);
        String corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String risposta = servi(metodo, decodifica(corpo));
        byte[] b = risposta.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The status is always 200 with the exact body length; failures travel in the body as
        // ERROR, not as an HTTP status.
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /**
     * Splits on & and on the first =, then URL-decodes both sides: 'a=1&b=x%3Dy&c' gives a=1,
     * b=x=y and c with an empty value. Empty pieces from '&&' are skipped, a repeated key keeps
     * its last value, and insertion order is kept for the log line.
     */
    private static Map<String, String> decodifica(String corpo) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String coppia : corpo.split("&")) {
            if (coppia.isEmpty()) {
                continue;
            }
            int i = coppia.indexOf('=');
            String k = i < 0 ? coppia : coppia.substring(0, i);
            String v = i < 0 ? "" : coppia.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return p;
    }

    private synchronized String servi(String metodo, Map<String, String> p) {
        // Logged before running, so a call that fails is still counted by chiamate.
        log.add(new Chiamata(metodo, p));
        StringBuilder riga = new StringBuilder(metodo);
        p.forEach((k, v) -> riga.append(' ').append(k).append('=')
                .append(v.length() > 40 ? v.substring(0, 40) + "..." : v));
        System.out.println(riga);
        Object r;
        try {
            r = esegui(metodo, p);
        } catch (JSONException | RuntimeException e) {
            System.out.println("  errore: " + e);
            r = "ERROR";
        }
        // Strings go out as quoted JSON strings, so ok becomes "ok"; objects, arrays and numbers
        // as their JSON text, so InviaFoto's id 1 becomes 1.
        return r instanceof String s ? JSONObject.quote(s) : String.valueOf(r);
    }

    private Object esegui(String metodo, Map<String, String> p) throws JSONException {
        // Looked up for every method, so a missing Dispositivi object makes every call, Convalida
        // included, answer ERROR; an unbound device gives null, which the driver-bound methods
        // answer with ERROR.
        JSONObject autista = autistaDi(p.get("idDispositivo"));
        switch (metodo) {
            case "Convalida":
                // Licence validation is always refused.
                return "ko";
            case "LoginPinAutista": {
                JSONObject a = trova("Autisti", "Pin", p.get("pin"));
                if (a == null) {
                    return "ERROR";
                }
                // Binds the calling device to the driver so later calls with this idDispositivo
                // find it through autistaDi; String.valueOf turns a missing idDispositivo into the
                // key "null".
                dati.getJSONObject("Dispositivi").put(String.valueOf(p.get("idDispositivo")), a.getInt("idAutista"));
                JSONObject r = new JSONObject();
                // Only these five driver fields are returned.
                for (String k : new String[] {"Codice", "idAutista", "Nominativo", "Targa", "TempoTrackGPS"}) {
                    r.put(k, a.get(k));
                }
                return r;
            }
            case "getCliente":
                return autista == null ? "ERROR" : dati.getJSONObject("Cliente");
            case "ListaSpedizioni": {
                if (autista == null) {
                    return "ERROR";
                }
                JSONArray r = new JSONArray();
                JSONArray sp = dati.getJSONArray("Spedizioni");
                for (int i = 0; i < sp.length(); i++) {
                    JSONObject s = sp.getJSONObject(i);
                    // A shipment is listed only while it belongs to this driver and its Chiusa
                    // flag is not true; a missing Chiusa counts as open.
                    if (s.getInt("idAutista") == autista.getInt("idAutista") && !s.optBoolean("Chiusa")) {
                        r.put(s);
                    }
                }
                return r;
            }
            case "InviaGps": {
                // Every position is stored, even one from an unknown driver or driver 0.
                aggiungi("Posizioni", p);
                int id = intero(p.get("idAutista"));
                JSONArray m = dati.getJSONArray("Messaggi");
                for (int i = 0; i < m.length(); i++) {
                    JSONObject x = m.getJSONObject(i);
                    // The first pending message for the driver is removed as it is returned, so
                    // each message is delivered once; with none, empty title and text and shipment
                    // 0 come back.
                    if (x.getInt("idAutista") == id) {
                        m.remove(i);
                        return new JSONObject().put("Titolo", x.getString("Titolo"))
                                .put("Testo", x.getString("Testo")).put("idSpedizione", x.getInt("idSpedizione"));
                    }
                }
                return new JSONObject().put("Titolo", "").put("Testo", "").put("idSpedizione", 0);
            }
            case "InviaEsito":
            case "InviaEsitodb": {
                JSONObject s = spedizione(p.get("idSpedizione"));
                // An unknown shipment id is refused before anything is stored.
                if (s == null) {
                    return "ERROR";
                }
                aggiungi("Esiti", p);
                String esito = p.getOrDefault("esito", "");
                JSONObject c = trova("Causali", "Codice", esito);
                // Codes 20 and 21 close the shipment; any other code closes it only if the first
                // Causali entry with that Codice has Definitivo 1.
                if (esito.equals("20") || esito.equals("21") || (c != null && c.optInt("Definitivo") == 1)) {
                    s.put("Chiusa", true);
                }
                return "ok";
            }
            case "inviaNavigatore":
                if (spedizione(p.get("idSpedizione")) == null) {
                    return "ERROR";
                }
                aggiungi("Navigatore", p);
                return "ok";
            case "ListaCausali": {
                JSONArray r = new JSONArray();
                JSONArray ca = dati.getJSONArray("Causali");
                for (int i = 0; i < ca.length(); i++) {
                    JSONObject c = ca.getJSONObject(i);
                    // Both esito and tipoViaggio must match exactly; a missing parameter matches
                    // nothing, since equals(null) is false.
                    if (c.getString("Esito").equals(p.get("esito")) && c.getString("TipoViaggio").equals(p.get("tipoViaggio"))) {
                        r.put(new JSONObject().put("Descrizione", c.get("Descrizione"))
                                .put("Codice", c.get("Codice")).put("Definitivo", c.get("Definitivo")));
                    }
                }
                return r;
            }
            case "getDistributori":
                return dati.getJSONArray("Distributori");
            case "getKmMezzo":
                // optInt gives 0 when the driver's plate has no km entry.
                return autista == null ? "ERROR" : dati.getJSONObject("Mezzi").optInt(autista.getString("Targa"));
            case "setRifornimento": {
                // The driver is found by the code sent in the form, not by the device.
                JSONObject a = trova("Autisti", "Codice", p.get("codiceAutista"));
                if (a == null) {
                    return "ERROR";
                }
                aggiungi("Rifornimenti", p);
                // The vehicle's km is overwritten with the sent value; through intero, '125400.5'
                // would store 125400 and unparsable text 0.
                dati.getJSONObject("Mezzi").put(a.getString("Targa"), intero(p.get("km")));
                return "ok";
            }
            case "Istruzioni":
                return dati.getJSONArray("Istruzioni");
            case "InviaFoto": {
                int id = intero(p.get("idSinistro"));
                // A photo for an accident without an id, missing or 0, first creates a new
                // accident; its id is stored on the photo and returned so the app can send it with
                // later photos and the report. Other contexts return the given id, or 0 when there
                // is none.
                if ("sinistri".equals(p.get("contesto")) && id == 0) {
                    id = nuovoSinistro().getInt("idSinistro");
                }
                // The id is written onto the photo after it is appended, as text; this reaches the
                // stored entry because aggiungi returns the object held in the array.
                aggiungi("Foto", p).put("idSinistro", String.valueOf(id));
                return id;
            }
            case "InviaSinistro": {
                // An existing accident is updated in place; an unknown or missing id creates one,
                // so a report sent before any photo still gets a record.
                JSONObject s = trova("Sinistri", "idSinistro", intero(p.get("idSinistro")));
                if (s == null) {
                    s = nuovoSinistro();
                }
                // Missing fields are stored as empty strings, overwriting earlier values.
                s.put("Note", p.getOrDefault("note", "")).put("codiceAutista", p.getOrDefault("codiceAutista", ""))
                        .put("latitudine", p.getOrDefault("latitudine", "")).put("longitudine", p.getOrDefault("longitudine", ""));
                return "ok";
            }
            default:
                return "ERROR";
        }
    }

    // l'autista legato al dispositivo dal login, o null
    private JSONObject autistaDi(String idDispositivo) throws JSONException {
        JSONObject d = dati.getJSONObject("Dispositivi");
        // A null or unbound device gives null; getInt throws if the bound value is not a number.
        if (idDispositivo == null || !d.has(idDispositivo)) {
            return null;
        }
        return trova("Autisti", "idAutista", d.getInt(idDispositivo));
    }

    private JSONObject spedizione(String id) throws JSONException {
        return trova("Spedizioni", "idSpedizione", intero(id));
    }

    // primo oggetto dell'array con campo == valore (confronto come testo)
    private JSONObject trova(String array, String campo, Object valore) throws JSONException {
        JSONArray a = dati.getJSONArray(array);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            // Compares as text so '101' from a form matches the number 101 in dati.json; a missing
            // array throws JSONException.
            if (o.has(campo) && String.valueOf(o.get(campo)).equals(String.valueOf(valore))) {
                return o;
            }
        }
        return null;
    }

    private JSONObject aggiungi(String array, Map<String, String> p) throws JSONException {
        // Copies the parameter map into a new JSON object appended to the array, so every value
        // stays a string.
        JSONObject o = new JSONObject(p);
        dati.getJSONArray(array).put(o);
        return o;
    }

    private JSONObject nuovoSinistro() throws JSONException {
        JSONArray a = dati.getJSONArray("Sinistri");
        // The new id is the array length plus one: with two accidents stored, the next is 3.
        JSONObject s = new JSONObject().put("idSinistro", a.length() + 1).put("Note", "")
                .put("codiceAutista", "").put("latitudine", "").put("longitudine", "");
        a.put(s);
        return s;
    }

    /**
     * Parses leniently: null gives 0, ' 12 ' gives 12, '45.9' gives 45 and '-3.7' gives -3 by
     * truncation, and text such as 'abc' gives 0.
     */
    private static int intero(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(s.trim());
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }
}
