/*
 * Stand-in for the usage-report server (the code's own address, https://stats.example:8000/report/,
 * cannot be had here). A small HTTP server on this machine (127.0.0.1, a free port) that takes each
 * request, keeps its method, path and body, and answers 200 OK. The app is pointed at it through the
 * "stats_report_url" setting (Prefs.saveString(context, "stats_report_url", server.url())).
 */
package it.selretra.app.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ReportServerStub implements Runnable {

    /** One request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    private final ServerSocket socket;
    private final List<Request> requests = new ArrayList<Request>();

    private ReportServerStub() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static ReportServerStub start() throws IOException {
        ReportServerStub server = new ReportServerStub();
        Thread thread = new Thread(server, "ReportServerStub");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/report/";
    }

    /** The requests received so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    public void stop() throws IOException {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                InputStream in = client.getInputStream();
                String requestLine = readLine(in);
                int length = 0;
                for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                    if (header.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(header.substring(15).trim());
                    }
                }
                byte[] body = new byte[length];
                for (int read = 0; read < length; ) {
                    int n = in.read(body, read, length - read);
                    if (n < 0) break;
                    read += n;
                }
                String[] parts = requestLine.split(" ");
                synchronized (requests) {
                    requests.add(new Request(parts[0], parts.length > 1 ? parts[1] : "",
                            new String(body, StandardCharsets.UTF_8)));
                }
                OutputStream out = client.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nOK"
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException | RuntimeException e) {
                // a broken request or the socket closed by stop(): go on or leave the loop
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return line.toString("US-ASCII");
    }
}
