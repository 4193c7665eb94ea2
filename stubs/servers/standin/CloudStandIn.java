/*
 * Stand-in for the app's cloud (accounts, recipe store, firmware list), written for this
 * project's runs and tests. One HTTPS server on 127.0.0.1 (port 443 by default) answers every
 * cloud host name of the app, which runs and tests resolve to this machine (target/hosts) and
 * whose certificate they trust (target/cloud.jks, made by build/resources.sh).
 *  - GET: files from its folder. Bucket prefixes (/brand-one-bucket, /brand-two-bucket,
 *    /recipe-store) are dropped, so /…/Recipe/<key>/RecipeDetail.json and
 *    /Image/BridgeFirmwareInfo.json are read from <folder>/Recipe/… and <folder>/Image/….
 *  - POST: JSON operations by path, kept in posts; what they change is kept in the folder:
 *    accounts in <folder>/Accounts.json (one entry per address, with a TID per sign-in Class:
 *    0 e-mail password, 1 Facebook id, 2 Google id), a cook's settings in
 *    <folder>/Recipe/<key>/RecipeSetting.json, its readings in …/RecipeDetail.json.
 * Run alone: java standin.CloudStandIn <folder> <keystore> [port]
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStandIn extends FolderServer {

    private static final String ACCOUNTS = "Accounts.json";
    private final File keyStore;
    private final int port;
    private HttpsServer https;
    /** Every POST received, as {"Path":…, "Body":…}, oldest first. */
    public final List<JSONObject> posts = new ArrayList<>();

    public CloudStandIn(File dir, File keyStore, int port) {
        super(dir);
        this.keyStore = keyStore;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        new CloudStandIn(new File(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 443).start();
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

    @Override
    String filePath(String path) {
        return path.replaceFirst("^/(brand-one-bucket|brand-two-bucket|recipe-store)/", "/");
    }

    @Override
    JSONObject post(String path, String body) throws JSONException, IOException {
        return operate(path.substring(1), body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject());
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
            case "AccountExist": { // 1: has an e-mail login; 2: known only from Facebook/Google; 0: unknown
                JSONObject a = findAccount(in.getString("Account"));
                if (a == null) return new JSONObject().put("Result", 0);
                return new JSONObject().put("Result", a.getJSONObject("TID").has("0") ? 1 : 2);
            }
            case "ApplyAccount": { // adds the Class's login; an address known by another Class keeps its Identify
                String cls = in.getString("Class");
                JSONObject accounts = readJson(ACCOUNTS);
                JSONObject a = accountIn(accounts, in.getString("Account"));
                if (a != null && a.getJSONObject("TID").has(cls)) return new JSONObject().put("Result", 0);
                if (a == null) {
                    a = new JSONObject().put("Account", in.getString("Account")).put("Identify", in.getString("Identify"))
                            .put("Name", in.optString("Name")).put("TID", new JSONObject());
                    if (!accounts.has("Accounts")) accounts.put("Accounts", new JSONArray());
                    accounts.getJSONArray("Accounts").put(a);
                }
                a.getJSONObject("TID").put(cls, in.getString("TID"));
                write(ACCOUNTS, accounts);
                return new JSONObject().put("Result", 1).put("Identify", a.getString("Identify"));
            }
            case "MyAccountInfo": { // log in: the TID of the Class sent (e-mail when none) must match
                JSONObject a = findAccount(in.getString("Account"));
                String cls = String.valueOf(in.optInt("Class", 0));
                if (a == null || !in.getString("TID").equals(a.getJSONObject("TID").optString(cls, null))) {
                    return new JSONObject().put("Result", 0);
                }
                return new JSONObject().put("Result", 1).put("AccountInfo", new JSONObject()
                        .put("Account", a.getString("Account")).put("Identify", a.getString("Identify")).put("Name", a.getString("Name")));
            }
            case "ModifyAccountInfo": { // new e-mail password (and name) when the old one matches
                JSONObject accounts = readJson(ACCOUNTS);
                JSONObject a = accountIn(accounts, in.getString("Account"));
                if (a == null || !in.getString("OldTID").equals(a.getJSONObject("TID").optString("0", null))) {
                    return new JSONObject().put("Result", 0);
                }
                a.getJSONObject("TID").put("0", in.getString("NewTID"));
                if (in.has("NewName")) a.put("Name", in.getString("NewName"));
                write(ACCOUNTS, accounts);
                return new JSONObject().put("Result", 1);
            }
            case "DeleteAccount": { // removes the account whose Identify and one of whose TIDs match
                JSONObject accounts = readJson(ACCOUNTS);
                JSONArray list = accounts.optJSONArray("Accounts");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject a = list.getJSONObject(i);
                    JSONObject tids = a.getJSONObject("TID");
                    boolean tidMatches = false;
                    for (java.util.Iterator<String> k = tids.keys(); k.hasNext(); ) {
                        tidMatches |= tids.getString(k.next()).equals(in.getString("TID"));
                    }
                    if (a.getString("Account").equalsIgnoreCase(in.getString("Account"))
                            && a.getString("Identify").equals(in.getString("Identify")) && tidMatches) {
                        list.remove(i);
                        write(ACCOUNTS, accounts);
                        return new JSONObject().put("Result", 1);
                    }
                }
                return new JSONObject().put("Result", 0);
            }
            case "RecipeSetting": { // a cook's edited settings: kept as its RecipeSetting.json
                String name = "Recipe/" + in.getString("RecipeKey") + "/RecipeSetting.json";
                if (!new File(dir, name).getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    return new JSONObject().put("Result", 0);
                }
                write(name, in);
                return new JSONObject().put("Result", 1);
            }
            default:
                return new JSONObject().put("Result", 0);
        }
    }

    /** The stored account with this address (any case), or null. */
    public synchronized JSONObject findAccount(String account) throws IOException, JSONException {
        return accountIn(readJson(ACCOUNTS), account);
    }

    private static JSONObject accountIn(JSONObject accounts, String account) throws JSONException {
        JSONArray list = accounts.optJSONArray("Accounts");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getJSONObject(i).getString("Account").equalsIgnoreCase(account)) return list.getJSONObject(i);
        }
        return null;
    }
}
