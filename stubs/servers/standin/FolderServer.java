/*
 * What the bridge and cloud stand-ins share: a folder that holds their state, GET of any file in
 * it, and POST bodies handed to the stand-in's own operations. Written for this project's runs
 * and tests.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

abstract class FolderServer {

    protected final File dir;

    FolderServer(File dir) {
        this.dir = dir;
    }

    public File getDir() {
        return dir;
    }

    /** The answer to a POST of body to path, or null where the path is served as a file. */
    abstract JSONObject post(String path, String body) throws JSONException, IOException;

    /** The file path in the folder that a request path reads. */
    String filePath(String path) {
        return path;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = filePath(ex.getRequestURI().getPath());
        int code = 200;
        byte[] body;
        try {
            JSONObject answer = "POST".equals(ex.getRequestMethod())
                    ? post(path, new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)) : null;
            if (answer != null) {
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                File f = new File(dir, path);
                if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath()) || !f.isFile()) {
                    code = 404;
                    body = "Not found".getBytes(StandardCharsets.UTF_8);
                } else {
                    synchronized (this) { // not while an operation rewrites it
                        body = Files.readAllBytes(f.toPath());
                    }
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
