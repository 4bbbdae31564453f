/*
 * Serves 5000 random bytes from an in-process HTTP server on the loopback address and checks that
 * the action, built through its factory, then verified and executed, saves them byte for byte. The
 * cases cover a destination inside folders that do not exist yet, one ending in a slash, a bare
 * file name, and verify refusing a missing source or an empty destination.
 */
package flux;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prisato.FlowChartImpl;

class HttpFileTransferActionTest {
  @TempDir
  Path dir;

  private final FlowChartImpl flowChart = new FlowChartImpl();
  private final byte[] body = new byte[5000];
  private HttpServer server;
  private String url;

  @BeforeEach
  void startServer() throws Exception {
    // Seed 7 fills the body with the same bytes on every run.
    new Random(7).nextBytes(body);
    // Port 0 lets the system pick a free port, which is read back when the URL is built; backlog 0
    // takes the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/files/report.bin", exchange -> {
      // Giving the exact length makes the server send a fixed-length body rather than chunked
      // encoding.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort()
        + "/files/report.bin";
  }

  @AfterEach
  void stopServer() {
    server.stop(0);
  }

  private HttpFileTransferAction makeAction(String source, String destination) {
    HttpFileTransferActionFactory factory = new HttpFileTransferActionFactory();
    factory.init(flowChart);
    HttpFileTransferAction action = factory.makeHttpFileTransferAction("http");
    action.setSource(source);
    action.setDestination(destination);
    return action;
  }

  private void run(HttpFileTransferAction action) throws Exception {
    action.verify();
    action.execute(new FlowContext(flowChart, "http"));
  }

  @Test
  void savesBodyToNamedFileInNewFolders() throws Exception {
    Path destination = dir.resolve("a/b/saved.bin");
    run(makeAction(url, destination.toString()));
    assertArrayEquals(body, Files.readAllBytes(destination));
  }

  @Test
  void destinationEndingInSlashTakesUrlFileName() throws Exception {
    // The in folder does not exist yet; with the trailing slash the file is expected to take
    // report.bin, the last part of the URL path.
    run(makeAction(url, dir + "/in/"));
    assertArrayEquals(body, Files.readAllBytes(dir.resolve("in/report.bin")));
  }

  @Test
  void plainFileNameLandsInWorkingFolder() throws Exception {
    Path saved = Path.of("http-transfer-test.bin");
    try {
      run(makeAction(url, saved.toString()));
      assertArrayEquals(body, Files.readAllBytes(saved));
    } finally {
      Files.deleteIfExists(saved);
    }
  }

  @Test
  void verifyWantsSourceAndDestination() {
    // The method reference calls makeAction at once, so only verify runs inside assertThrows.
    assertThrows(EngineException.class, makeAction(null, dir.toString() + "/x")::verify);
    assertThrows(EngineException.class, makeAction(url, "")::verify);
  }
}
