/*
 * Exercises the GMWMSServer module over HTTP. start runs StandInServer with only that module on a
 * free port, reads the chosen port back, and makes localhost the JVM's HTTP proxy, so the map
 * requests the module itself sends come back to the same server. get, report and map fetch a path
 * and check its Content-Type. box and GMWMSGoogleMaps recompute the module's zoom and tile
 * arithmetic, so pixel colours can be predicted. All tests share one server and its options; the
 * tests that switch MAP_REQUEST_TYPE or LOG_WMS_REQUESTS set them back in finally blocks.
 */
import ch.tormelia.appserver.GoogleMapsStandIn;
import ch.tormelia.appserver.StandInServer;
import ch.tormelia.transform.Transform;
import ch.tormelia.transform.TransformPoint;
import ch.tormelia.transform.TransformService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The module's requests through the stand-in server on a free port, which is also the JVM's HTTP
 * proxy for the Google Maps hosts.
 */
public class GMWMSServerTest
{
  private static StandInServer server;
  private static String base;

  @BeforeClass
  public static void start() throws Exception
  {
    Properties options = new Properties();
    options.setProperty("MODULES", "GMWMSServer");
    // Port 0 makes StandInServer take a free port and write it back into HTTP_PORT, which is read
    // again below.
    options.setProperty("HTTP_PORT", "0");
    server = new StandInServer(options);
    server.start();
    String port = ConfigDB.getOption("HTTP_PORT");
    base = "http://localhost:" + port;
    // Java's default http.nonProxyHosts exempts localhost, so requests to base go direct while
    // requests to other hosts reach the server as proxy requests.
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", port);
  }

  @AfterClass
  public static void stop()
  {
    server.stop();
  }

  /** the Content-Type, then the body */
  private static Object[] get(String path) throws Exception
  {
    // HttpURLConnection throws from getInputStream on a status of 400 or above, so every path
    // fetched here must succeed, error reports included.
    HttpURLConnection c = (HttpURLConnection)new URL(base + path).openConnection();
    try (InputStream in = c.getInputStream())
    {
      return new Object[] {c.getContentType(), in.readAllBytes()};
    }
  }

  private static String report(String path) throws Exception
  {
    Object[] answer = get(path);
    assertEquals("application/xml", answer[0]);
    String body = new String((byte[])answer[1], "UTF-8");
    // The body is the assertion message, so a failure shows what the module answered.
    assertTrue(body, body.contains("<ServiceExceptionReport"));
    return body;
  }

  private static BufferedImage map(String query) throws Exception
  {
    Object[] answer = get("/GMWMS?REQUEST=GetMap&" + query);
    assertEquals("image/png", answer[0]);
    // ImageIO.read gives null for bytes it cannot decode, which then fails at the first pixel
    // access.
    return ImageIO.read(new ByteArrayInputStream((byte[])answer[1]));
  }

  /** the EPSG:21781 box in EPSG:3785 as getMap takes it: min x, min y, max x, max y, metres a pixel */
  private static double[] box(double x1, double y1, double x2, double y2, int width, int height)
  {
    // Both corners are converted through the server's transform script. The min/max pairs put the
    // box in order whichever way each axis runs in EPSG:3785. b[4] is the finer of the two
    // metre-per-pixel ratios; in EPSG:21781, 2000 m / 512 px and 1500 m / 384 px both give 3.906.
    TransformService.init(base);
    TransformPoint p1 = TransformService.EPSG(21781, 3785, x1, y1, 0);
    TransformPoint p2 = TransformService.EPSG(21781, 3785, x2, y2, 0);
    double[] b = {Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.max(p1.x, p2.x), Math.max(p1.y, p2.y), 0};
    b[4] = Math.min((b[2] - b[0]) / width, (b[3] - b[1]) / height);
    return b;
  }

  @Test
  public void errorsAnswerServiceExceptionReports() throws Exception
  {
    assertTrue(report("/GMWMS?SERVICE=WMS").contains("parameter REQUEST is missing !"));
    assertTrue(report("/GMSWMS?REQUEST=GetFeatureInfo").contains("unsupported REQUEST GetFeatureInfo"));
    // With SRS absent, the report names it as -1.
    assertTrue(report("/GMWMS?REQUEST=GetMap&BBOX=0,0,1,1").contains("missing or unsupported SRS=-1"));
    assertTrue(report("/GMWMS?REQUEST=GetMap&SRS=EPSG:21781&BBOX=0,0,1,1&WIDTH=10&HEIGHT=10")
               .contains("parameter LAYERS is missing !"));
    // A width of 100000 is rejected, while 10 passes in the requests before and after.
    assertTrue(report("/GMWMS?REQUEST=GetMap&SRS=EPSG:21781&BBOX=0,0,1,1&WIDTH=100000&HEIGHT=10")
               .contains("parameter WIDTH invalid !"));
    String unknown = report("/GMWMS?REQUEST=GetMap&SRS=EPSG:21781&BBOX=0,0,1,1&WIDTH=10&HEIGHT=10&LAYERS=roadmap,streets");
    assertTrue(unknown, unknown.contains("unknown LAYERS ! unknown layers: streets. avaiable layers: "));
    // The report of an unknown layer also lists each supported layer.
    for (String layer : new String[] {"roadmap", "satellite", "hybrid", "terrain"}) assertTrue(unknown.contains(layer));
  }

