import java.util.Hashtable;

/**
 * read configuration options of this module from the app server
 */
public class ConfigDB
{

  public static void initialize()
  {
  }

  /**
   * get option of this module
   * @param option name
   * @return option value or null if not set
   */
  public static String getOption(String option)
  {
    // Every option is scoped to this module's name. GMWMSServer.app stays null until
    // GMWMSServer.init has run, so calling this earlier throws a NullPointerException.
    return GMWMSServer.app.getOption(GMWMSServer.ModuleName,option);
  }

  /**
   * get option of this module
   * @param option name
   * @return if null default_value
   */
  public static String getOptionNVL(String option,String nvl)
  {
    return GMWMSServer.app.getOptionNVL(GMWMSServer.ModuleName,option,nvl);
  }

  public static Hashtable getOptions()
  {
    return GMWMSServer.app.getOptions(GMWMSServer.ModuleName);
  }

  public static void setOption(String option, String value)
  {
    GMWMSServer.app.setOption(GMWMSServer.ModuleName,option,value);
  }

  public static String getUserDir()
  {
    return GMWMSServer.app.getUserDir();
  }

  /**
   * @return the projection of the server
   */
  public static String getSRS()
  {
    return getOptionNVL("SRS","EPSG:21781");
  }

  public static String getMapRequestType()
  {
    // Upper-casing lets callers compare against "STATIC" whatever case was configured; the default
    // is STATIC.
    return getOptionNVL("MAP_REQUEST_TYPE","STATIC").toUpperCase();
  }

  public static String getMapRequestKey()
  {
    return getOption("MAP_REQUEST_KEY");
  }

  public static String getWMSgetCapabilitiesScript()
  {
    return getOption("GETCAPABILITIES_SCRIPT");
  }


  /**
   * @return the global URL to this server that function
   *         will allways return the current global host URL (without trailing slash)
   */
  public static String getGlobalURL()
  {
    String globalurl = getOption("HOST_URL");
    // HOST_URL, when set, wins over HOST and HTTP_PORT and is returned unchanged.
    if (globalurl==null)
    {
      if (getOption("HOST")!=null) globalurl = "http://"+getOption("HOST")+":"+getOption("HTTP_PORT");
      else globalurl = "http://localhost:"+getOption("HTTP_PORT");
    }
    return globalurl;
  }

  /**
   * @return the local URL to this server that function
   *         will allways return the current local host URL (without trailing slash)
   */
  public static String getLocalURL()
  {
    return "http://localhost:"+getOption("HTTP_PORT");

  }

  public static boolean logWMSRequests()
  {
    String log = getOptionNVL("LOG_WMS_REQUESTS","OFF");
    // Only the exact string "ON" enables logging; "on" or "On" does not, because equals is
    // case-sensitive.
    if (log.equals("ON")) return true;
    else return false;
  }

}
