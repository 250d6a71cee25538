// Stand-in: the application server's file helpers; paths lie under the folder the server runs in.
package ch.tormelia.appserver.util;

import java.io.File;

public class FileUtil {

	public static String expandPath(String path) {
		return new File(System.getProperty("user.dir"), path).getPath();
	}

	public static boolean fileExists(String path) {
		return new File(path).isFile();
	}

}
