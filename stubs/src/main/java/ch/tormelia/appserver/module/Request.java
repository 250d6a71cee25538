// Stand-in: the application server's HTTP request as a module sees it.
package ch.tormelia.appserver.module;

import java.io.OutputStream;
import java.util.Hashtable;

public interface Request {

	/** the request headers, and QUERY-STRING: the raw query */
	Hashtable getEnv();

	/** the decoded query parameters */
	Hashtable getParams();

	OutputStream getOutputStream();

}
