// Stand-in: the application server's interface of a module that answers requests.
package ch.tormelia.appserver.module;

public interface RequestServer {

	void init(AppServer app);

	void terminate();

	String getName();

	String getVersion();

	/** modules start in ascending load order */
	int getLoadOrder();

	/** writes the whole HTTP answer to the request's output stream */
	void execute(Request r);

}
