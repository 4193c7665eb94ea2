/*
 * Runs as a sticky service with two loops. On the main handler, NetworkScanner's UDP discovery
 * repeats 30 seconds after each finished scan and replaces the peer and bridge lists. On a worker
 * HandlerThread, poll runs every 5 seconds: it pulls each bridge's StationInfo.json and
 * Recipe.json, merges new and ended cooks into Recipe_all.json, and fetches the files of running
 * cooks. Static volatile fields publish the results to the screens, and the GetNowCooking
 * broadcast tells them to reread. Operations 22 and 33 change recipeArray at once, then the file
 * and the bridges later on the worker.
 */
package com.quabevan.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Keeps the cook catalog (Recipe_all.json) and each cook's files in step with the Wi-Fi bridges
 * that NetworkScanner finds, and carries out the list operations sent as "serviceOpBr"
 * (99 refresh, 22 move to past cooks, 33 delete).
 */
public class GetNowCookingService extends Service {

    /**
     * Seconds subtracted from Unix time for every timestamp this service writes; ActivityNew9 uses
     * the same base, so "now" values from both compare directly.
     */
    private static final long TIMESTAMP_BASE = 1483228800;
    /**
     * Both intervals are in milliseconds: POLL_INTERVAL is the worker's delay between polls, and
     * SCAN_INTERVAL is the delay after a finished or cancelled discovery before the next one.
     */
    private static final int POLL_INTERVAL = 5000;
    private static final int SCAN_INTERVAL = 30000;
    /**
     * The per-cook files copied from a bridge; TempRecordSource.json is not among them and is
     * written locally by writeWifiSource.
     */
    private static final String[] RECIPE_FILES = {"RecipeSetting", "RecipeDetail", "RecipeVersion"};

    /**
     * Gates both loops: once onDestroy clears it, the scan listener ignores results and
     * pollRunnable stops rescheduling.
     */
    private static volatile boolean running = false;
    private static volatile boolean bridgeConnected = false;
    /**
     * Both lists are only ever replaced by new lists, never changed in place, so poll can iterate
     * its snapshot while a scan finishes.
     */
    private static volatile ArrayList<BridgeInfo> peers = new ArrayList<>();
    private static volatile ArrayList<BridgeInfo> bridgeList = new ArrayList<>();
    private static NetworkScanner networkScanner;
    /**
     * Always ends with the EndOfIps marker, so a poll with no answers leaves just "EndOfIps", and
     * operate skips the marker when splitting.
     */
    private static volatile String connectedIps = "EndOfIps";
    private static volatile String bridgeText = "";
    /**
     * Replaced whole by loadCatalog or operate; screens read it through getRecipeArray without
     * taking the catalog lock.
     */
    private static volatile JSONArray recipeArray = new JSONArray();
    private static volatile int lastXtenderTimeStamp = 0;

    private final String nowCookingAction = "GetNowCooking";
    private final String serviceOperationAction = "serviceOpBr";
    private final String movedToPastCookAction = "HasBeenMoveToPastCook";

    /**
     * Created on the thread that creates the service and used only to schedule scans; network and
     * file work goes to worker.
     */
    private Handler handler = new Handler();
    private HandlerThread workerThread;
    private Handler worker;
    private BroadcastReceiver operationReceiver;
    /**
     * The text of the last loaded catalog, which loadCatalog compares against to tell whether the
     * file changed.
     */
    private String catalogText = "";
    /**
     * Keys deleted with opcode 33 during this run. poll and mergeCatalog skip them, so a bridge
     * that still lists the cook does not bring it back. The set is held only in memory and is
     * touched only on the worker thread.
     */
    private HashSet<String> removedKeys = new HashSet<>();
    /**
     * Keeps the cloud firmware list across polls, so it is fetched once per service instance.
     */
    private final BridgeFirmwareCheck firmwareCheck = new BridgeFirmwareCheck();

    public static boolean isRunning() {
        return running;
    }

    /** True while a bridge answered the last poll. */
    public static boolean isBridgeConnected() {
        return bridgeConnected;
    }

    public static boolean e() {
        return bridgeConnected;
    }

    /** True while the last discovery found a bridge. */
    public static boolean isBridgeAvailable() {
        // This reflects discovery, not HTTP: a bridge can be listed here while the last poll got
        // no answer, in which case isBridgeConnected is false.
        return !bridgeList.isEmpty();
    }

