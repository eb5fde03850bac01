package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the sign-in and upload service at app_default_url, which can't be had here. It
 * answers the app's POSTs as "command=N&error=0&success=1|0": command 0 logs in (a known company,
 * user and password), 1 uploads (multipart; the credentials are checked and each file is stored
 * under its file name in the upload folder), 2 resets a password (a known company and user with
 * that mail). The accounts file holds one account a line: company;user;password;mail.
 * Run: java stubs/server/SqkServer.java PORT ACCOUNTS UPLOAD_FOLDER
 */
public class SqkServer {

    private final List<String> accounts;
    private final File uploads;

    private SqkServer(File accounts, File uploads) throws IOException {
        this.accounts = Files.readAllLines(accounts.toPath(), StandardCharsets.UTF_8);
        this.uploads = uploads;
        uploads.mkdirs();
    }

    public static HttpServer start(int port, File accounts, File uploads) throws IOException {
        final SqkServer sqk = new SqkServer(accounts, uploads);
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", exchange -> sqk.handle(exchange));
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("SqkServer on http://localhost:" + args[0] + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> fields = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        if (type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), fields, files);
        } else {
            for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String command = String.valueOf(fields.get("command"));
        boolean success;
        if (command.equals("0")) {
            success = known(fields.get("firm"), fields.get("username"), fields.get("password"), null);
        } else if (command.equals("2")) {
            success = known(fields.get("firm"), fields.get("username"), null, fields.get("mail"));
        } else if (command.equals("1")) {
            success = known(fields.get("firm"), fields.get("username"), fields.get("password"), null)
                    && !files.isEmpty();
            if (success) {
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    Files.write(new File(uploads, new File(file.getKey()).getName()).toPath(), file.getValue());
                }
            }
        } else {
            success = false;
        }
        byte[] reply = ("command=" + command + "&error=0&success=" + (success ? 1 : 0)).getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** An account line company;user;password;mail that matches; a null field is not compared. */
    private boolean known(String firm, String user, String password, String mail) {
        for (String line : accounts) {
            String[] account = line.split(";", -1);
            if (account.length == 4 && account[0].equals(firm) && account[1].equals(user)
                    && (password == null || account[2].equals(password))
                    && (mail == null || account[3].equalsIgnoreCase(mail))) {
                return true;
            }
        }
        return false;
    }

    /** Parts are "--boundary CRLF headers CRLF CRLF content CRLF"; the last delimiter ends in "--". */
    private static void multipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int at = text.indexOf(delimiter);
        while (at >= 0 && !text.startsWith("--", at + delimiter.length())) {
            int start = at + delimiter.length() + 2;
            int end = text.indexOf("\r\n" + delimiter, start);
            int split = text.indexOf("\r\n\r\n", start);
            if (end < 0 || split < 0 || split > end) {
                return;
            }
            String headers = text.substring(start, split);
            String content = text.substring(split + 4, end);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                files.put(fileName, content.getBytes(StandardCharsets.ISO_8859_1));
            } else if (name != null) {
                // each field part says charset=UTF-8
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            at = end + 2;
        }
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + key + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int start = at + key.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
