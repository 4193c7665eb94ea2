/*
 * Stand-in for the app's cloud (accounts, recipe store, firmware list), written for this
 * project's runs and tests. One HTTPS server on 127.0.0.1 (port 443 by default) answers every
 * cloud host name of the app, which runs and tests resolve to this machine (target/hosts) and
 * whose certificate they trust (target/cloud.jks, made by build/resources.sh).
 *  - GET: files from its folder. Bucket prefixes (/brand-one-bucket, /brand-two-bucket,
 *    /recipe-store) are dropped, so /…/Recipe/<key>/RecipeDetail.json and
 *    /Image/BridgeFirmwareInfo.json are read from <folder>/Recipe/… and <folder>/Image/….
 *  - POST: JSON operations by path, kept in posts; what they change is kept in the folder.
 * Run alone: java standin.CloudStandIn <folder> <keystore> [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStandIn {

    private final File dir;
    private final File keyStore;
    private final int port;
    private HttpsServer https;
    /** Every POST received, as {"Path":…, "Body":…}, oldest first. */
    public final List<JSONObject> posts = new ArrayList<>();

    public CloudStandIn(File dir, File keyStore, int port) {
        this.dir = dir;
        this.keyStore = keyStore;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        new CloudStandIn(new File(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 443).start();
    }

    public File getDir() {
        return dir;
    }

    public synchronized void start() throws Exception {
        dir.mkdirs();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
    }

    public synchronized void stop() {
        if (https != null) https.stop(0);
        https = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/(brand-one-bucket|brand-two-bucket|recipe-store)/", "/");
        int code = 200;
        byte[] body;
        try {
            if ("POST".equals(ex.getRequestMethod())) {
                String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                body = operate(path.substring(1), text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject())
                        .toString().getBytes(StandardCharsets.UTF_8);
            } else {
                File f = new File(dir, path);
                if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath()) || !f.isFile()) {
                    code = 404;
                    body = "Not found".getBytes(StandardCharsets.UTF_8);
                } else {
                    body = Files.readAllBytes(f.toPath());
                }
            }
        } catch (JSONException e) {
            code = 400;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Carries out one POST operation on the folder's state and returns the answer. */
    synchronized JSONObject operate(String op, JSONObject in) throws JSONException, IOException {
        posts.add(new JSONObject().put("Path", op).put("Body", in));
        switch (op) {
            case "UpdateRecipeDetailInfo": { // readings of synced cooks: merged into each cook's RecipeDetail.json
                JSONArray recipes = in.getJSONArray("UpdateRecipeDetailInfo");
                for (int i = 0; i < recipes.length(); i++) {
                    JSONObject r = recipes.getJSONObject(i);
                    String name = "Recipe/" + r.getString("RecipeKey") + "/RecipeDetail.json";
                    JSONObject detail = readJson(name);
                    JSONArray rows = detail.optJSONArray("RecipeDetailInfo");
                    if (rows == null) detail.put("RecipeDetailInfo", rows = new JSONArray());
                    JSONArray add = r.optJSONArray("RecipeDetailInfo");
                    for (int k = 0; add != null && k < add.length(); k++) rows.put(add.get(k));
                    write(name, detail);
                }
                return new JSONObject().put("Result", 1);
            }
            default:
                return new JSONObject().put("Result", 0);
        }
    }

    public synchronized JSONObject readJson(String name) throws IOException, JSONException {
        File f = new File(dir, name);
        return f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }

    public synchronized void write(String name, JSONObject json) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }
}
