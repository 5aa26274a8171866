// A stand-in for the app's cloud backend (REST RPC and public file storage), which can't be had here.
// Runs with the JDK alone: java stubs/Backend.java <port> <keystore.p12> <storepass> <dataDir>
// dataDir holds what it serves, read anew for each request:
//   apikey                 the api key every RPC must carry in its "apikey" header (else 401)
//   inbox/<device>.json    the inbox items {key,title,text} held for that device, as a JSON array
//   storage/<path>         the public files: GET and HEAD /storage/v1/object/public/<path>
// and what it records: each hp_device_report call adds a line "<device> <pot>" to reports.txt.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
  static Path data;

  public static void main(String[] args) throws Exception {
    data = Path.of(args[3]);
    char[] pass = args[2].toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(args[1])) { ks.load(in, pass); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/rest/v1/rpc/", Backend::rpc);
    server.createContext("/storage/v1/object/public/", Backend::storage);
    server.start();
    System.out.println("backend on port " + args[0] + ", data in " + data);
  }

  static void rpc(HttpExchange ex) throws IOException {
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String key = Files.readString(data.resolve("apikey")).trim();
    if (!"POST".equals(ex.getRequestMethod())) { send(ex, 405, ""); return; }
    if (!key.equals(ex.getRequestHeaders().getFirst("apikey"))) { send(ex, 401, "{\"message\":\"bad api key\"}"); return; }
    String device = field(body, "p_key");
    if (device == null) { send(ex, 400, "{\"message\":\"p_key missing\"}"); return; }
    switch (ex.getRequestURI().getPath().substring("/rest/v1/rpc/".length())) {
      case "hp_device_inbox" -> {
        Path inbox = data.resolve("inbox").resolve(device + ".json");
        send(ex, 200, Files.exists(inbox) ? Files.readString(inbox) : "[]");
      }
      case "hp_device_report" -> {
        String pot = field(body, "p_pot");
        if (pot == null) { send(ex, 400, "{\"message\":\"p_pot missing\"}"); return; }
        Files.writeString(data.resolve("reports.txt"), device + " " + pot + "\n", StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println("report: device " + device + " lost pot " + pot);
        send(ex, 204, "");
      }
      default -> send(ex, 404, "{\"message\":\"no such function\"}");
    }
  }

  static void storage(HttpExchange ex) throws IOException {
    Path root = data.resolve("storage").normalize();
    Path file = root.resolve(ex.getRequestURI().getPath().substring("/storage/v1/object/public/".length())).normalize();
    if (!file.startsWith(root) || !Files.isRegularFile(file)) { send(ex, 404, "{\"message\":\"not found\"}"); return; }
    byte[] bytes = Files.readAllBytes(file);
    if ("HEAD".equals(ex.getRequestMethod())) {
      ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
      ex.sendResponseHeaders(200, -1);
      ex.close();
      return;
    }
    ex.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
  }

  /** A string field of a flat JSON object, such as the RPC bodies {"p_key":"…","p_pot":"…"}. */
  static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
  }

  static void send(HttpExchange ex, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0 && status != 204) try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    ex.close();
  }
}
