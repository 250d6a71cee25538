/*
 * Encodes java.awt images into in-memory byte arrays as JPEG, GIF, PNG, TIFF or GeoTIFF and loads
 * images synchronously. The JPEG and GIF methods return null on any failure. Loading goes through
 * one shared MediaTracker: blockingLoad fetches from an http(s) URL or a file path, waitForImage
 * blocks until the tracker reports completion, and makeBufferedImage copies the result into an
 * ARGB BufferedImage.
 */
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;

class RasterUtil {
	// Static UI components
	private static final Component sComponent = new Component() {};
	/**
	 * MediaTracker needs a Component; an empty anonymous one serves for all waits.
	 */
	private static final MediaTracker sTracker = new MediaTracker(sComponent);
	/**
	 * Source of unique tracker ids, incremented under a lock on sComponent.
	 */
	private static int sID = 0;

	/**
	 * Writes the image to a byte array, in JPEG format
	 */
	public static byte[] saveJPEG(Image image, float quality) {
		ByteArrayOutputStream fo = null;
		try {
			fo = new ByteArrayOutputStream(100000);
			// The image must already be a BufferedImage; anything else throws ClassCastException
			// here, and the method returns null.
			JPEGEncodeParam p = JPEGCodec.getDefaultJPEGEncodeParam((BufferedImage)image);
			p.setQuality(quality, false);
			JPEGImageEncoder jenc = JPEGCodec.createJPEGEncoder(fo, p);
			jenc.encode((BufferedImage)image);
			byte [] b = fo.toByteArray();
			fo.close();
			fo = null;
			return b;
		} catch (Exception e) {
			try {
				if (fo != null) {
					fo.close();
				}
			} catch (Exception ee) {
			}
		}
		return null;
	}

	/**
	 * Writes the image to a byte array, in GIF format
	 */
	public static byte[] saveGIF(Image image, boolean transparent_background) {
		ByteArrayOutputStream fo = null;
		try {
			fo = new ByteArrayOutputStream(100000);
			GifEncoder genc = null;
			if (transparent_background) {
				genc = new GifEncoder(image, fo, -1); // Prefer white transparent backgr.
			} else {
				genc = new GifEncoder(image, fo);
			}
			genc.encode();
			byte [] b = fo.toByteArray();
			fo.close();
			fo = null;
			return b;
		} catch (Exception e) {
			try {
				if (fo != null) {
					fo.close();
				}
			} catch (Exception ee) {
			}
		}
		return null;
	}

	/**
	 * Writes the image to a byte array, in PNG format
	 */
	public static byte[] savePNG(Image image, boolean transparent_background) {
		PngEncoder penc = null;
		if (transparent_background) {
			penc = new PngEncoder(image, true); // Prefer transparent backgr.
			penc.setTransparentColor(-1); // Prefer white transparent backgr.
		} else {
			penc = new PngEncoder(image);
		}
		// Requests maximum compression.
		penc.setCompressionLevel(9);
		return penc.pngEncode(false);
	}

	/**
	 * Writes the image to a byte array, in TIFF format
	 */
	public static byte[] saveTIFF(Image image) {
		TiffEncoder tenc = new TiffEncoder(image);
		return tenc.encode();
	}

	/**
	 * Writes the image to a byte array, in GeoTIFF format
	 */
	public static byte[] saveGeoTIFF(Image image,
	                                 double x1, double y1, double x2, double y2) {
		TiffEncoder tenc = new TiffEncoder(image, x1, y1, x2, y2);
		return tenc.encode();
	}

	/**
	 * Returns null if the image fails to load or the wait is interrupted; otherwise returns a copy
	 * of the requested type with the image's own size.
	 */
	private static BufferedImage makeBufferedImage(Image image, int imageType) {
		if (!waitForImage(image))
      return null;
    // Converts a java.awt.Image to a java.awt.image.BufferedImage.
    BufferedImage bimage = new BufferedImage(image.getWidth(null),
                                             image.getHeight(null),
                                             imageType);
    Graphics2D g2 = bimage.createGraphics();
    g2.drawImage(image, null, null);
    g2.dispose();
    return bimage;
  }

	private static boolean waitForImage(Image image) {
    int id;
    // Concurrent callers each get a distinct id, so waits on the shared tracker do not observe
    // each other's images.
    synchronized (sComponent) {
    	id = sID ++;
  	}
    sTracker.addImage(image, id);
    try {
      sTracker.waitForID(id);
    } catch (InterruptedException e) {
      sTracker.removeImage(image, id);
      return false;
    }
    boolean error = sTracker.isErrorID(id);
    // Removing the image after every wait keeps the shared tracker from retaining references to
    // finished images.
    sTracker.removeImage(image, id);
    if (error)
    	return false;
		return true;
  }

  /**
   * Strings starting with "http:" or "https:" are fetched as URLs; all others are treated as file
   * paths. Returns null on a bad URL or a load error.
   */
  public static BufferedImage blockingLoad(String url) {
		Image image;
		if (url.startsWith("http:") || url.startsWith("https:")) {
			try {
		  	image = Toolkit.getDefaultToolkit().getImage(new URL(url));
		  } catch (Exception e) {
		  	return null;
		  }
    } else {
    	image = Toolkit.getDefaultToolkit().getImage(url);
    }
    if (!waitForImage(image))
      return null;
		BufferedImage result = makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
    // The copy is independent of the source, so the source's cached resources are released.
    image.flush();
    return result;
  }
}
