// Stand-in for the app's server at app.example (the maker's own, which can't be had), for the tests.
// POST /image2result.php answers the name of the plain colour nearest to the photo's average colour
// (an empty answer when the body is no image); GET /stats.php keeps each query it gets.
// It serves HTTPS on loopback port 443 with the key the build makes; stubs/hosts points app.example here.
package example.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

public class AppServer {
    private final static String[] NAMES = { "black", "white", "red", "green", "blue", "yellow" };
    private final static Color[] COLOURS = { Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
    public final List<String> stats_queries = new CopyOnWriteArrayList<String>();
    public final HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);

    public AppServer () throws Exception {
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/image2result.php", new HttpHandler() {
            public void handle (HttpExchange exchange) throws IOException {
                BufferedImage image = ImageIO.read(exchange.getRequestBody());
                answer(exchange, image == null ? "" : nearestColour(image));
            }
        });
        https.createContext("/stats.php", new HttpHandler() {
            public void handle (HttpExchange exchange) throws IOException {
                answer(exchange, "");
                stats_queries.add(exchange.getRequestURI().getQuery());
            }
        });
        https.start();
    }

    private static String nearestColour (BufferedImage image) {
        // Scaling down to one pixel by area averaging gives the average colour.
        BufferedImage pixel = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        pixel.getGraphics().drawImage(image.getScaledInstance(1, 1, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        Color average = new Color(pixel.getRGB(0, 0));
        String nearest = null;
        int best = Integer.MAX_VALUE;

        for (int i = 0; i < COLOURS.length; i++) {
            int r = average.getRed() - COLOURS[i].getRed();
            int g = average.getGreen() - COLOURS[i].getGreen();
            int b = average.getBlue() - COLOURS[i].getBlue();
            int distance = r * r + g * g + b * b;

            if (distance < best) {
                best = distance;
                nearest = NAMES[i];
            }
        }

        return nearest;
    }

    private static void answer (HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
