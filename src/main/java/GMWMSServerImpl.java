/*
 * Serves WMS-style GetMap and GetCapabilities requests over HTTP. execute copies the request
 * environment and parameters into upper-case keyed tables and dispatches on the REQUEST parameter.
 * getMap validates the parameters and transforms the bounding box into SRS_GOOGLE. It then picks a
 * zoom from the requested resolution, paints static map images or tiles fetched by URL into one
 * BufferedImage, and encodes it. getCapabilities forwards the query string to a local script. Both
 * paths hand their bytes to sendURLContent through the shared contentbuffer field, and every
 * failure is answered with an XML exception report from sendError.
 */
import ch.tormelia.appserver.http.HTTPMessage;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.transform.TransformPoint;
import ch.tormelia.transform.TransformService;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

public class GMWMSServerImpl
{   
  /**
   * Only these four EPSG codes pass the SRS check in getMap; SRS_GOOGLE is the system every
   * bounding box is transformed into before zoom and tile maths.
   */
  private static int SRS_WGS84 = 4326;
  private static int SRS_LI_LV03 = 21780;
  private static int SRS_CH_LV03 = 21781;
  private static int SRS_GOOGLE = 3785; 
  /**
   * Upper limit, in pixels, for both WIDTH and HEIGHT of the output image.
   */
  private static int MAX_SIZE = 4096;

  /**
   * Set by execute on each call; getMap, getCapabilities and sendError all read these, so execute
   * must run first.
   */
  private Request      request      = null;
  private Hashtable    env          = null;
  private Hashtable    params       = null;
  /**
   * Response body handed from getURLContent or getMap to sendURLContent; it is reset to null after
   * each send.
   */
  private byte []      contentbuffer = null;

