/*
 * Stand-in for the Wi-Fi bridge (a device), written for this project's runs and tests.
 * It serves from a folder what the app asks of a bridge:
 *  - HTTP on port 1280: GET of any file in the folder (/StationInfo.json, /ApcliInfo.json,
 *    /Recipe/Recipe.json, /Recipe/<key>/<name>.json), and POST /Bridge.cgi, which it handles
 *    by OperationCode (1 new cook, 2 changed alarms, 3 home Wi-Fi, 7/10 firmware, 11 Xtender mode,
 *    22/33 end/delete) and keeps in posts (and in posts.json in the folder).
 *  - UDP discovery on port 23857: to a "Hello" it replies StationInfo.json plus an empty
 *    "Peers" list, to the port the hello came from, while it is linked to the home network.
 *    A new bridge (linked false) only has its own access point until OperationCode 3 gives it
 *    the home network.
 * Run alone: java standin.BridgeStandIn <folder> [httpPort] [udpPort]
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BridgeStandIn extends FolderServer {

    private final int httpPort;
    private final int udpPort;
    private HttpServer http;
    private DatagramSocket udp;
    /** Every Bridge.cgi body received, oldest first. */
    public final List<JSONObject> posts = new ArrayList<>();
    /** On the home network, so that discovery finds it; OperationCode 3 sets it. */
    public volatile boolean linked = true;

    public BridgeStandIn(File dir, int httpPort, int udpPort) {
        super(dir);
        this.httpPort = httpPort;
        this.udpPort = udpPort;
    }

    public static void main(String[] args) throws Exception {
        new BridgeStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 1280,
                args.length > 2 ? Integer.parseInt(args[2]) : 23857).start();
    }

    public synchronized void start() throws IOException {
        dir.mkdirs();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 16);
        http.createContext("/", this::handle);
        http.start();
        udp = new DatagramSocket(udpPort, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::answerDiscovery, "bridge-standin-udp");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (udp != null) udp.close();
        http = null;
        udp = null;
    }

    private void answerDiscovery() {
        byte[] buf = new byte[15000];
        DatagramSocket socket = udp;
        while (socket != null && !socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).trim();
                if (!text.contains("Message") || !linked) continue;
                JSONObject reply = readJson("StationInfo.json");
                if (!reply.has("Peers")) reply.put("Peers", new JSONArray());
                byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(out, out.length, in.getAddress(), in.getPort()));
            } catch (IOException | JSONException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    @Override
    JSONObject post(String path, String body) throws JSONException, IOException {
        return path.equals("/Bridge.cgi") ? operate(new JSONObject(body)) : null;
    }

    /** Carries out one Bridge.cgi operation on the folder's state. */
    synchronized JSONObject operate(JSONObject in) throws JSONException, IOException {
        posts.add(in);
        JSONArray all = new JSONArray();
        for (JSONObject p : posts) all.put(p);
        write("posts.json", new JSONObject().put("Posts", all));
        switch (in.optInt("OperationCode", -1)) {
            case 1: { // a new cook: listed as now cooking, its setting kept under Recipe/<key>/
                String key = in.getString("RecipeKey");
                if (!key.matches("[A-Za-z0-9]+")) break;
                JSONObject catalog = readJson("Recipe/Recipe.json");
                if (!catalog.has("Recipe")) catalog.put("Recipe", new JSONArray());
                catalog.getJSONArray("Recipe").put(new JSONObject().put("RecipeKey", key)
                        .put("Identify", in.optString("Identify")).put("HostID", in.optInt("HostID"))
                        .put("UDID", in.optInt("UDID")).put("Sync", in.optInt("Sync")).put("EndOfCooking", 0));
                write("Recipe/Recipe.json", catalog);
                JSONObject setting = new JSONObject();
                copy(in, setting);
                write("Recipe/" + key + "/RecipeSetting.json", setting);
                break;
            }
            case 2: { // new name and alarms for a cook: the fields sent replace those in its setting
                String key = in.getString("RecipeKey");
                if (!key.matches("[A-Za-z0-9]+") || !new File(dir, "Recipe/" + key + "/RecipeSetting.json").isFile()) break;
                JSONObject setting = readJson("Recipe/" + key + "/RecipeSetting.json");
                copy(in, setting);
                write("Recipe/" + key + "/RecipeSetting.json", setting);
                break;
            }
            case 3: { // the home Wi-Fi to join: the bridge links to it
                JSONObject ap = readJson("ApcliInfo.json");
                copy(in, ap);
                ap.put("Status", 1);
                write("ApcliInfo.json", ap);
                linked = true;
                break;
            }
            case 7:
            case 10: { // firmware update to the given version
                JSONObject st = readJson("StationInfo.json");
                if (in.has("BridgeVersion")) st.put("BridgeVersion", in.getString("BridgeVersion"));
                write("StationInfo.json", st);
                break;
            }
            case 11: { // switch to Xtender mode
                JSONObject st = readJson("StationInfo.json");
                st.put("BluetoothMode", in.getInt("BluetoothMode"));
                write("StationInfo.json", st);
                break;
            }
            case 22:
            case 33: { // end (22) or delete (33) a cook
                JSONArray kept = new JSONArray();
                JSONArray recipes = readJson("Recipe/Recipe.json").optJSONArray("Recipe");
                for (int i = 0; recipes != null && i < recipes.length(); i++) {
                    JSONObject r = recipes.getJSONObject(i);
                    if (r.optString("RecipeKey").equals(in.optString("RecipeKey"))) {
                        if (in.getInt("OperationCode") == 33) continue;
                        r.put("EndOfCooking", 1);
                    }
                    kept.put(r);
                }
                write("Recipe/Recipe.json", new JSONObject().put("Recipe", kept));
                break;
            }
            default:
                break;
        }
        return new JSONObject().put("Result", 1);
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("OperationCode")) to.put(k, from.get(k));
        }
    }
}
