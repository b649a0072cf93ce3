/*
 * Stand-in for the payments server, which can't be had here: it listens on a loopback port, takes
 * the form POSTs on /api/odeme_alindi.php, keeps each record's fields in kayitlar and answers 200
 * with the record's running number.
 */
package odeme;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OdemeSunucusu {

    public final List<Map<String, String>> kayitlar = new ArrayList<Map<String, String>>();
    private final HttpServer sunucu;

    public OdemeSunucusu(int port) throws IOException {
        sunucu = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sunucu.createContext("/api/odeme_alindi.php", istek -> {
            Map<String, String> alanlar = new HashMap<String, String>();
            String govde = new String(istek.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String alan : govde.split("&")) {
                String[] parca = alan.split("=", 2);
                alanlar.put(URLDecoder.decode(parca[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(parca.length > 1 ? parca[1] : "", StandardCharsets.UTF_8));
            }
            byte[] cevap;
            synchronized (kayitlar) {
                kayitlar.add(alanlar);
                cevap = String.valueOf(kayitlar.size()).getBytes(StandardCharsets.UTF_8);
            }
            istek.sendResponseHeaders(200, cevap.length);
            istek.getResponseBody().write(cevap);
            istek.close();
        });
        sunucu.start();
    }

    public String adres() {
        return "http://127.0.0.1:" + sunucu.getAddress().getPort() + "/api/odeme_alindi.php";
    }

    public void durdur() {
        sunucu.stop(0);
    }
}