    /** One "Bridge <ip> V<version>" line for each bridge that answered the last poll. */
    public static String b() {
        return bridgeText;
    }

    /** The hosts that answered the last discovery that are bridges (not phones, ModelType 1). */
    public static ArrayList<BridgeInfo> getBridgeList() {
        return bridgeList;
    }

    /** Every host that answered the last discovery. */
    public static ArrayList<BridgeInfo> getPeers() {
        return peers;
    }

    public static NetworkScanner getNetworkScanner() {
        return networkScanner;
    }

    /** "ip;ip;...;EndOfIps" of the bridges that answered the last poll. */
    public static String getConnectedIps() {
        return connectedIps;
    }

    /** The "Recipe" array of Recipe_all.json: RecipeKey, EndOfCooking, Sync, ... */
    public static JSONArray getRecipeArray() {
        return recipeArray;
    }

    public static JSONArray getAllRecipeInfo() {
        return recipeArray;
    }

    /** When a bridge last answered, in seconds since 2017-01-01 UTC. */
    public static int getLastXtenderTimeStamp() {
        return lastXtenderTimeStamp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // The first call returns true whenever Recipe_all.json parses, even when it is missing,
        // because "[]" differs from the empty catalogText.
        if (loadCatalog()) {
            sendBroadcast(new Intent(nowCookingAction)); // cooks kept from an earlier run
        }

        // The worker's single looper serialises poll and the queued operation runnables, so they
        // never overlap.
        workerThread = new HandlerThread("GetNowCooking");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
        worker.post(pollRunnable);

        operationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int opcode = intent.getIntExtra("opcode", 0);
                // Forces an immediate poll; pollRunnable removes its own pending copy first, so
                // this does not start a second loop.
                if (opcode == 99) {
                    worker.post(pollRunnable);
                } else if (opcode == 22 || opcode == 33) {
                    // Runs on the main thread: operate updates memory here and moves file and
                    // network work to the worker.
                    operate(opcode, intent.getStringExtra("RecipeKey"));
                }
            }
        };
        registerReceiver(operationReceiver, new IntentFilter(serviceOperationAction));

        networkScanner = new NetworkScanner(getApplicationContext());
        networkScanner.setScanResultListener(new ScanResultListener() {
            @Override
            public void onScanComplete(ArrayList<String> addresses, ArrayList<String> modelTypes, boolean cancelled) {
                // A scan that finishes after onDestroy must not reschedule itself.
                if (!running) {
                    return;
                }
                if (cancelled) {
                    networkScanner.stopScan(); // a bad reply leaves the UDP socket open
                } else {
                    ArrayList<BridgeInfo> found = new ArrayList<>();
                    ArrayList<BridgeInfo> bridges = new ArrayList<>();
                    for (int i = 0; i < addresses.size(); i++) {
                        BridgeInfo info = new BridgeInfo(addresses.get(i), Integer.parseInt(modelTypes.get(i)), 0);
                        // Reusing the known BridgeInfo keeps the bridge mode the last poll set on
                        // it; a new object would show 0 until the next poll.
                        for (BridgeInfo known : peers) {
                            if (known.getIp().equals(info.getIp()) && known.getModelType() == info.getModelType()) {
                                info = known;
                            }
                        }
                        found.add(info);
                        // ModelType 1 is another phone acting as extender, so it stays in peers
                        // but not in the bridge list.
                        if (info.getModelType() != 1) {
                            bridges.add(info);
                        }
                    }
                    peers = found;
                    bridgeList = bridges;
                    Log.d("NOWCOOKING", "Bridges found: " + bridges.size() + " of " + found.size());
                }
                // Removing first keeps at most one scan pending.
                handler.removeCallbacks(scanRunnable);
                handler.postDelayed(scanRunnable, SCAN_INTERVAL);
            }
        });
        networkScanner.startScan();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is not used.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a poll or scan result that arrives during shutdown does not
        // reschedule.
        running = false;
        bridgeConnected = false;
        unregisterReceiver(operationReceiver);
        handler.removeCallbacksAndMessages(null);
        networkScanner.stopScan();
        worker.removeCallbacks(pollRunnable);
        // Messages already due may still run, but pollRunnable posts no further copy because
        // running is false.
        workerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            networkScanner.startScan();
        }
    };

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any copy queued by a 99 broadcast or by the previous run, so only one poll
            // stays scheduled.
            worker.removeCallbacks(this);
            poll();
            if (running) {
                worker.postDelayed(this, POLL_INTERVAL);
            }
        }
    };

    /** Pulls each bridge's catalog and now-cooking files, then tells the screens. */
    private void poll() {
        // A local snapshot: a scan that replaces bridgeList during the poll does not affect this
        // loop.
        ArrayList<BridgeInfo> bridges = bridgeList;
        String ips = "";
        String text = "";
        int now = (int) (System.currentTimeMillis() / 1000 - TIMESTAMP_BASE);
        for (BridgeInfo bridge : bridges) {
            try {
                // Both files must load for the bridge to count as connected; an IOException or bad
                // JSON from either sets the bridge's mode to 0 and leaves it out of ips.
                JSONObject station = new JSONObject(httpGet(bridge.getIp(), "/StationInfo.json"));
                JSONArray remote = new JSONObject(httpGet(bridge.getIp(), "/Recipe/Recipe.json")).getJSONArray("Recipe");
                // A StationInfo.json without BridgeMode counts as mode 2, plain Wi-Fi.
                bridge.setBridgeMode(station.optInt("BridgeMode", 2));
                firmwareCheck.check(this, bridge.getIp(), station);
                // Merged before fetching, so a new cook is already in the catalog when its files
                // arrive.
                mergeCatalog(remote);
                for (int i = 0; i < remote.length(); i++) {
                    String key = remote.getJSONObject(i).getString("RecipeKey");
                    // Only running cooks not deleted here, whose key resolves inside the files
                    // directory, are fetched; this is the same test mergeCatalog applies before
                    // adding.
                    if (remote.getJSONObject(i).getInt("EndOfCooking") == 0 && !removedKeys.contains(key) && isWithinFilesDir(key)) {
                        fetchRecipeFiles(bridge.getIp(), key);
                        writeWifiSource(key, now);
                    }
                }
                ips += bridge.getIp() + ";";
                text += "Bridge " + bridge.getIp() + " V" + station.optString("BridgeVersion") + "\n";
                // Every bridge that answers sets the same now, so the value is the time of the
                // last poll that reached any bridge.
                lastXtenderTimeStamp = now;
            } catch (IOException | JSONException e) {
                Log.d("NOWCOOKING", "Bridge " + bridge.getIp() + " did not answer: " + e);
                bridge.setBridgeMode(0);
            }
        }
        connectedIps = ips + "EndOfIps";
        bridgeText = text;
        // Connected means at least one bridge answered this poll, not merely that discovery found
        // one.
        bridgeConnected = !ips.isEmpty();
        if (!bridgeConnected) {
            sendBroadcast(new Intent("getDetailFromCloudBr")); // no bridge answered: synced cooks' readings come from the cloud
        }
        // Reloads after the merges so recipeArray picks up new and ended cooks; the broadcast
        // below goes out either way.
        loadCatalog();
        sendBroadcast(new Intent(nowCookingAction)); // every poll, so the screens also see a bridge that went away
    }

    /**
     * Adds the bridge's now-cooking entries that the catalog lacks, and ends the cooks that the
     * bridge has ended.
     */
    private void mergeCatalog(JSONArray remote) throws JSONException {
        // Ended keys are collected here and broadcast only after the lock is released.
        ArrayList<String> ended = new ArrayList<>();
        lockCatalog();
        try {
            JSONArray local = readCatalog();
            boolean changed = false;
            for (int i = 0; i < remote.length(); i++) {
                JSONObject r = remote.getJSONObject(i);
                String key = r.getString("RecipeKey");
                JSONObject l = null;
                for (int j = 0; j < local.length(); j++) {
                    // If the catalog holds the key twice, l ends as the last match.
                    if (local.getJSONObject(j).getString("RecipeKey").equals(key)) {
                        l = local.getJSONObject(j);
                    }
                }
                // Three cases. A cook the catalog lacks that is still running is added as the
                // bridge sent it. A cook running here but ended on the bridge is ended locally and
                // announced. Anything else, such as an ended cook the catalog lacks, is left
                // alone.
                if (l == null && r.getInt("EndOfCooking") == 0 && !removedKeys.contains(key) && isWithinFilesDir(key)) {
                    local.put(r);
                    changed = true;
                } else if (l != null && r.getInt("EndOfCooking") == 1 && l.getInt("EndOfCooking") == 0) {
                    l.put("EndOfCooking", 1);
                    ended.add(key);
                    changed = true;
                }
            }
            // The file is rewritten only on a change, so idle polls leave its text, and
            // loadCatalog's comparison, unchanged.
            if (changed) {
                writeCatalog(local);
            }
        } finally {
            // The lock is released even when a JSONException stops the merge; nothing is written
            // in that case.
            ExtenderService.setRunning(false);
        }
        for (String key : ended) {
            sendBroadcast(new Intent(movedToPastCookAction).putExtra("RecipeKey", key));
        }
    }

    /** Moves (22) or deletes (33) a cook: at once in memory, then in the files and on the bridges. */
    private void operate(final int opcode, final String key) {
        try {
            // Changed in memory first so the screens redraw at once; the file follows on the
            // worker.
            recipeArray = applyOperation(recipeArray, opcode, key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (opcode == 22) {
            sendBroadcast(new Intent(movedToPastCookAction).putExtra("RecipeKey", key));
        }
        sendBroadcast(new Intent(nowCookingAction));
        worker.post(new Runnable() {
            @Override
            public void run() {
                if (opcode == 33) {
                    // Recorded before the file changes, so a later poll on this thread cannot
                    // re-add the cook from a bridge that still lists it.
                    removedKeys.add(key);
                }
                lockCatalog();
                try {
                    writeCatalog(applyOperation(readCatalog(), opcode, key));
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    ExtenderService.setRunning(false);
                }
                // The key becomes a path, so the folder is removed only when it resolves inside
                // the files directory.
                if (opcode == 33 && isWithinFilesDir(key)) {
                    deleteRecursively(new File(getExternalFilesDir(null), key));
                }
                // Compares with catalogText, which the in-memory change above did not update, so a
                // rewritten file returns true and the screens refresh again from the file.
                if (loadCatalog()) {
                    sendBroadcast(new Intent(nowCookingAction));
                }
                // Only bridges that answered the last poll get the command; with none, the split
                // yields just the marker and nothing is sent.
                for (String ip : connectedIps.split(";")) {
                    if (!ip.equals("EndOfIps")) {
                        postToBridge(ip, opcode, key);
                    }
                }
            }
        });
    }

    /** A copy of the catalog with the cook ended (22) or left out (33). */
    private static JSONArray applyOperation(JSONArray recipes, int opcode, String key) throws JSONException {
        // Builds a new array and copies a matched entry before setting EndOfCooking, so the array
        // passed in is not modified. Every entry with the key is ended (22) or dropped (33); an
        // absent key gives an equal copy.
        JSONArray result = new JSONArray();
        for (int i = 0; i < recipes.length(); i++) {
            JSONObject r = recipes.getJSONObject(i);
            if (r.getString("RecipeKey").equals(key)) {
                if (opcode == 33) {
                    continue;
                }
                r = new JSONObject(r.toString()).put("EndOfCooking", 1);
            }
            result.put(r);
        }
        return result;
    }

    /** Tells a bridge to end or delete a cook: Bridge.cgi with the same operation code. */
    private void postToBridge(String ip, int opcode, String key) {
        try {
            String postData = new JSONObject().put("OperationCode", opcode).put("RecipeKey", key).toString();
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + ip + ":1280/Bridge.cgi").openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            OutputStream os = conn.getOutputStream();
            os.write(postData.getBytes());
            os.close();
            // getResponseCode sends the request and waits for the reply; only the status code is
            // logged, and the body is not read.
            Log.d("NOWCOOKING", "Bridge.cgi " + postData + " --> " + conn.getResponseCode());
            conn.disconnect();
        } catch (IOException | JSONException e) {
            Log.d("NOWCOOKING", "Bridge.cgi post to " + ip + " failed: " + e);
        }
    }

    /** Writes the cook's three files from the bridge; a new RecipeDetail goes on to the alarm screens. */
    private void fetchRecipeFiles(String ip, String key) {
        for (String name : RECIPE_FILES) {
            try {
                String content = httpGet(ip, "/Recipe/" + key + "/" + name + ".json");
                // getExternalFilesDir creates the cook's folder if it does not exist yet.
                File file = new File(getExternalFilesDir(key), name + ".json");
                // Replies of zero or one character are skipped, and content equal to the stored
                // file is not rewritten, so showLatestReading runs only for new detail.
                if (content.length() > 1 && !content.equals(readFile(file))) {
                    writeFile(file, content);
                    if (name.equals("RecipeDetail")) {
                        showLatestReading(key, content);
                    }
                }
            } catch (IOException e) {
                Log.d("NOWCOOKING", "No " + name + ".json for " + key + ": " + e);
            }
        }
    }

    /** Hands the cook's latest internal reading to the alarm screens, as the other services do. */
    private void showLatestReading(String key, String detail) {
        try {
            JSONArray readings = new JSONObject(detail).getJSONArray("RecipeDetailInfo");
            if (readings.length() > 0) {
                // Passes the last row's InternalTemperature: rows of 50.0 then 62.5 hand over
                // 62.5; a row without that field ends in the catch.
                EarlyWarningMsgActivity.showIfReached(this, key, readings.getJSONObject(readings.length() - 1).getDouble("InternalTemperature"));
            }
        } catch (JSONException e) {
            Log.d("NOWCOOKING", "No readings for " + key + ": " + e);
        }
    }

    /** Marks the cook's readings as coming over Wi-Fi now (read by getRecordSource). */
    private void writeWifiSource(String key, int now) {
        File file = new File(getExternalFilesDir(key), "TempRecordSource.json");
        try {
            // An existing file keeps its bluetooth and cloud times, and only wifi is set to now; a
            // missing file gets 0 for both.
            JSONObject source = file.length() > 0 ? new JSONObject(readFile(file)) : new JSONObject().put("bluetooth", 0).put("cloud", 0);
            writeFile(file, source.put("wifi", now).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String httpGet(String ip, String path) throws IOException {
        return readUrl("http://" + ip + ":1280" + path);
    }

    /**
     * Package-visible for BridgeFirmwareCheck. Both timeouts are 3 seconds. Every line read gets a
     * trailing newline, so a one-line body "x" comes back as "x\n".
     */
    static String readUrl(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(3000);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append('\n');
            }
            reader.close();
            return content.toString();
        } finally {
            conn.disconnect();
        }
    }

    /** Reloads the catalog into recipeArray; true if it changed. */
    private boolean loadCatalog() {
        try {
            JSONArray recipes = readCatalog();
            // Compares serialised text, so a catalog rewritten with equal content counts as
            // unchanged.
            if (recipes.toString().equals(catalogText)) {
                return false;
            }
            catalogText = recipes.toString();
            recipeArray = recipes;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private JSONArray readCatalog() throws JSONException {
        File file = new File(getExternalFilesDir(null), "Recipe_all.json");
        // A missing file also has length 0, so missing and empty both give an empty catalog;
        // otherwise the file must hold an object with a Recipe array, or this throws.
        if (file.length() == 0) {
            return new JSONArray();
        }
        return new JSONObject(readFile(file)).getJSONArray("Recipe");
    }

    private void writeCatalog(JSONArray recipes) throws JSONException {
        writeFile(new File(getExternalFilesDir(null), "Recipe_all.json"), new JSONObject().put("Recipe", recipes).toString());
    }

    /** Waits for and takes the Recipe_all.json lock that TCPConnectService also uses. */
    static void lockCatalog() {
        // Checks the shared flag every 300 ms, then sets it. Callers must release it with
        // ExtenderService.setRunning(false) in a finally block, as each caller shown does.
        while (ExtenderService.isRunning()) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ExtenderService.setRunning(true);
    }

    /**
     * Both paths are canonicalised, so ".." parts and links are resolved before the prefix test.
     * For example, "a/../../b" ends outside and is refused. The added separator stops a sibling
     * such as "files2" from matching "files".
     */
    private boolean isWithinFilesDir(String key) {
        File base = getApplicationContext().getExternalFilesDir(null);
        if (base == null || key == null) return false;
        try {
            String basePath = base.getCanonicalPath();
            String target = new File(base, key).getCanonicalPath();
            return target.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or an unreadable folder, which ends the
        // recursion; delete results are not checked.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    static String readFile(File file) {
        // The buffer is sized from the file length; a missing file has length 0, fails on opening
        // and returns "".
        byte[] bytes = new byte[(int) file.length()];
        try {
            FileInputStream fis = new FileInputStream(file);
            fis.read(bytes);
            fis.close();
        } catch (IOException e) {
            return "";
        }
        return new String(bytes);
    }

    static void writeFile(File file, String content) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // A write failure is only logged, and the caller is not told.
            fos.write(content.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
