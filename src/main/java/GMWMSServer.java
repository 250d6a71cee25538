/*
 * Plugs the WMS module into the app server: init stores the server handle, sets the logger,
 * registers both service names for HTTP GET and runs startup checks. Each request then goes to a
 * fresh GMWMSServerImpl.
 */
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;

/**
* HTTP server 
*/
public class GMWMSServer implements RequestServer
{
  public static final String ModuleName = "GMWMSServer";
  public static final String ModuleVersion = "1.0a";

  public static final String LogID = "GMWMS";

  public static final String WMSService = "GMWMS";
  public static final String SecureWMSService = "GMSWMS";

  /**
   * Set only in init; ConfigDB reads every option through this, so its calls fail before init
   * runs.
   */
  public static AppServer app = null;

  
  //********************************************************************
  // Constructor
  //********************************************************************
  public GMWMSServer()
  {
  }
  
  
  //********************************************************************
  // RequestServer interface
  //********************************************************************
  public void init(AppServer app)
  {
    // Must be assigned before initialize, which calls ConfigDB.
    GMWMSServer.app = app;
    Log.setLogger(app.getLogger(LogID));
    app.registerHttpGETServer(this,WMSService);
    app.registerHttpGETServer(this,SecureWMSService);
    // Each name is registered with and without a leading slash, so both path forms reach this
    // server.
    app.registerHttpGETServer(this,"/"+WMSService);
    app.registerHttpGETServer(this,"/"+SecureWMSService);
    initialize();
  }

  public void terminate()
  {
  }

  public String getName()
  {
    return ModuleName;
  }

  public String getVersion()
  {
    return ModuleVersion;
  }

  public int getLoadOrder()
  {
    return 2;
  }
 
  /**
   * A new handler per request means no request state is kept between requests.
   */
  public void execute(Request r)
  {
    (new GMWMSServerImpl()).execute(r);
  }

  /**
   * check environment (currently no checks)
   */
  private static void testEnvironment()
  {
  }

  /**
   * initialize server
   */
  private static void initialize()
  {
    // Startup failures are only logged, so init still returns normally.
    try
    {
      ConfigDB.initialize();
      Log.message("testing environment ...");
      testEnvironment();
    }
    catch (Exception e)
    {
      Log.syserr(e.toString());
    }
  }

}