  @Test
  public void getCapabilitiesRelaysTheShippedDocument() throws Exception
  {
    // The file is read relative to the working directory and must match the answer byte for byte.
    byte[] document = Files.readAllBytes(Paths.get("www/gmwms/getCapabilities.igs"));
    ConfigDB.setOption("GETCAPABILITIES_SCRIPT", "/gmwms/none.igs");
    // Both spellings of the request must give the same document.
    for (String request : new String[] {"GetCapabilities", "capabilities"})
    {
      Object[] answer = get("/GMWMS?SERVICE=WMS&REQUEST=" + request);
      assertEquals("application/xml", answer[0]);
      assertArrayEquals(document, (byte[])answer[1]);
    }
  }

  @Test
  public void tiledGetMapDrawsTheTilesInPlace() throws Exception
  {
    // Tile mode is on only for this one request; finally puts STATIC back so the static-map test
    // is unaffected.
    ConfigDB.setOption("MAP_REQUEST_TYPE", "tile");
    BufferedImage img;
    try
    {
      img = map("SRS=EPSG:21781&BBOX=599000,199000,601000,200500&WIDTH=512&HEIGHT=384&LAYERS=roadmap&FORMAT=image/png");
    }
    finally
    {
      ConfigDB.setOption("MAP_REQUEST_TYPE", "STATIC");
    }
    assertEquals(512, img.getWidth());
    assertEquals(384, img.getHeight());
    double[] b = box(599000, 199000, 601000, 200500, 512, 384);
    // A module object built with null is used here only for its zoom and tile arithmetic.
    GMWMSGoogleMaps gm = new GMWMSGoogleMaps(null);
    int zoom = gm.getZoomfromResolution("roadmap", b[4]);
    double tile = gm.getMapTileSizeMeter(zoom);
    Set tiles = new HashSet();
    // pixels clear of their tile's edges and of its text at the top
    for (int x = 0; x < 512; x += 8) for (int y = 0; y < 340; y += 8)
    {
      double mx = b[0] + x * b[4];
      double my = b[1] + y * b[4];
      long tx = gm.getMapTileIndexXfromMeter(zoom, mx);
      long ty = gm.getMapTileIndexYfromMeter(zoom, my);
      // Samples within 3% of a tile's left, right or bottom edge, or within 10% of its top, where
      // z/x/y is written, are skipped. The loop stops at y 340 to stay clear of the logo.
      if (mx / tile - tx < 0.03 || mx / tile - tx > 0.97 || my / tile - ty < 0.1 || my / tile - ty > 0.97) continue;
      // The tile colour depends on the host and path of the tile's first URL as well as on x, y
      // and z.
      URL u = new URL((String)gm.getMapTileURLS("roadmap", zoom, tx, ty).get(0));
      assertEquals("tile " + tx + "/" + ty + " at " + x + "/" + y,
                   GoogleMapsStandIn.tileColor(u.getHost() + u.getPath(), tx, ty, zoom), img.getRGB(x, y) & 0xffffff);
      tiles.add(tx + "/" + ty);
    }
    // At least four distinct tiles must have been checked, so several tiles are proven to be
    // placed correctly and not just one.
    assertTrue(tiles.toString(), tiles.size() >= 4);
    // This point lies 15 + 22 pixels above the bottom edge, inside the logo.
    assertEquals(GoogleMapsStandIn.LOGO_COLOR, img.getRGB(17, 384 - 15 - 22) & 0xffffff);
  }

  @Test
  public void staticGetMapCentresTheScaledMap() throws Exception
  {
    String query = "SRS=EPSG:21781&BBOX=598000,198000,602000,201000&WIDTH=512&HEIGHT=384&LAYERS=satellite&FORMAT=image/";
    BufferedImage img = map(query + "png");
    double[] b = box(598000, 198000, 602000, 201000, 512, 384);
    GMWMSGoogleMaps gm = new GMWMSGoogleMaps(null);
    // The zoom from the resolution is lowered until one static map covers the longer side of the
    // box. half is a quarter of the static map's width after scaling to the output resolution.
    int zoom = gm.getZoomfromResolution("satellite", b[4]);
    while (gm.getMapStaticSizeMeter(zoom) < Math.max(b[2] - b[0], b[3] - b[1])) zoom--;
    // the static map's middle half, in the inverse colour, spans half of its scaled size
    int half = (int)(gm.getMapStaticSizePixel(zoom) * gm.getResolutionfromZoom(zoom) / b[4] / 4);
    int color = GoogleMapsStandIn.staticColor("satellite", zoom);
    // The centre pixel of the 512 × 384 image must fall in the inverted middle.
    assertEquals(~color & 0xffffff, img.getRGB(256, 192) & 0xffffff);
    for (int d : new int[] {-1, 1})
    {
      // Three pixels inside and three pixels outside each edge of the inner half pin the scaling
      // and the centring to within 3 pixels.
      assertEquals(~color & 0xffffff, img.getRGB(256 + d * (half - 3), 192) & 0xffffff);
      assertEquals(color, img.getRGB(256 + d * (half + 3), 192) & 0xffffff);
      assertEquals(~color & 0xffffff, img.getRGB(256, 192 + d * (half - 3)) & 0xffffff);
      assertEquals(color, img.getRGB(256, 192 + d * (half + 3)) & 0xffffff);
    }
    assertEquals(GoogleMapsStandIn.LOGO_COLOR, img.getRGB(17, 384 - 15 - 22) & 0xffffff);

    // JPEG is lossy, so only the width is checked and not the colours.
    Object[] jpeg = get("/GMWMS?REQUEST=GetMap&" + query + "jpeg");
    assertEquals("image/jpeg", jpeg[0]);
    assertEquals(512, ImageIO.read(new ByteArrayInputStream((byte[])jpeg[1])).getWidth());
  }

