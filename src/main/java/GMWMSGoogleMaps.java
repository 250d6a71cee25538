import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Google maps access for the WMS server
 */
public class GMWMSGoogleMaps
{
  private double WGS84_SEMI_MAJOR_AXIS = 6378137.0;
  private int GOOGLE_TILE_SIZE = 256;
  private int GOOGLE_STATIC_SIZE = 640;
  private int GOOGLE_ZOOM_MAXIMAL = 23;
  private String GOOGLE_STATIC_URL = "http://maps.google.com/staticmap?";
  private String GOOGLE_LOGO_URL = "http://maps.google.com/intl/de_ALL/mapfiles/poweredby.png";

  /**
   * These maps are static, so each constructor call replaces them for all instances and the last
   * key passed wins.
   */
  private static String MapKey = null;
  private static Hashtable LayerTileURL = null;
  private static Hashtable LayerCopyright = null;
  private static Hashtable LayerZoomMinimal = null;
  private static Hashtable LayerZoomMaximal = null;

  /**
   * @param mapkey is the google maps API key for use with static (non tiled) google maps
   */
  public GMWMSGoogleMaps(String mapkey)
  {
    MapKey = mapkey;

    LayerTileURL = new Hashtable(5);
    Vector v;
    v = new Vector();
    v.addElement("http://mt0.google.com/mt?");
    LayerTileURL.put("roadmap",v);
    v = new Vector();
    v.addElement("http://khm2.google.com/kh?");
    LayerTileURL.put("satellite",v);
    // For hybrid the satellite URL comes first and the roadmap URL second; getMapTileURLS keeps
    // this order.
    v = new Vector();
    v.addElement("http://khm2.google.com/kh?");
    v.addElement("http://mt0.google.com/mt?");
    LayerTileURL.put("hybrid",v);
    v = new Vector();
    v.addElement("http://mt2.google.com/mt?");
    LayerTileURL.put("terrain",v);

    LayerCopyright = new Hashtable(5);
    LayerCopyright.put("roadmap","Kartendaten @2008 TeleAtlas");
    LayerCopyright.put("satellite","Kartendaten @2008 TeleAtlas");
    LayerCopyright.put("hybrid","Kartendaten @2008 TeleAtlas");
    LayerCopyright.put("terrain","Kartendaten @2008 TeleAtlas");

    // The per-layer maximum caps the zoom in getZoomfromResolution. A layer missing here gets no
    // cap.
    LayerZoomMinimal = new Hashtable(5); LayerZoomMaximal = new Hashtable(5);
    LayerZoomMinimal.put("roadmap",new Integer(0)); LayerZoomMaximal.put("roadmap",new Integer(17));
    LayerZoomMinimal.put("satellite",new Integer(0)); LayerZoomMaximal.put("satellite",new Integer(19));
    LayerZoomMinimal.put("hybrid",new Integer(0)); LayerZoomMaximal.put("hybrid",new Integer(19));
    LayerZoomMinimal.put("terrain",new Integer(0)); LayerZoomMaximal.put("terrain",new Integer(15));
  }

  /**
   * check if provided WMS layer name correspond to available Google maps WMS layer
   * @param layers comma sperated string containing provided layer names
   * @return null on success or error string
   */
  public String checkLayers(String layers)
  {
    String layerserror = null;
    String layersavaiable = null; int p; String layer;

    // Names are split only when the comma is past position 0. After ",," or a leading comma the
    // rest, e.g. ",roadmap", is taken as one unknown name. A null layers string throws a
    // NullPointerException.
    while (layers.length()>0)
    {
      p = layers.indexOf(",");
      if (p>0)
      {
        layer = layers.substring(0,p); layers = layers.substring(p+1);
      }
      else {layer = layers; layers = "";}
      if (!LayerTileURL.containsKey(layer))
      {
        if (layerserror==null) layerserror = layer;
        else layerserror = layerserror + "," + layer;
      }
    }

    if (layerserror!=null)
    {
      // The list of available layers follows Hashtable key order, not insertion order.
      Enumeration e = LayerTileURL.keys();
      while (e.hasMoreElements())
      {
        layer = (String)e.nextElement();
        if (layersavaiable==null) layersavaiable = layer;
        else layersavaiable = layersavaiable + "," + layer;
      }
      layerserror = "unknown layers: " + layerserror + ". avaiable layers: " + layersavaiable;
    }
    return layerserror;
  }

  /**
   * return the zoom level corresponding to provided resolution and layers
   * @param layers comma sperated string containing provided layer names
   * @param resolution in meter/pixel
   * @return zoom leven (0 is zoomed out, 23 is zoomed max)
   */
  public int getZoomfromResolution(String layers,double resolution)
  {
    int zoom = 0,p; String layer;
    // Picks the lowest zoom whose resolution is at or below the requested one, capped at 23. For
    // 1.0 m/px, zoom 17 gives 1.19 and zoom 18 gives 0.60, so the zoom is 18.
    while (getResolutionfromZoom(zoom) > resolution) {zoom++; if (zoom==GOOGLE_ZOOM_MAXIMAL) break;}

    while (layers.length()>0)
    {
      p = layers.indexOf(",");
      if (p>0)
      {
        layer = layers.substring(0,p); layers = layers.substring(p+1);
      }
      else {layer = layers; layers = "";}
      // Clamps to the smallest maximum among the requested layers, so roadmap turns 18 into 17.
      // Unknown layers are ignored.
      if (LayerZoomMaximal.containsKey(layer)) {Integer z = (Integer)LayerZoomMaximal.get(layer); if (z.intValue()<zoom) zoom = z;}
    }
    return zoom;
  }

