package ch.tormelia.transform;

/**
 * A point of a coordinate system: x east, y north (or south, in EPSG:3785), z height.
 */
public class TransformPoint {

	public double x;
	public double y;
	public double z;

	public TransformPoint(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

}
