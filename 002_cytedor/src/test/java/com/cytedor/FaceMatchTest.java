/*
 * Tests the matcher's server-backed comparison against a local HTTP server. A FaceMatchServer
 * gives real scores, and a hand-made server records request bodies and replies without a score.
 * Results arrive only through the listener's finished event, so finish pumps the main looper,
 * checks the processing dialog is gone and clears events for the next call. Status codes seen here
 * are 0 with a similarity, 120 for a reply without a score or no server, and 130 and 131 when
 * face1 or face2 has no face.
 */
package com.cytedor;

import static com.cytedor.CaptureHarness.events;
import static com.cytedor.CaptureHarness.face;
import static com.cytedor.CaptureHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import com.sun.net.httpserver.HttpServer;
import facematch.FaceMatchServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceMatchTest {
  private static final Bitmap PHOTO = face(400, 500, 200, 250, 200);
  private HttpServer server;

  @After
  public void stopServer() {
    if (server != null) server.stop(0);
  }

  private CaptureHarness hostFor(HttpServer server) throws Exception {
    CaptureHarness harness = new CaptureHarness(true);
    // Both servers bind port 0, so the system picks a free port and the URL uses the one actually
    // bound.
    harness.matcher.faceMatcherURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    harness.matcher.faceMatcherToken = "secret";
    return harness;
  }

  private static String finish() throws InterruptedException {
    assertTrue(waitFor(5000, () -> events.stream().anyMatch(e -> e.startsWith("finished"))));
    // The processing dialog must already be cleared by the time finished is reported.
    assertNull(SDKGlobal.Companion.getProcessingDialog());
    String finished = events.get(events.size() - 1);
    // Clearing lets the next finish call see only the next result.
    events.clear();
    return finished;
  }

  private static float similarity(String finished) {
    assertTrue(finished, finished.startsWith("finished 0 "));
    // The similarity is the last space-separated field of the finished event.
    return Float.parseFloat(finished.substring(finished.lastIndexOf(' ') + 1));
  }

  @Test
  public void matchesTwoPhotos() throws Exception {
    server = FaceMatchServer.start(0, "secret");
    CaptureHarness harness = hostFor(server);
    harness.matcher.matchFaces(harness.host, PHOTO, PHOTO);
    // matchFaces returns with the dialog already showing; the result comes later on the main
    // looper.
    assertTrue(SDKGlobal.Companion.getProcessingDialog().isShowing());
    float same = similarity(finish());
    harness.matcher.matchFaces(harness.host, PHOTO, face(400, 500, 150, 300, 260));
    float other = similarity(finish());
    // The same photo twice must score 1 within 0.001. A face moved and enlarged scores lower but
    // above 0.
    assertEquals(1f, same, 0.001f);
    assertTrue(other > 0 && other < same);
  }

  @Test
  public void requestRepliesAndFaultsReachTheHost() throws Exception {
    List<String> bodies = new ArrayList<>();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // A reply with status 0 but no score field is reported to the host as status 120.
      byte[] reply = "{\"status\":0,\"description\":\"no score\"}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    server.start();
    CaptureHarness harness = hostFor(server);
    // The fourth argument sets the sent image's shorter side, here 100 px.
    harness.matcher.matchFaces(harness.host, PHOTO, PHOTO, 100);
    assertTrue(finish().startsWith("finished 120 "));
    JSONObject request = new JSONObject(bodies.get(0));
    // face1 travels as a base64-encoded image inside the JSON body.
    byte[] png = Base64.decode(request.getString("face1"), Base64.DEFAULT);
    Bitmap sent = BitmapFactory.decodeByteArray(png, 0, png.length);
    assertEquals(100, Math.min(sent.getWidth(), sent.getHeight()));
    assertEquals("secret", request.getString("token"));
    // The request carries the app's package name in deviceData.
    assertEquals("com.cytedor.fmatcher", request.getJSONObject("deviceData").getString("appBundle"));

    // A photo with no face is refused before any request.
    Bitmap dark = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
    // An all-black picture has no face. face1 fails with 130 and face2 with 131, and neither
    // reaches the server, as the body count stays at 1.
    dark.eraseColor(Color.BLACK);
    harness.matcher.matchFaces(harness.host, dark, PHOTO);
    assertTrue(finish().startsWith("finished 130 Face not found in parameter face1"));
    harness.matcher.matchFaces(harness.host, PHOTO, dark);
    assertTrue(finish().startsWith("finished 131 Face not found in parameter face2"));
    assertEquals(1, bodies.size());

    // With the server stopped the connection fails, which is also reported as 120.
    server.stop(0);
    harness.matcher.matchFaces(harness.host, PHOTO, PHOTO);
    assertTrue(finish().startsWith("finished 120 "));
  }

  @Test
  public void capturesThenMatches() throws Exception {
    server = FaceMatchServer.start(0, "secret");
    CaptureHarness harness = hostFor(server);
    // The given picture is matched against the captured face; the same 200 px face is then fed as
    // camera frames.
    harness.matcher.captureAndMatch(harness.host, false, face(480, 640, 240, 320, 200));
    FMFaceCaptureActivity screen = harness.openScreen();
    byte[] frame = CaptureHarness.frameOf(face(480, 640, 240, 320, 200));
    assertTrue(CaptureHarness.feed(screen, frame, 8000, () -> events.stream().anyMatch(e -> e.startsWith("finished"))));
    // The order must be opened, captured, then finished with a similarity above 0.9.
    assertEquals("captured", events.get(1));
    assertTrue(similarity(events.get(2)) > 0.9f);
    assertTrue(screen.isFinishing());
  }
}
