/*
 * Converts points between coordinate reference systems, picked by EPSG code, and computes each
 * result locally. One pair (21780 and 21781) is a fixed offset, and the other is a spherical
 * Mercator projection to and from WGS84 degrees. The public EPSG method chooses the private
 * conversion for the pair, and the Mercator pair shares constants that are computed on first use.
 */
package ch.tormelia.transform;

public class Transform {

	private static long EPSG_Google_zoomlevel;
	private static double EPSG_Google_pixelwidth;
	private static double EPSG_Google_resolution;
	private static double EPSG_Google_semi_major_axis;

	// LI1903 and CH1903 differ only by a fixed false easting/northing offset
	private static TransformPoint EPSG_LI1903CH1903_forward(TransformPoint ip) {

		return new TransformPoint(ip.x + 600000.0, ip.y + 200000.0, ip.z);
	}

	private static TransformPoint EPSG_LI1903CH1903_reverse(TransformPoint ip) {

		return new TransformPoint(ip.x - 600000.0, ip.y - 200000.0, ip.z);
	}

	private static volatile boolean EPSG_Google_initialized = false;

	/**
	 * Zoom level 23 gives a world width of 256 * 2^23 = 2147483648 pixels and a resolution of
	 * about 0.018661 metres per pixel, so pixels times resolution spans the equator.
	 */
	private static void EPSG_Google_init() {

		EPSG_Google_semi_major_axis = 6378137.0;
		EPSG_Google_zoomlevel = 23;

		EPSG_Google_pixelwidth = 256.0 * Math.pow(2.0, EPSG_Google_zoomlevel);

		EPSG_Google_resolution = (2.0 * Math.PI * EPSG_Google_semi_major_axis)
				/ (256.0 * Math.pow(2.0, EPSG_Google_zoomlevel));

	}

	private static TransformPoint EPSG_WGS84Google_forward(TransformPoint ip) {

		double ilon = ip.x;
		double ilat = ip.y;

		if (!EPSG_Google_initialized) {
			EPSG_Google_init();
			EPSG_Google_initialized = true;
		}

		// Output is measured from the corner at longitude -180, and y shrinks as latitude grows.
		// Point (0, 0) gives px and py of half the width, and both outputs are about 20037508.34.
		// At latitude 90 or -90, s is 1 or -1, and the log term becomes infinite.
		double px = (ilon + 180.0) / 360.0 * EPSG_Google_pixelwidth;
		double s = Math.sin(ilat * (Math.PI / 180.0));
		double py = (0.5 - Math.log((1.0 + s) / (1.0 - s)) / (4.0 * Math.PI))
				* EPSG_Google_pixelwidth;
		double olon = px * EPSG_Google_resolution;
		double olat = py * EPSG_Google_resolution;

		return new TransformPoint(olon, olat, ip.z);
	}

	private static TransformPoint EPSG_WGS84Google_reverse(TransformPoint ip) {

		double ilon = ip.x;
		double ilat = ip.y;

		if (!EPSG_Google_initialized) {
			EPSG_Google_init();
			EPSG_Google_initialized = true;
		}

		double px = ilon / EPSG_Google_resolution;
		double py = ilat / EPSG_Google_resolution;
		double olon = (px / EPSG_Google_pixelwidth * 360) - 180;

		// This inverts the forward formula: s equals tanh(l/2), and its arcsine is the latitude in
		// radians.
		double l = 4.0 * Math.PI * (0.5 - py / EPSG_Google_pixelwidth);
		double h = Math.exp(l);
		double s = (h - 1.0) / (1.0 + h);
		double olat = Math.asin(s) * (180.0 / Math.PI);

		return new TransformPoint(olon, olat, ip.z);
	}

	public static TransformPoint EPSG(int epsgin, int epsgout, TransformPoint ip) {

		TransformPoint op = null;

		if (epsgin == 21780 && epsgout == 21781) {
			op = EPSG_LI1903CH1903_forward(ip);
		}
		else if (epsgin == 21781 && epsgout == 21780) {
			op = EPSG_LI1903CH1903_reverse(ip);
		}
		else if (epsgin == 4326 && epsgout == 3785) {
			op = EPSG_WGS84Google_forward(ip);
		}
		else if (epsgin == 3785 && epsgout == 4326) {
			op = EPSG_WGS84Google_reverse(ip);
		}

		// Stays null for any pair other than the four listed, including equal input and output
		// codes.
		return op;
	}

	public static TransformPoint EPSG(int epsgin, int epsgout, double x,
			double y, double z) {

		TransformPoint ip = new TransformPoint(x, y, z);

		return EPSG(epsgin, epsgout, ip);
	}

}