  /**
   * return the resolution corresponding to provided zoom level
   * @param zoom level (0 is zoomed out, 23 is zoomed max)
   * @return resolution
   */
  public double getResolutionfromZoom(int zoom)
  {
    // Equator length of about 40075017 m divided by the pixels across the world. Zoom 0 gives
    // 40075017/256, about 156543 m/px, and each level halves it.
    return 2.0*Math.PI*WGS84_SEMI_MAJOR_AXIS/(GOOGLE_TILE_SIZE*Math.pow(2.0,zoom));
  }

  /**
   * @return the google maps logo url
   */
  public String getGoogleLogoURL() {return GOOGLE_LOGO_URL;}

  /**
   * @param zoom level (0 is zoomed out, 23 is zoomed max)
   * @param x east coordinate in meter
   * @return index for tile
   */
  public long getMapTileIndexXfromMeter(int zoom,double x) {return Math.round(Math.floor(x/getMapTileSizeMeter(zoom)));}

  /**
   * @param zoom level (0 is zoomed out, 23 is zoomed max)
   * @param y north coordinate in meter
   * @return index for tile
   */
  public long getMapTileIndexYfromMeter(int zoom,double y) {return Math.round(Math.floor(y/getMapTileSizeMeter(zoom)));}

  /**
   * @param zoom level (0 is zoomed out, 23 is zoomed max)
   * @return MapTileMeter tile size in meter
   */
  public double getMapTileSizeMeter(int zoom) {return getResolutionfromZoom(zoom)*GOOGLE_TILE_SIZE;}

  /**
   * @param zoom level (0 is zoomed out, 23 is zoomed max)
   * @return MapTileMeter tile size in pixel
   */
  public int getMapTileSizePixel(int zoom) {return GOOGLE_TILE_SIZE;}

  /**
   * get google map tile URL's for provided layers/zoom/tile index
   * @param layers comma sperated string containing provided layer names
   * @param zoom level (0 is zoomed out, 23 is zoomed max)
   * @param x tile index east
   * @param y tile index north
   */
  public Vector getMapTileURLS(String layers,int zoom,long x,long y)
  {
    Vector urls = new Vector(3); int p; String layer;

    while (layers.length()>0)
    {
      p = layers.indexOf(",");
      if (p>0)
      {
        layer = layers.substring(0,p); layers = layers.substring(p+1);
      }
      else {layer = layers; layers = "";}

      // Unknown layers add no URL, so the result can be empty.
      Vector v = (Vector)LayerTileURL.get(layer);
      if (v!=null) for(Enumeration e = v.elements(); e.hasMoreElements(); )
      {
        String u = (String)e.nextElement();
        u = u + "&x=" + x + "&y=" + y + "&z=" + zoom;
        urls.addElement(u);
      }
    }
    return urls;
  }

  /**
   * @param zoom level (0 is zoomed out, 23 is zoomed max)
   * @param x east coordinate in meter
   * @return index for tile
   */
  public long getMapStaticIndexXfromMeter(int zoom,double x) {return Math.round(Math.floor(x/getMapStaticSizeMeter(zoom)));}

  /**
   * @param zoom level (0 is zoomed out, 23 is zoomed max)
   * @param y north coordinate in meter
   * @return index for tile
   */
  public long getMapStaticIndexYfromMeter(int zoom,double y) {return Math.round(Math.floor(y/getMapStaticSizeMeter(zoom)));}

  /**
   * @param zoom level (0 is zoomed out, 23 is zoomed max)
   * @return MapStaticMeter tile size in meter
   */
  public double getMapStaticSizeMeter(int zoom) {return getResolutionfromZoom(zoom)*GOOGLE_STATIC_SIZE;}

  /**
   * @param zoom level (0 is zoomed out, 23 is zoomed max)
   * @return MapStaticMeter tile size in pixel
   */
  public int getMapStaticSizePixel(int zoom) {return GOOGLE_STATIC_SIZE;}

  /**
   * get google map URL's for provided static maps
   * @param layers comma sperated string containing provided layer names
   * @param zoom level (0 is zoomed out, 23 is zoomed max)
   * @param center_x x center of map
   * @param center_y y center of map
   * @param width and height of map in pixel
   */
  public Vector getMapStaticURLS(String layers,int zoom,double center_x,double center_y,int width,int height)
  {
    Vector urls = new Vector(3); int p; String layer;

    while (layers.length()>0)
    {
      p = layers.indexOf(",");
      if (p>0)
      {
        layer = layers.substring(0,p); layers = layers.substring(p+1);
      }
      else {layer = layers; layers = "";}

      // North coordinate first, then east. One URL is built per name without checking it against
      // the known layers. The key is appended only when one was given.
      String u = GOOGLE_STATIC_URL + "center=" + center_y + "," + center_x + "&zoom=" + zoom + "&size=" + width + "x" + height + "&maptype=" + layer;
      if (MapKey!=null) u = u + "&key=" + MapKey;
      urls.addElement(u);
    }
    return urls;
  }

}
