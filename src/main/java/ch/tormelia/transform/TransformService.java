/*
 * Converts points by sending them to a remote SOAP transform service rather than computing them
 * locally. init must run first to build the endpoint from a base URL. Each EPSG call then writes a
 * request envelope, reads the reply line by line, and pulls x, y and z out of it with
 * parseDoubleValue. Any failure, or a reply without x or y, gives null.
 */
package ch.tormelia.transform;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

public class TransformService {

	private static String   ServiceURL     = null;
	private static String   ServiceBaseURL = null;
	
	private static String   ServiceSuffixURL = "/soap/TransformService.igs"; 

	public static Double parseDoubleValue(String code, String line) {

		Double d = null;
		
		String openTag = new StringBuffer().append("<").append(code)
				.append(">").toString();
		
		String closeTag = new StringBuffer().append("</").append(code)
					.append(">").toString();

		// If the open tag is absent, indexOf gives -1 and start becomes the tag length minus one,
		// which fails the check below. For code x and line <x>12.5</x>, start is 3, end is 7, and
		// the value is 12.5.
		int start = line.indexOf(openTag) + openTag.length();
		int end = line.indexOf(closeTag);

		if (start >= openTag.length() & end > start) {
			String s = line.substring(start, end);
			// Only the first occurrence on the line is read, and text that is not a number throws
			// NumberFormatException.
			d = Double.valueOf(s);
		}

		return d;
	}

	public static TransformPoint EPSGService(int epsgin, int epsgout, TransformPoint ip) {

		Double x = null;
		Double y = null;
		Double z = null;
		
		String r = new StringBuffer()
			.append(
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + 
				"<soap:Envelope\n" + 
				"   xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\n" + 
				"   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" + 
				"   xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" + 
				"   <soap:Body>\n" + 
				"      <getPoint xmlns=\"http://www.transform.example/geoshop/user/\">\n" + 
				"         <epsgin xmlns=\"\">").append(epsgin).append("</epsgin>\n")
			.append(
				"         <epsgout xmlns=\"\">").append(epsgout).append("</epsgout>\n")
			.append(
				"         <pointin xmlns=\"\">\n")
			.append(
				"            <x>").append(ip.x).append("</x>\n")
			.append(
				"            <y>").append(ip.y).append("</y>\n")
			.append(			
				"            <z>").append(ip.z).append("</z>\n")
			.append(			
				"         </pointin>\n")
			.append(			
				"     </getPoint>\n")
			.append(			
				"   </soap:Body>\n")
			.append(
				"</soap:Envelope>\n")
			.toString();

		OutputStreamWriter wr = null;
		BufferedReader rd = null;
		try {
			
			URLConnection uc = new URL(ServiceURL).openConnection();
			// Enabling output makes an HTTP connection send the envelope as a POST body.
			uc.setDoOutput(true);

			wr = new OutputStreamWriter(uc.getOutputStream());

			wr.write(r);
			wr.flush();

			rd = new BufferedReader(new InputStreamReader(
					uc.getInputStream()));
			String s;
			Double d;

			// A value may come from any line holding the tag, and a later line overrides an
			// earlier one.
			while ((s = rd.readLine()) != null) {
				System.out.println(s);
				d = parseDoubleValue("x", s);
				if (d != null) {
					x = d;
				}
				d = parseDoubleValue("y", s);
				if (d != null) {
					y = d;
				}
				d = parseDoubleValue("z", s);
				if (d != null) {
					z = d;
				}
			}

			wr.close();
			rd.close();

		} catch (Exception e) {
			try {
				if (wr != null) wr.close();
				if (rd != null) rd.close();
			} catch (Exception e1) {
			}
			// Any failure ends here with null, including a null ServiceURL when init was not
			// called.
			return null;
		}

		if (x == null || y == null) {
			return null;
		}

		if (z == null) {
			// Only z may be missing, and it then defaults to 0.
			z = new Double(0.0);
		}

		return new TransformPoint(x.doubleValue(), y.doubleValue(), z.doubleValue());

	}

	public static void init(String baseurl) {
		ServiceBaseURL = new String(baseurl);
		// The suffix is appended as is, so the base should not end in a slash.
		ServiceURL = new StringBuffer().append(ServiceBaseURL).append(ServiceSuffixURL).toString();
	}
	
	public static String getServiceURL() {
		return ServiceURL;
	}
	
	public static TransformPoint EPSG(int epsgin, int epsgout, TransformPoint ip) {
		return EPSGService(epsgin, epsgout, ip);
	}

	public static TransformPoint EPSG(int epsgin, int epsgout, double x,
			double y, double z) {

		TransformPoint ip = new TransformPoint(x, y, z);

		return EPSG(epsgin, epsgout, ip);
	}
	

}
