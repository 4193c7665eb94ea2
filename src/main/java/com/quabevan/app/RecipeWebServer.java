/*
 * Answers HTTP requests that it parses by hand on a ServerSocket, with one accepting thread and
 * one thread per connection. serve reads the request line, the headers (it uses only
 * Content-Length) and the body. It then either reads a file under the app's external files dir or
 * hands a POST /Bridge.cgi body to operate, and replies with Connection: close. operate merges the
 * sent fields into a cook's RecipeSetting.json and broadcasts ModifySetting. stop closes the
 * socket, which ends the accept loop.
 */
package com.quabevan.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;

/**
 * The web server of a phone that acts as an extender (started by ExtenderService on port 1280).
 * It answers in the paths of a bridge, from the files this phone keeps:
 * GET /StationInfo.json, GET /Recipe/Recipe.json (Recipe_all.json), GET /Recipe/key/name.json
 * (the cook's folder), and POST /Bridge.cgi with OperationCode 2 (new alarm settings for a cook,
 * sent by ActivityNewMs), which go into the cook's RecipeSetting.json.
 */
public class RecipeWebServer {

    private final int port;
    private final Context context;
    private ServerSocket serverSocket;
    /**
     * Intent action broadcast after each settings change, carrying AtTarget and MeatName.
     */
    private final String modifySettingAction = "ModifySetting";

    public RecipeWebServer(int port, Context context) {
        this.port = port;
        this.context = context;
    }

    public void start() throws IOException {
        // Binding happens on the caller's thread, so a port already in use makes start throw
        // IOException.
        final ServerSocket server = new ServerSocket(port);
        serverSocket = server;
        new Thread() {
            @Override
            public void run() {
                // Once stop closes the socket, accept throws, the throw is logged and isClosed
                // ends the loop. Other accept errors are logged too, and the loop keeps running.
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        new Thread() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }.start();
                    } catch (IOException e) {
                        Log.d("Robin", "Web server stopped.");
                    }
                }
            }
        }.start();
    }

    public void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = null;
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String[] request = readLine(in).split(" ");
            int length = 0;
            // Headers end at the first empty line. If the stream closes early, readLine returns
            // empty as well, so the loop still ends.
            for (String header = readLine(in); header.length() > 0; header = readLine(in)) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    // 15 is the length of "content-length:", so "Content-Length: 42" gives 42. A
                    // value that is not a number throws, and the catch drops the request.
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            for (int n = 0; n < length; ) {
                int r = in.read(body, n, length - n);
                if (r < 0) break;
                n += r;
            }
            // The query string is dropped, so "/StationInfo.json?x=1" is served as
            // "/StationInfo.json".
            String path = request.length > 1 ? request[1].split("\\?")[0] : "";
            File root = context.getExternalFilesDir(null);
            String answer = null;
            if (request[0].equals("POST") && path.equals("/Bridge.cgi")) {
                answer = operate(new JSONObject(new String(body))).toString();
            } else if (path.equals("/Recipe/Recipe.json")) {
                answer = readFile(new File(root, "Recipe_all.json"));
            } else if (path.startsWith("/Recipe/") || path.equals("/StationInfo.json")) {
                // "/Recipe/abc/name.json" maps to root/abc/name.json. "/StationInfo.json" keeps
                // its leading slash, and File still joins it as root/StationInfo.json.
                File file = new File(root, path.startsWith("/Recipe/") ? path.substring(8) : path);
                // Canonical paths resolve "..", so "/Recipe/../x" lands outside root and gets a
                // 404. root itself is never served.
                if (file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    answer = readFile(file);
                }
            }
            // A null answer, from an unknown path or a missing or out-of-root file, becomes a 404.
            // POST /Bridge.cgi always has an answer.
            byte[] content = (answer != null ? answer : "Not found").getBytes();
            OutputStream out = client.getOutputStream();
            out.write(((answer != null ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                    + "\r\nContent-Type: application/json\r\nContent-Length: " + content.length
                    + "\r\nConnection: close\r\n\r\n").getBytes());
            out.write(content);
            out.flush();
        } catch (IOException | JSONException | RuntimeException e) {
            Log.d("Robin", "Web server request failed: " + e);
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** OperationCode 2: the fields sent replace those in the cook's RecipeSetting.json. */
    private JSONObject operate(JSONObject in) throws JSONException, IOException {
        // A missing RecipeKey gives an empty string, which is refused with Result 0, the same as
        // any OperationCode other than 2.
        String key = in.optString("RecipeKey");
        File root = context.getExternalFilesDir(null);
        // The key must name a path strictly below root, so "." or "../x" gives Result 0.
        if (in.optInt("OperationCode") != 2 || key.length() == 0
                || !new File(root, key).getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            return new JSONObject().put("Result", 0);
        }
        // getExternalFilesDir(key) is the root/key folder and is created if absent.
        File file = new File(context.getExternalFilesDir(key), "RecipeSetting.json");
        String old = readFile(file);
        // A missing or empty file starts from an empty object, while text that is not JSON throws
        // before anything is written.
        JSONObject setting = old != null && old.length() > 0 ? new JSONObject(old) : new JSONObject();
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String name = it.next();
            // Each sent field except OperationCode is added or overwritten, RecipeKey included.
            // For example, {OperationCode:2, RecipeKey:"k", AtTarget:140} stores AtTarget 140 and
            // RecipeKey "k" in k/RecipeSetting.json.
            if (!name.equals("OperationCode")) setting.put(name, in.get(name));
        }
        GetNowCookingService.writeFile(file, setting.toString());
        context.sendBroadcast(new Intent(modifySettingAction)
                .putExtra("AtTarget", setting.optInt("AtTarget"))
                .putExtra("MeatName", setting.optString("MeatName")));
        return new JSONObject().put("Result", 1);
    }

    /**
     * Reads bytes up to "\n" or the end of the stream and drops every "\r", so header lines ending
     * in "\r\n" or "\n" both work.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return line.toString();
    }

    /** The file's text, or null when there is no such file. */
    private static String readFile(File file) {
        return file.isFile() ? GetNowCookingService.readFile(file) : null;
    }
}
