// Stand-in: the application server's HTTP answer header.
package ch.tormelia.appserver.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;

public class HTTPMessage {

	/**
	 * Writes the status line, Content-Type from the file extension (".xml", ".png", ...),
	 * Content-Length and the blank line.
	 */
	public static void writeResponseHeader(OutputStream out, int status, String extension, int length) throws IOException {
		String type = URLConnection.getFileNameMap().getContentTypeFor("file" + extension);
		if (type == null) {
			type = "application/octet-stream";
		}
		String header = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
				+ "Content-Type: " + type + "\r\n"
				+ "Content-Length: " + length + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(header.getBytes("ISO-8859-1"));
	}

}
