// Stand-in for the face-match server that faceMatcherURL names (the real one can't be had here).
// A small HTTP server on 127.0.0.1: it takes the POST that matchFaces sends, {face1, face2 (Base64
// PNG), token, deviceData}, and answers {status, description, similarity}. The similarity is
// computed from the two images: both scaled to 32x32 grey, 1 - mean absolute difference / 255.
// Start: java -cp target/classes facematch.FaceMatchServer PORT TOKEN
package facematch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class FaceMatchServer {
  private static final int SIDE = 32;

  public static HttpServer start(int port, String token) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> handle(exchange, token));
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), args[1]);
    System.out.println("Face-match server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  private static void handle(HttpExchange exchange, String token) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String reply;
    if (!token.equals(field(body, "token"))) {
      reply = reply(1, "Invalid token", -1);
    } else {
      float[] face1 = grey(field(body, "face1"));
      float[] face2 = grey(field(body, "face2"));
      if (face1 == null || face2 == null) {
        reply = reply(2, "A face image could not be decoded", -1);
      } else {
        float difference = 0;
        for (int i = 0; i < face1.length; i++) difference += Math.abs(face1[i] - face2[i]);
        reply = reply(0, "Faces compared", 1 - difference / face1.length / 255);
      }
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String reply(int status, String description, float similarity) {
    return String.format(Locale.ROOT, "{\"status\":%d,\"description\":\"%s\",\"similarity\":%.4f}", status,
        description, similarity);
  }

  /** The string value of a top-level key, unescaped; null when it is missing. */
  private static String field(String json, String key) {
    Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"").matcher(json);
    if (!m.find()) return null;
    StringBuilder value = new StringBuilder();
    for (int i = m.end(); i < json.length(); i++) {
      char c = json.charAt(i);
      if (c == '"') return value.toString();
      if (c != '\\') {
        value.append(c);
        continue;
      }
      char escaped = json.charAt(++i);
      switch (escaped) {
        case 'n': value.append('\n'); break;
        case 'r': value.append('\r'); break;
        case 't': value.append('\t'); break;
        case 'b': value.append('\b'); break;
        case 'f': value.append('\f'); break;
        case 'u': value.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
        default: value.append(escaped);
      }
    }
    return null;
  }

  /** The image as 32x32 grey levels, or null when it can't be decoded. */
  private static float[] grey(String base64) {
    try {
      BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
      if (image == null) return null;
      BufferedImage small = new BufferedImage(SIDE, SIDE, BufferedImage.TYPE_BYTE_GRAY);
      Graphics2D g = small.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.drawImage(image, 0, 0, SIDE, SIDE, null);
      g.dispose();
      float[] levels = new float[SIDE * SIDE];
      small.getRaster().getPixels(0, 0, SIDE, SIDE, levels);
      return levels;
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }
}
