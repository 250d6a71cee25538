/*
 * Checks library helpers without a server: Transform's local conversions, TransformService's tag
 * parsing, PatchException's messages, and a TextFile round trip.
 */
package ch.tormelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;

import ch.tormelia.io.TextFile;
import ch.tormelia.service.appserver.patch.PatchException;
import ch.tormelia.transform.Transform;
import ch.tormelia.transform.TransformPoint;
import ch.tormelia.transform.TransformService;

public class LibraryTest {

	@Test
	public void transformConvertsTheListedPairsLocally() {
		// Longitude and latitude 0 land at 20037508.34 on both axes, half the equator of a 6378137
		// m sphere, so these EPSG:3785 coordinates count from a corner and not from 0/0.
		TransformPoint p = Transform.EPSG(4326, 3785, 0, 0, 0);
		assertEquals(20037508.34, p.x, 0.01);
		assertEquals(20037508.34, p.y, 0.01);
		// The round trip returns the degrees to within 1e-9, and z passes through unchanged.
		p = Transform.EPSG(3785, 4326, Transform.EPSG(4326, 3785, 7.5, 47.0, 3));
		assertEquals(7.5, p.x, 1e-9);
		assertEquals(47.0, p.y, 1e-9);
		assertEquals(3, p.z, 0);
		// Between 21780 and 21781 the shift is 600000 east and 200000 north: 100 becomes 600100
		// and -50 becomes 199950.
		p = Transform.EPSG(21780, 21781, 100, -50, 0);
		assertEquals(600100, p.x, 0);
		assertEquals(199950, p.y, 0);
		p = Transform.EPSG(21781, 21780, p);
		assertEquals(100, p.x, 0);
		assertEquals(-50, p.y, 0);
		// A pair that Transform does not list yields null.
		assertNull(Transform.EPSG(21781, 3785, 600000, 200000, 0));
	}

	@Test
	public void parseDoubleValueReadsTheTaggedNumber() {
		assertEquals(2.0E7, TransformService.parseDoubleValue("x", "  <x>2.0E7</x>"), 0);
		// A missing tag yields null and not an exception.
		assertNull(TransformService.parseDoubleValue("x", "  <y>2.0E7</y>"));
	}

	@Test
	public void patchExceptionMessageFollowsTheCode() {
		assertEquals("network error", new PatchException(PatchException.NETWORK_ERROR).getMessage());
		assertEquals("invalid user session", new PatchException(PatchException.INVALID_USER_SESSION).getMessage());
		// An unknown code gives a generic message, and an explicit message overrides the code's.
		assertEquals("unknown exception", new PatchException(500).getMessage());
		assertEquals("disk full", new PatchException(7, "disk full").getMessage());
	}

	@Test
	public void textFileReadsTheLinesItWrote() throws Exception {
		File f = File.createTempFile("textfile", ".txt");
		f.deleteOnExit();
		FileOutputStream out = TextFile.create(f.getPath());
		TextFile.writeln(out, "first");
		// An empty line must come back as an empty string, distinct from the null at the end of
		// the file.
		TextFile.writeln(out, "");
		TextFile.close(out);
		FileInputStream in = TextFile.open(f.getPath());
		assertEquals("first", TextFile.readln(in));
		assertEquals("", TextFile.readln(in));
		assertNull(TextFile.readln(in));
		TextFile.close(in);
		// Opening a missing file gives null rather than throwing.
		assertNull(TextFile.open(f.getPath() + ".none"));
	}

}