  @Test
  public void transformServiceConvertsThroughTheServer()
  {
    TransformService.init(base);
    // 600000/200000 lies at 7.438632 E, 46.951083 N
    TransformPoint expected = Transform.EPSG(4326, 3785, 7.438632, 46.951083, 0);
    TransformPoint p = TransformService.EPSG(21781, 3785, 600000, 200000, 0);
    // A tolerance of 1 metre in EPSG:3785, then 1e-5 degrees on the way back.
    assertEquals(expected.x, p.x, 1);
    assertEquals(expected.y, p.y, 1);
    p = TransformService.EPSG(3785, 4326, p);
    assertEquals(7.438632, p.x, 1e-5);
    assertEquals(46.951083, p.y, 1e-5);
    // An unknown target system yields null, not an exception.
    assertNull(TransformService.EPSG(21781, 999999, 600000, 200000, 0));
  }

  @Test
  public void requestsAreLoggedOnlyWhenSwitchedOn() throws Exception
  {
    Vector logged = new Vector();
    Handler h = new Handler()
    {
      public void publish(LogRecord r)
      {
        // Only the module's request messages are kept, so other log lines don't disturb the count.
        if (r.getMessage().startsWith("WMS request")) logged.add(r.getMessage());
      }

      public void flush()
      {
      }

      public void close()
      {
      }
    };
    Logger.getLogger(GMWMSServer.LogID).addHandler(h);
    try
    {
      // Logging is off by default here, so this request must leave no trace.
      report("/GMWMS?REQUEST=Quiet");
      ConfigDB.setOption("LOG_WMS_REQUESTS", "ON");
      report("/GMWMS?REQUEST=Loud");
    }
    finally
    {
      ConfigDB.setOption("LOG_WMS_REQUESTS", "OFF");
      Logger.getLogger(GMWMSServer.LogID).removeHandler(h);
    }
    // Exactly one message is expected, carrying the full request URL.
    assertEquals("[WMS request " + base + "/GMWMS?REQUEST=Loud received.]", logged.toString());
  }

  @Test
  public void globalURLFollowsHostURLThenHostThenLocalhost()
  {
    Properties options = new Properties();
    options.setProperty("HTTP_PORT", "8081");
    // The module's app is swapped for a server that is never started and has port 8081, so
    // ConfigDB reads its options from it; finally restores the running server.
    ch.tormelia.appserver.module.AppServer app = GMWMSServer.app;
    GMWMSServer.app = new StandInServer(options);
    try
    {
      // With neither HOST nor HOST_URL set, the global URL is localhost with the port.
      assertEquals("http://localhost:8081", ConfigDB.getGlobalURL());
      ConfigDB.setOption("HOST", "maps.example.org");
      // HOST replaces only the host name and keeps the port.
      assertEquals("http://maps.example.org:8081", ConfigDB.getGlobalURL());
      ConfigDB.setOption("HOST_URL", "https://example.org/wms");
      // HOST_URL is used whole and takes precedence over HOST.
      assertEquals("https://example.org/wms", ConfigDB.getGlobalURL());
      // The local URL ignores both settings.
      assertEquals("http://localhost:8081", ConfigDB.getLocalURL());
    }
    finally
    {
      GMWMSServer.app = app;
    }
  }

  @Test
  public void zoomFromResolutionIsCappedPerLayer()
  {
    GMWMSGoogleMaps gm = new GMWMSGoogleMaps(null);
    // At 1 metre per pixel, satellite reaches zoom 18, but a list that includes roadmap stops at
    // 17.
    assertEquals(18, gm.getZoomfromResolution("satellite", 1.0));
    assertEquals(17, gm.getZoomfromResolution("satellite,roadmap", 1.0));
    // An unknown layer at 0.001 metres per pixel stops at 23.
    assertEquals(23, gm.getZoomfromResolution("unknown", 0.001));
  }
}
