// Stand-in: the application server's interface to its modules, with the members this module calls.
// The real server cannot be had; StandInServer implements it.
package ch.tormelia.appserver.module;

import java.util.Hashtable;
import java.util.logging.Logger;

public interface AppServer {

	/** the option of the module, else the server-wide option, else null */
	String getOption(String module, String option);

	String getOptionNVL(String module, String option, String nvl);

	Hashtable getOptions(String module);

	void setOption(String module, String option, String value);

	String getUserDir();

	Logger getLogger(String id);

	/** hands every HTTP GET of the path to the server */
	void registerHttpGETServer(RequestServer server, String path);

}
