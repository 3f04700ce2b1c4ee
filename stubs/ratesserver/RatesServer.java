/*
 * Stand-in for the European Central Bank's daily reference rates server, which can't be reached
 * here. It answers the request for eurofxref-daily.xml with the same XML format (an envelope
 * holding Cube elements with currency and rate attributes, rates per 1 EUR, and the date), built
 * from a rates file of lines "CODE RATE", e.g. "USD 1.0812". The app reaches it without a change
 * to its URL through the JVM's standard proxy properties: -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT.
 * Run: java stubs/ratesserver/RatesServer.java RATES_FILE [PORT]
 */
package ratesserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

public class RatesServer {

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static HttpServer start(final Path ratesFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body;
                int status = 200;
                if (exchange.getRequestURI().getPath().endsWith("/eurofxref-daily.xml")) {
                    body = ratesXml(ratesFile).getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "text/xml");
                } else {
                    status = 404;
                    body = "not found".getBytes(StandardCharsets.UTF_8);
                }
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    static String ratesXml(Path ratesFile) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<gesmes:Envelope xmlns:gesmes=\"http://www.gesmes.org/xml/2002-08-01\"")
                .append(" xmlns=\"http://www.ecb.int/vocabulary/2002-08-01/eurofxref\">\n")
                .append("\t<gesmes:subject>Reference rates</gesmes:subject>\n")
                .append("\t<Cube>\n\t\t<Cube time='").append(LocalDate.now()).append("'>\n");
        for (String line : Files.readAllLines(ratesFile, StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2)
                xml.append("\t\t\t<Cube currency='").append(parts[0]).append("' rate='").append(parts[1]).append("'/>\n");
        }
        return xml.append("\t\t</Cube>\n\t</Cube>\n</gesmes:Envelope>\n").toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        HttpServer server = start(Paths.get(args[0]), port);
        System.out.println("Rates server on 127.0.0.1:" + server.getAddress().getPort() + " serving " + args[0]);
    }
}
