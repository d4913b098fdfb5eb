/*
 * STAND-IN: not MediaWiki. A small local replacement for MediaWiki's Special:Export, so that
 * WikiRetriever can run on this machine. It answers a POST whose form field "pages" holds titles,
 * one a line, from wikitext files: pagesFolder/<wiki>/<title>.txt, where <wiki> is the request
 * path ("/eng" reads pagesFolder/eng) and spaces in the title are underscores in the file name.
 * A page whose text starts "#REDIRECT [[X]]" gets <redirect title="X"/>; unknown titles are left
 * out of the answer.
 */
package si.valvivel.ailab.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WikiExportStub {
    private static final Pattern REDIRECT = Pattern.compile("^#REDIRECT\\s*\\[\\[([^\\]|]+)", Pattern.CASE_INSENSITIVE);

    /** Starts the stand-in on port (0 takes a free one) of 127.0.0.1. */
    public static HttpServer start(int port, File pagesFolder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, pagesFolder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File pagesFolder) throws IOException {
        String wiki = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String pages = "";
        for (String field : body.split("&")) {
            if (field.startsWith("pages=")) {
                pages = URLDecoder.decode(field.substring("pages=".length()), StandardCharsets.UTF_8);
            }
        }

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mediawiki>");
        for (String title : pages.split("\n")) {
            File f = new File(new File(pagesFolder, wiki), title.trim().replace(' ', '_') + ".txt");
            if (title.trim().isEmpty() || !f.isFile()) {
                continue;
            }
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            xml.append("<page><title>").append(escape(title.trim().replace('_', ' '))).append("</title>");
            Matcher m = REDIRECT.matcher(text);
            if (m.find()) {
                xml.append("<redirect title=\"").append(escape(m.group(1).trim().replace('_', ' '))).append("\"/>");
            }
            xml.append("<revision><text xml:space=\"preserve\">").append(escape(text)).append("</text></revision></page>");
        }
        xml.append("</mediawiki>");

        byte[] answer = xml.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Arguments: port, pages folder. */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Special:Export stand-in on http://localhost:" + args[0] + "/<wiki>, pages from " + args[1]);
    }
}