  /**
   * Builds a WMS 1.3.0 ServiceExceptionReport in memory and sends it with its exact length, then
   * logs the message; a null message is written as the text "null". Any write failure is
   * swallowed, so callers always just return afterwards.
   */
  private void sendError(String message)
  {
    try
    {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      b.write("<?xml version =\"1.0\" encoding=\"UTF-8\"?>\n".getBytes());
      b.write("<ServiceExceptionReport version=\"1.3.0\"\n".getBytes());
      b.write("  xmlns=\"http://www.opengis.net/ogc\"\n".getBytes());
      b.write("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n".getBytes());
      b.write("  xsi:SchemaLocation=\"http://schemas.opengis.net/wms/1.3.0/exceptions_1_3_0.xsd\">\n".getBytes());
      b.write("  <ServiceException>\n".getBytes());
      // split any CDATA terminator so the message cannot close the section
      b.write(("    <![CDATA[" + String.valueOf(message).replace("]]>", "]]]]><![CDATA[>") + "]]>").getBytes());
      b.write("  </ServiceException>\n".getBytes());
      b.write("</ServiceExceptionReport>".getBytes());
      OutputStream out = request.getOutputStream();
      byte [] buffer = b.toByteArray();
      // Errors are sent with HTTP status 200 and an XML content type, so clients must inspect the
      // body to detect failure.
      HTTPMessage.writeResponseHeader(out, 200, ".xml",  buffer.length);
      out.write(buffer);
      out.flush();
      Log.error(message);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Fetches a URL into contentbuffer, forwarding the caller's Authorization header if present. It
   * returns true only when a body of positive declared length was read; on every false return an
   * error report has already been sent.
   */
  private boolean getURLContent(String url, String format)
  {
    contentbuffer = null;
    InputStream in = null;
    try
    {
      URLConnection uc = (new URL(url)).openConnection();
      String authorization = (String) env.get("AUTHORIZATION");
      if (authorization != null) uc.setRequestProperty("Authorization", authorization);
      in = uc.getInputStream();
      int length = uc.getContentLength();
      String type = uc.getContentType();
      // A text response to a URL containing "reqid=image1" means the backend answered with a
      // message instead of an image.
      if (url.toLowerCase().indexOf("reqid=image1") >= 0 && type.toLowerCase().startsWith("text"))
      {
        in.close();
        sendError("no map generated");
        return false;
      }
      // Also covers servers that send no Content-Length, since getContentLength returns -1 then.
      if (length <= 0)
      {
        in.close();
        sendError("no data found");
        return false;
      }
      int lengthr = 0;
      contentbuffer = new byte[length]; 
      // read may return fewer bytes than asked, so this loops until the declared length is filled
      // or the stream ends.
      while(true)
      {
        int l = in.read(contentbuffer, lengthr, length-lengthr);
        if (l < 0) break;
        lengthr += l;
        if (lengthr >= length) break;
      }      
      in.close();
      return true;
    }
    catch (Exception e)
    {
      try
      {
        if (in != null) in.close();
      }
      catch (Exception e1)
      {
      }
    }
    sendError("no data found");
    return false;
  }

  private void sendURLContent(String format)
  {
    try
    {
      OutputStream out = request.getOutputStream();
      HTTPMessage.writeResponseHeader(out, 200, format, contentbuffer.length);
      out.write(contentbuffer);
      out.flush();
    }
    catch (Exception e)
    {
      sendError("unable to send image " + e.toString());
    }
  }

  /**
   * Accepts "EPSG:<code>" case-insensitively, e.g. "epsg:21781" gives 21781; a missing value,
   * another prefix or a non-numeric code gives default_srs.
   */
  private int parseSRS(String srs, int default_srs)
  {
    int coordsys = default_srs;
    if (srs != null && srs.toLowerCase().startsWith("epsg:"))
    {
      try
      {
        coordsys = Integer.parseInt(srs.substring(srs.indexOf(":") + 1));
      }
      catch (Exception e)
      {
      }
    }
    return coordsys;
  }

  private boolean IGSFileExists(String file)
  {
    String f = FileUtil.expandPath(file);
    if (FileUtil.fileExists(f)) return true;
    return false;
  }

  /**
   * Entry point for one request; it stores the request and normalizes keys before dispatching.
   */
  public void execute(Request request)
  {
    this.request = request;
    Hashtable en = request.getEnv();
    env = new Hashtable(en.size());
    Enumeration e = en.keys();
    while (e.hasMoreElements())
    {
      String key = (String) e.nextElement();
      // Upper-casing makes parameter lookups case-insensitive; if two keys differ only by case,
      // the one enumerated last wins.
      env.put(key.toUpperCase(), en.get(key));
    }
    Hashtable p = request.getParams();
    params = new Hashtable(p.size());
    Enumeration e1 = p.keys();
    while (e1.hasMoreElements())
    {
      String key = (String) e1.nextElement();
      params.put(key.toUpperCase(), p.get(key));
    }
    
    if (ConfigDB.logWMSRequests())
    {
      Log.message("WMS request " + ConfigDB.getGlobalURL() + "/GMWMS" + "?" + env.get("QUERY-STRING") + " received.");
    }

    String wmsrequest =  (String)params.get("REQUEST");  
    if (wmsrequest == null)
    {
      sendError("parameter REQUEST is missing !");
      return;      
    }
    // Matching is case-insensitive, and "capabilities" is accepted as an alias of
    // "getcapabilities".
    if (wmsrequest.toLowerCase().equals("getmap")) getMap();
    else if (wmsrequest.toLowerCase().equals("getcapabilities")) getCapabilities();
    else if (wmsrequest.toLowerCase().equals("capabilities")) getCapabilities();
    else 
    {
      sendError("unsupported REQUEST " + wmsrequest);
      return;
    }
  }

  /**
   * Checks parameters in order and stops at the first problem with an error report. It then
   * fetches map imagery into an image of the requested size, encodes it in FORMAT and sends it.
   */
  public void getMap()
  {
    String maptype = ConfigDB.getMapRequestType();
    String mapkey = ConfigDB.getMapRequestKey(); 
    GMWMSGoogleMaps gm = new GMWMSGoogleMaps(mapkey);

    int csrs = parseSRS((String)params.get("SRS"), -1);
    // A missing or unparsable SRS yields -1 from parseSRS and is rejected here.
    if ((csrs != SRS_CH_LV03) & (csrs != SRS_LI_LV03) & (csrs != SRS_WGS84) & (csrs != SRS_GOOGLE)) 
    {
      sendError("missing or unsupported SRS=" + csrs);
      return;
    }
    String bbox =  (String)params.get("BBOX");  
    if (bbox == null)
    {
      sendError("parameter BBOX is missing !");
      return;
    }
    String width =  (String)params.get("WIDTH");  
    if (width == null)
    {
      sendError("parameter WIDTH is missing !");
      return;
    }
    int iwidth = -1;
    try
    {
      iwidth = Integer.parseInt(width);
    }
    catch (Exception e)
    {
    }
    // Non-numeric values leave -1, so they fail this same range check.
    if (iwidth <= 0 || iwidth > MAX_SIZE)
    {
      sendError("parameter WIDTH invalid !");
      return;
    }
    String height =  (String)params.get("HEIGHT");  
    if (height == null)
    {
      sendError("parameter HEIGHT is missing !");
      return;
    }
    int iheight = -1;
    try
    {
      iheight = Integer.parseInt(height);
    }
    catch (Exception e)
    {
    }
    if (iheight <= 0 || iheight > MAX_SIZE)
    {
      sendError("parameter HEIGHT invalid !");
      return;
    }
    
    String layers =  (String)params.get("LAYERS");  
    if (layers == null)
    {
      sendError("parameter LAYERS is missing !");
      return;
    }
    // checkLayers returns null when the layers are accepted, otherwise text that is appended to
    // the error.
    String checklayers = gm.checkLayers(layers);
    if (checklayers != null)
    {
      sendError("unknown LAYERS ! " + checklayers);
      return;
    }
    String format =  (String)params.get("FORMAT");  
    if (format == null)
    {
      sendError("parameter FORMAT is missing !");
      return;
    }
    String formatimg = format;
    // "image/png" becomes "png", used both as the ImageIO format name and as the response
    // extension.
    if (format.indexOf("image/") >= 0) formatimg = format.substring("image/".length());
    String transparent =  (String)params.get("TRANSPARENT");  
    if (transparent == null)
    {
      transparent = "FALSE";
    }
    else
    {
      transparent = transparent.toUpperCase();
    }
    String bgcolor =  (String)params.get("BGCOLOR");  
    if (bgcolor == null)
    {
      bgcolor = "0xFFFFFF";
    }
    int blue;
    int green;
    int red;
    try
    {
      // Expects a two-character prefix such as "0x". For "0xFF8000" the value is 16744448, giving
      // blue 0, then green 128 and red 255 after dividing by 256 twice.
      int value = Integer.parseInt(bgcolor.substring(2), 16);
      blue = value % 256;
      value = (value - blue) / 256;
      green = value % 256;
      value = (value - green) / 256;
      red = value;
    }
    catch (Exception e)
    {
      // Any unparsable colour, including one shorter than two characters, falls back to white.
      blue = 255;
      green = 255;
      red = 255;
    }
    Color bcolor = new Color(red, green, blue);

    double p1x, p1y, p2x, p2y;
    try
    {
      // BBOX must be "x1,y1,x2,y2"; fewer than three commas or a non-numeric part throws and is
      // reported as invalid.
      String p1_x = bbox.substring(0, bbox.indexOf(","));
      bbox = bbox.substring(bbox.indexOf(",") + 1);
      String p1_y = bbox.substring(0, bbox.indexOf(","));
      bbox = bbox.substring(bbox.indexOf(",") + 1);
      String p2_x = bbox.substring(0, bbox.indexOf(","));
      bbox = bbox.substring(bbox.indexOf(",") + 1);
      String p2_y = bbox; 
      p1x = Double.parseDouble(p1_x);
      p1y = Double.parseDouble(p1_y);
      p2x = Double.parseDouble(p2_x);
      p2y = Double.parseDouble(p2_y);
    }
    catch (Exception e)
    {
      sendError("parameter BBOX invalid !");
      return;
    }
    if (ConfigDB.logWMSRequests())
    {
      Log.message("point box " + csrs + ": " + p1x + "/" + p1y + " " + p2x + "/" + p2y);
    }
    // Both corners are converted from the request SRS to SRS_GOOGLE, in which zoom resolutions and
    // tile sizes are expressed.
    TransformService.init(ConfigDB.getGlobalURL());
    TransformPoint p1 = new TransformPoint(p1x, p1y, 0);
    TransformPoint p2 = new TransformPoint(p2x, p2y, 0);
    p1 = TransformService.EPSG(csrs, SRS_GOOGLE, p1);
    p2 = TransformService.EPSG(csrs, SRS_GOOGLE, p2);
    if (ConfigDB.logWMSRequests())
    {
      Log.message("point box " + SRS_GOOGLE + ": " + p1.x + "/" + p1.y + " " + p2.x + "/" + p2.y);
    }
    double d;
    // Swaps coordinates so p1 holds the minima and p2 the maxima, whatever corner order the client
    // sent.
    if (p1.x > p2.x) 
    { 
      d = p1.x; p1.x = p2.x; p2.x = d;
    }
    if (p1.y > p2.y) 
    { 
      d = p1.y; p1.y = p2.y; p2.y = d;
    }
    if ((p2.x - p1.x) == 0)
    {
      sendError("parameter BBOX width invalid !");
      return;
    }
    if ((p2.y - p1.y) == 0)
    {
      sendError("parameter BBOX height invalid !");
      return;
    }
    double mwidth = (p2.x - p1.x);
    double mheight = (p2.y - p1.y);
    
    // mr is meters per output pixel, using the finer axis. A box of 1000 by 600 m at 500 by 400 px
    // gives 2 and 1.5, so mr is 1.5.
    double mr = mwidth / iwidth; 
    if ((mheight / iheight) < mr) mr = mheight / iheight;
    int zoom = gm.getZoomfromResolution(layers, mr);
    // tr is the native resolution of the chosen zoom; later scaling by tr/mr stretches source
    // pixels to the output resolution.
    double tr = gm.getResolutionfromZoom(zoom);
    
    BufferedImage img;
    Graphics2D graphics;
    // Only exactly "TRUE", after upper-casing, selects an alpha image, which is left unfilled;
    // otherwise the whole image is filled with the background colour.
    if (transparent.equals("TRUE"))
    {
      img = new BufferedImage(iwidth, iheight, BufferedImage.TYPE_INT_ARGB);
      graphics = (Graphics2D)img.getGraphics();
      graphics.setColor(bcolor);
      graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
    }
    else
    {
      img = new BufferedImage(iwidth, iheight, BufferedImage.TYPE_INT_RGB);
      graphics = (Graphics2D)img.getGraphics();
      graphics.setColor(bcolor);
      graphics.fillRect(0, 0, iwidth, iheight);
    }
   
    if (maptype.equals("STATIC"))
    {
      // Steps the zoom down until one static image covers both box extents in meters, stopping at
      // zoom 0 even if it never does.
      while (zoom != 0)
      {
        double mtw = gm.getMapStaticSizeMeter(zoom);
        if ((mtw >= mwidth) && (mtw >= mheight))
        {
          break;
        }
        zoom--;
      }
      tr = gm.getResolutionfromZoom(zoom);
      double mcx = (p1.x + p2.x) / 2;
      double mcy = (p1.y + p2.y) / 2;
      if (ConfigDB.logWMSRequests())
      {
        Log.message("point center " + SRS_GOOGLE + ": " + mcx + "/" + mcy);
      }
      // Static image URLs are built from the box centre in WGS84 degrees, not in meters.
      TransformPoint pc = TransformService.EPSG(SRS_GOOGLE, SRS_WGS84, mcx, mcy, 0);
      if (ConfigDB.logWMSRequests())
      {
        Log.message("point center " + SRS_WGS84 + ": " + pc.x + "/" + pc.y);
      }

      // Centres the scaled static image on the output. With a width of 500, an image of 640 px and
      // tr/mr of 1, the offset is 250 - 320 = -70.
      d = (iwidth / 2.0) - ((gm.getMapStaticSizePixel(zoom) / 2.0) * (tr / mr));
      int ix1 = (int) d;
      d = (iheight / 2.0) - ((gm.getMapStaticSizePixel(zoom) / 2.0) * (tr / mr));
      int iy1 = (int) d;
      d = gm.getMapStaticSizePixel(zoom) * (tr / mr);
      int iw = (int) d;

      int tw = gm.getMapStaticSizePixel(zoom);
      int th = gm.getMapStaticSizePixel(zoom);
      Vector urls = gm.getMapStaticURLS(layers, zoom, pc.x, pc.y, tw, th); 
      Enumeration u = urls.elements();
      while (u.hasMoreElements())
      {
        String url = (String)u.nextElement();
        if (ConfigDB.logWMSRequests())
        {
          Log.message("Google Maps URL " + url);
        }
        BufferedImage timg = null;
        try
        {
          timg = ImageIO.read(new URL(url));
        }
        catch (Exception e)
        {
          timg = null;
          if (ConfigDB.logWMSRequests())
          {
            Log.message("Google Maps unsuccessfull request " + url);
          }
        } 
        if (timg != null)
        {
          // Each layer image is drawn square at iw by iw, on top of the previous layers; images
          // that fail to load are skipped silently.
          graphics.drawImage(timg, ix1, iy1, iw, iw, bcolor, null);
        }
      }
      String logourl = gm.getGoogleLogoURL();
      BufferedImage limg = null;
      try
      {
        limg = ImageIO.read(new URL(logourl));
      }
      catch (Exception e)
      {
        limg = null;
      } 
      if (limg != null)
      {
        // Places the logo 15 px from the left and bottom edges.
        int lx = 15;
        int ly = iheight - 15 - limg.getHeight(null);
        graphics.drawImage(limg, lx, ly, null);
      }
      if (ConfigDB.logWMSRequests())
      {
        // Truncation to three decimals only affects the logged values; the image is already drawn.
        tr = ((int)(tr * 1000)) / 1000.0;
        mr = ((int)(mr * 1000)) / 1000.0;
        Log.message("Google Maps zoom=" + zoom + 
                    " zmres=" + tr + " res=" + mr +
                    " center=" + pc.x + "/" + pc.y);
      }
    }
    else
    {
      // Tiles advance one index per step; tx1 and ty1 are the tile indices containing the box's
      // minimum corner.
      long tw = 1;
      long tx1 = gm.getMapTileIndexXfromMeter(zoom, p1.x);
      long ty1 = gm.getMapTileIndexYfromMeter(zoom, p1.y);
      double mw = gm.getMapTileSizeMeter(zoom);
      // Drawn tile size in output pixels. A 256 px tile with tr 2 and mr 1.5 gives floor(341.33) =
      // 341.
      int iw = (int)Math.round(Math.floor(gm.getMapTileSizePixel(zoom) * (tr / mr)));
        
      double mx1 = mw * tx1;
      double my1 = mw * ty1;

      double mox, moy;
      mox = mx1 - p1.x;
      moy = my1 - p1.y;
      
      // Pixel offset of the first tile's corner relative to the box's minimum corner, in output
      // resolution.
      int ix1 = (int) (mox / mr);
      int iy1 = (int) (moy / mr);
      
      int tc = 0;
      long tx2 = 0;
      long ty2 = 0;
      String tu = null;
      long tx = tx1;
      int ix = ix1;
      long ty = ty1;
      int iy = iy1;
      // Walks tile columns and rows in meters from the first tile corner until past the box
      // maximum. Pixel positions grow by iw in step with the tile indices.
      for (double mx = mx1;  mx <= p2.x;  mx += mw)
      {
        ty = ty1;
        iy = iy1;
        for (double my = my1; my <= p2.y;  my += mw)
        {
          tx2 = tx;
          ty2 = ty;
          tc++;
          Vector urls = gm.getMapTileURLS(layers, zoom, tx, ty); 
          Enumeration u = urls.elements();
          while (u.hasMoreElements())
          {
            String url = (String)u.nextElement();
            // tu keeps the first tile URL only for the log line below.
            if (tu == null) tu = url;
            BufferedImage timg = null;
            try
            {
              timg = ImageIO.read(new URL(url));
            }
            catch (Exception e)
            {
              timg = null;
              if (ConfigDB.logWMSRequests())
              {
                Log.message("Google Maps unsuccessfull request " + url);
              }
            } 
            if (timg != null)
            {
              graphics.drawImage(timg, ix, iy, iw, iw, bcolor, null);
            }
          }
          ty += tw;
          iy += iw;
        }
        tx += tw;
        ix += iw;
      }
      String logourl = gm.getGoogleLogoURL();
      BufferedImage limg = null;
      try
      {
        limg = ImageIO.read(new URL(logourl));
      }
      catch (Exception e)
      {
        limg = null;
      } 
      if (limg != null)
      {
        int lx = 15;
        int ly = iheight - 15 - limg.getHeight(null);
        graphics.drawImage(limg, lx, ly, null);
      }
      if (ConfigDB.logWMSRequests())
      {
        tr = ((int)(tr * 1000)) / 1000.0;
        mr = ((int)(mr * 1000)) / 1000.0;
        Log.message("Google Maps zoom=" + zoom + 
                    " zmres=" + tr + " res=" + mr +
                    " tiles=" + tc +
                    " range x/y=" + tx1 + "/" + ty1 + " to " + tx2 + "/" + ty2);
        Log.message("Google Maps URL's like " + tu);
      }
    }
    
    contentbuffer = null;
    try
    {
      ByteArrayOutputStream ba = new ByteArrayOutputStream();
      // ImageIO.write returns false when no writer exists for the format name, e.g. an unknown
      // FORMAT.
      if (!ImageIO.write(img, formatimg, ba))
      {
        sendError("unable to write image as FORMAT " + format);
        return;
      }
      contentbuffer = ba.toByteArray(); 
    }
    catch (Exception e)
    {
      contentbuffer = null;
    }
    // The extension chooses the content type in the response header.
    sendURLContent("." + formatimg);
    contentbuffer = null;
  }

  /**
   * Answers capabilities by fetching the output of a local script with the client's original query
   * string and relaying it as XML.
   */
  public void getCapabilities()
  {
    String geoshopurl = null;
    String igs = ConfigDB.getWMSgetCapabilitiesScript();
    // Uses the configured script if it exists under "/www", otherwise the built-in one.
    if (!IGSFileExists("/www" + igs)) igs = "/gmwms/getCapabilities.igs";
    if (IGSFileExists("/www" + igs))
    {
      geoshopurl = ConfigDB.getLocalURL() + igs + "?" + env.get("QUERY-STRING");
    }
    if (ConfigDB.logWMSRequests())
    {
      Log.message("WMS request translated to " + geoshopurl);
    }
    // If neither script exists, geoshopurl stays null, the URL cannot be opened and getURLContent
    // reports "no data found".
    if (getURLContent(geoshopurl, ".xml")) sendURLContent(".xml");
    contentbuffer = null;
  }
}
