// Stand-in: Google Maps, a renderer that cannot be had here. StandInServer hands it the requests it
// gets as the JVM's HTTP proxy (http.proxyHost/http.proxyPort), so the module's URLs stay as they are.
// Every answer is a PNG computed from the request: a tile coloured from layer, x, y and z with z/x/y
// written on it; a static map coloured from maptype and zoom, its middle half in the inverse colour,
// with the centre written on it; the logo in LOGO_COLOR.
package ch.tormelia.appserver;

import ch.tormelia.appserver.http.HTTPMessage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;

import javax.imageio.ImageIO;

public class GoogleMapsStandIn {

	public static final int LOGO_COLOR = 0x3366cc;

	/**
	 * @param layer host and path of the tile URL, such as mt0.google.com/mt
	 */
	public static int tileColor(String layer, long x, long y, int z) {
		return (layer.hashCode() + 7919 * (int)x + 104729 * (int)y + 15485863 * z) & 0xffffff;
	}

	public static int staticColor(String maptype, int zoom) {
		return (maptype.hashCode() + 15485863 * zoom) & 0xffffff;
	}

	public static void answer(URL url, OutputStream out) throws IOException {
		Hashtable<String, String> q = StandInServer.params(url.getQuery() == null ? "" : url.getQuery());
		BufferedImage img;
		if (url.getPath().endsWith("/staticmap")) {
			String[] size = q.get("size").split("x");
			int w = Integer.parseInt(size[0]);
			int h = Integer.parseInt(size[1]);
			int color = staticColor(q.get("maptype"), Integer.parseInt(q.get("zoom")));
			img = picture(w, h, color, Color.BLACK, q.get("center") + " z" + q.get("zoom"));
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(~color & 0xffffff));
			g.fillRect(w / 4, h / 4, w / 2, h / 2);
			g.dispose();
		}
		else if (url.getPath().endsWith(".png")) {
			img = picture(62, 24, LOGO_COLOR, Color.WHITE, "Google");
		}
		else {
			long x = Long.parseLong(q.get("x"));
			long y = Long.parseLong(q.get("y"));
			int z = Integer.parseInt(q.get("z"));
			img = picture(256, 256, tileColor(url.getHost() + url.getPath(), x, y, z), Color.BLACK, z + "/" + x + "/" + y);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		HTTPMessage.writeResponseHeader(out, 200, ".png", png.size());
		png.writeTo(out);
	}

	/** a picture of the colour with the text at its top left */
	private static BufferedImage picture(int w, int h, int color, Color ink, String text) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(color));
		g.fillRect(0, 0, w, h);
		g.setColor(ink);
		g.drawString(text, 8, 16);
		g.dispose();
		return img;
	}

}
