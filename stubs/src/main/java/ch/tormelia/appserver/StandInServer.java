// Stand-in: a plain application server that runs this module, since the real one cannot be had.
// Options come from stubs/appserver.properties (or the file named as first argument); it creates the
// modules named in MODULES, orders them by load order, calls init, and serves HTTP on HTTP_PORT with
// a thread per connection: a GET of a registered path goes to its module, other GETs are files under
// www/ of the folder it runs in. The same port answers the transform service script
// (TransformServiceStandIn) and, as the JVM's HTTP proxy, the Google Maps hosts (GoogleMapsStandIn).
package ch.tormelia.appserver;

import ch.tormelia.appserver.http.HTTPMessage;
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

public class StandInServer implements AppServer {

	private static final Logger log = Logger.getLogger("appserver");

	private final Properties options;
	private final Hashtable servers = new Hashtable();
	private final Vector<RequestServer> modules = new Vector<RequestServer>();
	private ServerSocket socket;

	public StandInServer(Properties options) {
		this.options = options;
	}

	public static void main(String[] args) throws Exception {
		Properties options = new Properties();
		try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/appserver.properties")) {
			options.load(in);
		}
		StandInServer server = new StandInServer(options);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
	}

	/**
	 * Listens on HTTP_PORT (0 takes a free port and writes it back to HTTP_PORT), starts the
	 * modules and serves.
	 */
	public void start() throws Exception {
		socket = new ServerSocket(Integer.parseInt(options.getProperty("HTTP_PORT", "8080")));
		options.setProperty("HTTP_PORT", String.valueOf(socket.getLocalPort()));
		for (String name : options.getProperty("MODULES", "").split(",")) {
			modules.add((RequestServer)Class.forName(name.trim()).getDeclaredConstructor().newInstance());
		}
		modules.sort(Comparator.comparingInt(RequestServer::getLoadOrder));
		for (RequestServer module : modules) {
			module.init(this);
			log.info("module " + module.getName() + " " + module.getVersion() + " started");
		}
		new Thread(this::accept).start();
		log.info("listening on port " + socket.getLocalPort());
	}

	public void stop() {
		try {
			socket.close();
		}
		catch (IOException e) {
		}
		for (int i = modules.size() - 1; i >= 0; i--) {
			modules.get(i).terminate();
		}
	}

	private void accept() {
		while (!socket.isClosed()) {
			try {
				Socket connection = socket.accept();
				new Thread(() -> serve(connection)).start();
			}
			catch (IOException e) {
			}
		}
	}

	private void serve(Socket connection) {
		try (Socket c = connection) {
			InputStream in = new BufferedInputStream(c.getInputStream());
			OutputStream out = new BufferedOutputStream(c.getOutputStream());
			String[] line = readLine(in).split(" ");
			Hashtable env = new Hashtable();
			for (String header = readLine(in); header.length() > 0; header = readLine(in)) {
				int p = header.indexOf(':');
				env.put(header.substring(0, p).trim(), header.substring(p + 1).trim());
			}
			String target = line[1];
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			String query = q < 0 ? "" : target.substring(q + 1);
			if (target.startsWith("http://")) {
				GoogleMapsStandIn.answer(new URL(target), out);
			}
			else if (line[0].equals("POST") && path.equals(TransformServiceStandIn.PATH)) {
				byte[] body = in.readNBytes(Integer.parseInt((String)env.get("Content-Length")));
				TransformServiceStandIn.answer(new String(body, StandardCharsets.UTF_8), out);
			}
			else if (servers.containsKey(path)) {
				env.put("QUERY-STRING", query);
				Hashtable params = params(query);
				((RequestServer)servers.get(path)).execute(new Request() {
					public Hashtable getEnv() {
						return env;
					}

					public Hashtable getParams() {
						return params;
					}

					public OutputStream getOutputStream() {
						return out;
					}
				});
			}
			else {
				sendFile(path, out);
			}
			out.flush();
		}
		catch (Exception e) {
			log.warning("request failed: " + e);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	/** the decoded parameters of a query string */
	static Hashtable<String, String> params(String query) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		for (String pair : query.split("&")) {
			int e = pair.indexOf('=');
			if (pair.length() > 0) {
				params.put(URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), StandardCharsets.UTF_8),
						e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void sendFile(String path, OutputStream out) throws IOException {
		File f = new File(FileUtil.expandPath("/www" + path));
		if (!FileUtil.fileExists(f.getPath())) {
			byte[] b = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
			HTTPMessage.writeResponseHeader(out, 404, ".txt", b.length);
			out.write(b);
			return;
		}
		byte[] b = Files.readAllBytes(f.toPath());
		HTTPMessage.writeResponseHeader(out, 200, path.substring(Math.max(0, path.lastIndexOf('.'))), b.length);
		out.write(b);
	}

	//********************************************************************
	// AppServer interface
	//********************************************************************
	public String getOption(String module, String option) {
		return options.getProperty(module + "." + option, options.getProperty(option));
	}

	public String getOptionNVL(String module, String option, String nvl) {
		String value = getOption(module, option);
		return value == null ? nvl : value;
	}

	/** the server-wide options and those of the module, which win */
	public Hashtable getOptions(String module) {
		Hashtable h = new Hashtable();
		for (String key : options.stringPropertyNames()) {
			if (key.indexOf('.') < 0 || key.startsWith(module + ".")) {
				String option = key.substring(key.indexOf('.') + 1);
				h.put(option, getOption(module, option));
			}
		}
		return h;
	}

	public void setOption(String module, String option, String value) {
		options.setProperty(module + "." + option, value);
	}

	public String getUserDir() {
		return System.getProperty("user.dir");
	}

	public Logger getLogger(String id) {
		return Logger.getLogger(id);
	}

	public void registerHttpGETServer(RequestServer server, String path) {
		servers.put(path, server);
	}

}
