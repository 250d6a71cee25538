// Stand-in: the application server's transform service script (POST /soap/TransformService.igs),
// which cannot be had here. It reads epsgin, epsgout, x, y, z from the SOAP request and answers the
// converted point: EPSG:3785 (this product's Google pixel-metre system) through the project's own
// Transform, every other system through proj4j. A point it cannot convert is answered without x and y.
package ch.tormelia.appserver;

import ch.tormelia.appserver.http.HTTPMessage;
import ch.tormelia.transform.Transform;
import ch.tormelia.transform.TransformPoint;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class TransformServiceStandIn {

	public static final String PATH = "/soap/TransformService.igs";

	private static final int GOOGLE = 3785;
	private static final int WGS84 = 4326;

	private static final CRSFactory crs = new CRSFactory();
	private static final CoordinateTransformFactory transforms = new CoordinateTransformFactory();

	public static void answer(String body, OutputStream out) throws IOException {
		TransformPoint p;
		try {
			p = convert((int)value(body, "epsgin"), (int)value(body, "epsgout"),
					new TransformPoint(value(body, "x"), value(body, "y"), value(body, "z")));
		}
		catch (Exception e) {
			p = null;
		}
		String point = p == null ? "" : "            <x>" + p.x + "</x>\n"
				+ "            <y>" + p.y + "</y>\n"
				+ "            <z>" + p.z + "</z>\n";
		byte[] b = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
				+ "   <soap:Body>\n"
				+ "      <getPointResponse>\n"
				+ "         <pointout>\n"
				+ point
				+ "         </pointout>\n"
				+ "      </getPointResponse>\n"
				+ "   </soap:Body>\n"
				+ "</soap:Envelope>\n").getBytes(StandardCharsets.UTF_8);
		HTTPMessage.writeResponseHeader(out, 200, ".xml", b.length);
		out.write(b);
	}

	/** the number of the element tag, which may carry attributes */
	private static double value(String body, String tag) {
		Matcher m = Pattern.compile("<" + tag + "[^>]*>([^<]*)</" + tag + ">").matcher(body);
		m.find();
		return Double.parseDouble(m.group(1).trim());
	}

	private static TransformPoint convert(int in, int out, TransformPoint p) {
		if (in == out) {
			return p;
		}
		if (in == GOOGLE) {
			return convert(WGS84, out, Transform.EPSG(GOOGLE, WGS84, p));
		}
		if (out == GOOGLE) {
			return Transform.EPSG(WGS84, GOOGLE, convert(in, WGS84, p));
		}
		ProjCoordinate o = new ProjCoordinate();
		transforms.createTransform(crs.createFromName("EPSG:" + in), crs.createFromName("EPSG:" + out))
				.transform(new ProjCoordinate(p.x, p.y), o);
		return new TransformPoint(o.x, o.y, p.z);
	}

}
