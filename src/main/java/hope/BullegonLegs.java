package hope;

import java.awt.Polygon;

/**
 * class to hold info about legs of a single wave
 * implements a Polygon that defines the legs of a particular wave
 */
class BullegonLegs extends Polygon
{
	/**
	 * Holds only the wave's hash code, so isChildOf matches any wave with an equal hashCode.
	 */
	static final long serialVersionUID = 0L;
	final int parent;
	boolean golden;

	BullegonLegs(int hash, int[] x, int[] y)
	{
		super(x, y, x.length);
		parent = hash;
	}

	public boolean isChildOf(Wave wave)
	{
		// Compares hash codes only, so two distinct waves that share a hash code both count as
		// parents.
		return wave.hashCode() == parent;
	}
}
