import java.util.logging.Logger;

/**
 * log of this module, written to the logger the app server hands out
 */
public class Log
{
  private static Logger logger = null;

  public static void setLogger(Logger l)
  {
    logger = l;
  }

  public static void message(String message)
  {
    logger.info(message);
  }

  public static void error(String message)
  {
    logger.severe(message);
  }

  /**
   * errors of the module itself, written to the standard error stream
   */
  public static void syserr(String message)
  {
    System.err.println(GMWMSServer.LogID + ": " + message);
  }
}
