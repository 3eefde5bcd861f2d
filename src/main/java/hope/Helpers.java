/*
 * Supplies static maths and geometry for the robot's gun and movement. Table-based trig fills
 * three lookup arrays once in the static initializer. sin, cos and tan round an angle to the
 * nearest table slot, while acos, asin, atan and atan2 all go through the acos table. findKNN and
 * keyDist pick the k stored float rows nearest a query by a summed absolute difference. The
 * projection and wall-smoothing methods read the arena rectangle and play size held as statics on
 * Identity, so those must be set before they are called; getMaxPosAndCrimps drives projection and
 * wallSmoothSquare tick by tick to trace reachable positions against a bullet wave.
 */
package hope;

import java.awt.Point;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;

import robocode.AdvancedRobot;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Helpers
 * 
 * Static helpers for movement and gun.
 */
class Helpers
{
	//hardcoded trig
	public static final double PI = Math.PI;
	public static final double TWO_PI = PI * 2;
	public static final double HALF_PI = PI / 2;
	public static final double QUARTER_PI = PI / 4;
	public static final double THREE_OVER_TWO_PI = 3 * PI / 2;
	private static final int TRIG_DIVISIONS = 8192;
	private static final int TRIG_HIGH_DIVISIONS = 131072;
	/**
	 * Slots per radian for sine: 8192 slots span one full turn, so each slot is 2π/8192 rad, about
	 * 0.00077.
	 */
	private static final double K = TRIG_DIVISIONS / TWO_PI;
	/**
	 * The acos table maps x in [-1, 1] onto indices 0 to 131070, at 65535 slots per unit of x.
	 */
	private static final double ACOS_K = 65535.0;
	/**
	 * tan repeats every π, so its table spans only [0, π), at 131072/π slots per radian.
	 */
	private static final double TAN_K = TRIG_HIGH_DIVISIONS / PI;
	private static final double[] sineTable = new double[TRIG_DIVISIONS];
	private static final double[] tanTable = new double[TRIG_HIGH_DIVISIONS];
	private static final double[] acosTable = new double[TRIG_HIGH_DIVISIONS];

	static 
	{
		for (int i = 0; i < TRIG_DIVISIONS; i++)
		{
			sineTable[i] = Math.sin(i / K);
		}
		for (int i = 0; i < TRIG_HIGH_DIVISIONS; i++)
		{
			tanTable[i] = Math.tan(i / TAN_K);
			// Entry i holds acos(i/65535 - 1), so index 0 is acos(-1) = π and index 65535 is
			// acos(0) = π/2.
			acosTable[i] = Math.acos(i / ACOS_K - 1);
		}
	}

	public static final void init()
	{
		// The self-assignment does nothing itself; calling any static method forces the class
		// initializer, so the tables are built during setup instead of at the first trig call.
		sineTable[0] = sineTable[0];
	}

	//rapid table-based calcs
	public static final double sin(double a)
	{
		// Adds 0.5 to round to the nearest slot, takes the remainder, then adds a full table
		// length so negative angles are positive before the cast; the mask works because the
		// length is a power of two. Example: a = π/2 gives 2048.5, then 10240.5, cast 10240,
		// masked 2048, which is sin(π/2) = 1.
		return sineTable[(int) ((a * K + 0.5) % TRIG_DIVISIONS
				+ TRIG_DIVISIONS) & (TRIG_DIVISIONS - 1)];
	}

	public static final double cos(double a)
	{
		// Same lookup shifted by an extra quarter table (5N/4 is N plus N/4), using cos(a) = sin(a
		// + π/2).
		return sineTable[(int) ((a * K + 0.5) % TRIG_DIVISIONS + 5 * TRIG_DIVISIONS / 4) & (TRIG_DIVISIONS - 1)];
	}

	public static final double tan(double a)
	{
		// Masking to the table length folds any angle into one π period, which matches tan's
		// period.
		return tanTable[(int) ((a * TAN_K + 0.5) % TRIG_HIGH_DIVISIONS + TRIG_HIGH_DIVISIONS) & (TRIG_HIGH_DIVISIONS - 1)];
	}

	public static final double asin(double a)
	{
		// Uses asin(a) = π/2 - acos(a), so it shares acos's [-1, 1] input range.
		return HALF_PI - acos(a);
	}

	public static final double pow(double b, double exp)
	{
		final long bits = Double.doubleToLongBits(b);
		// Rescales the raw bit pattern of b around a fixed offset by exp and converts it back,
		// giving a cheap approximation of b to the power exp rather than an exact result.
		return Double.longBitsToDouble((long) (exp * (bits - 4606921280493453312L)) + 4606921280493453312L);
	}
	
	public static final double acos(double x)
	{
		// Precondition: x lies in [-1, 1]. x*65535 + 65535.5 then runs from 0.5 to 131070.5, so
		// the cast lands inside the table. Example: x = 0 gives index 65535, which holds π/2.
		return acosTable[(int) (x * ACOS_K + (ACOS_K + 0.5))];
	}
	
	public static final double atan(double a)
	{
		// For a ≥ 0, the angle whose tangent is a has cosine 1/√(1+a²); atan being odd supplies
		// the negative branch.
		return a >= 0 ? (acos(1 / sqrt(a * a + 1)))
					  : (-acos(1 / sqrt(a * a + 1)));
	}
	
	public static final double atan2(double b, double a)
	{
		// Arguments are (y, x), as with Math.atan2. acos of x over the radius gives the unsigned
		// angle in [0, π], and the sign of b picks the half-plane. Example: (1, 0) gives acos(0) =
		// π/2.
		return b >= 0 ? acos(a / sqrt(b * b + a * a))
					  : (-acos(a / sqrt(b * b + a * a)));
	}
	
	public static final double sqrt(double a)
	{
		return Math.sqrt(a);
	}



	
	
	//knn helper methods
	static final float[][] findKNN(int k, float[] base, float[][] all, float diffs[])
	{
		float farthest = 1;
		int target = 0;

		// Returns the min(k, all.length) rows of all that are nearest base by keyDist, unsorted,
		// and leaves their distances in diffs slot for slot. The first k rows seed the set. Each
		// later row that is closer than the current farthest replaces it, and the farthest is then
		// found again by a full scan. Example: k = 2 with distances 5, 3, 4, 1 keeps {5,3}, then
		// {4,3}, then {1,3}. Requires all to be non-empty and diffs to have at least k slots.
		k = Math.min(k, all.length);
		float neighbors[][] = new float[k][];

		// Slots at index k and above keep the value 1.
		Arrays.fill(diffs, 1);
		neighbors[0] = all[0];
		diffs[0] = keyDist(base, all[0]);
		// farthest holds the largest kept distance, and target is the index that gets evicted next.
		farthest = diffs[0];

		for (int i = 1; i < k; i++)
		{
			neighbors[i] = all[i];
			float dist = keyDist(base, all[i]);
			diffs[i] = dist;
			if (dist > farthest)
			{
				farthest = dist;
				target = i;
			}
		}

		for (int i = k; i < all.length; i++)
		{
			float diff = keyDist(base, all[i]);

			if (diff < farthest)
			{
				neighbors[target] = all[i];
				diffs[target] = diff;
				// Resetting to negative infinity lets the rescan find the new maximum among the k
				// kept distances, including the one just placed.
				diff = Float.NEGATIVE_INFINITY;
				for (int j = 0; j < k; j++)
				{
					if (diffs[j] > diff)
					{
						diff = diffs[j];
						target = j;
					}
				}
				farthest = diff;
			}
		}

		return neighbors;
	}

	static final float keyDist(float a[], float b[])
	{
		// Sums absolute differences from index 2 up to, but not including, the larger length minus
		// one, so the first two elements and the last element never count. Precondition: both rows
		// are long enough for that bound.
		int max_1 = Math.max(a.length - 1, b.length - 1);
		float d = 0;

		for (int i = 2; i < max_1; i++)
			d += Math.abs(a[i] - b[i]);

		return d;
	}

	static final double calcStopDist(double dist, double maxVel)
	{
		// Recursively subtracts 2 from dist and adds what is left to maxVel until dist reaches
		// zero. Example: (8, 0) goes to (6, 6), (4, 10), (2, 12), then (0, 12), and returns 12.
		return dist <= 0 ? maxVel : calcStopDist(dist - 2, maxVel + Math.max(dist - 2, 0));
	}


	static final int sign(double d)
	{
		// Zero counts as positive, so the result is never 0.
		return d >= 0 ? 1 : -1;
	}

	static final double clamp(double v, double min, double max)
	{
		return Math.max(min, Math.min(v, max));
	}


	static final double[] project(double x, double y, double dist, double angle)
	{
		// Follows Robocode's heading convention: angle 0 points along +y and angles grow
		// clockwise, hence sin for x and cos for y.
		return new double[] {
			x + Math.sin(angle) * dist,
			y + Math.cos(angle) * dist};
	}

	static final Point project(Point origin, double dist, double angle)
	{
		final Point p = new Point();
		// Point stores ints, so setLocation rounds the projected coordinates to the nearest whole
		// unit.
		p.setLocation(
			origin.getX() + Math.sin(angle) * dist,
			origin.getY() + Math.cos(angle) * dist);
		return p;
	}

	public static int[] projectInt(double x, double y, double dist, double angle)
	{
		// The casts truncate toward zero instead of rounding.
		return new int[] {
			(int) (x + dist * Math.sin(angle)),
			(int) (y + dist * Math.cos(angle))};
	}

	static double wallSmoothSafe(Point start, int direction, double angle, int orientation)
	{
		int i = 0;

		// Turns the angle in 0.01 rad steps in the orientation's sense until a point 165 units out
		// lies inside the arena, stopping after 313 steps, about half a turn.
		while (!Identity.arena.contains(project(start, 165, angle)) && ++i < 314)
			angle += 0.01 * orientation;

		return Utils.normalAbsoluteAngle(angle);
	}

	//PRELIMINARY: wall space in a direction from a point, normalized by the arena diagonal
	static double calcWallSpace(Point start, double angle)
	{
		angle = Utils.normalAbsoluteAngle(angle);		

		// Gives the ray length to a side edge as the horizontal gap divided by sin(angle), written
		// as cos(π/2 - angle). Angles in [π, 2π) head left and use the gap to x = 0.
		final double xwall = angle < Math.PI ?
			(Identity.PLAY_WIDTH + 17.99 - start.getX() ) / Math.cos(HALF_PI - angle) :
			start.getX() / Math.cos(THREE_OVER_TWO_PI - angle);
		angle = Utils.normalRelativeAngle(angle);
		// Does the same vertically: headings within π/2 of north use the gap to the top over
		// cos(angle), and others use the gap to y = 0. Example: from (100, 100) heading π/2, the
		// vertical divisor is nearly zero, so ywall is huge and xwall wins.
		final double ywall = Math.abs(Utils.normalRelativeAngle(angle)) < HALF_PI ?
			(Identity.PLAY_HEIGHT + 17.99 - start.getY() ) / Math.cos(angle) :
			start.getY() / Math.cos(PI - angle);

		// Dividing by the arena diagonal expresses the open space as a fraction of the largest
		// possible distance.
		return (float) (Math.min(xwall, ywall) / Identity.MAX_DIST);
	}

	/**
	 * returns the angle smoothed away from the walls
	 */
	static double wallSmooth(Point start, double angle, int direction, int orientation)
	{
		final double origAngle = angle;
		// When the start lies outside the arena, the probe is cast backwards.
		final double wallDistStart = Identity.arena.contains(start) ? 1 : -1;
		// The product picks the rule below: 1 turns along walls clockwise and -1 counterclockwise.
		// Any other value leaves the angle only normalized.
		final int mode = direction * orientation;
		
		final Point overShoot = project(start, wallDistStart * 165, angle);
		
		// The overshoot flags use the play size on the top and right but a fixed 35.98 on the
		// bottom and left.
		boolean isBeyondTop = overShoot.getY() > Identity.PLAY_HEIGHT;
		boolean isBeyondBot = overShoot.getY() < 35.98;
		boolean isBeyondLeft = overShoot.getX() < 35.98;
		boolean isBeyondRight = overShoot.getX() > Identity.PLAY_WIDTH;
		
		double sMod;
		
		// Caps wall space at 0.2 and scales it to about [0, 1.04]; sMod = 1 - sSpace^2.5 then
		// shrinks the correction as space grows. Example: space 0.1 gives sSpace 0.52 and sMod
		// about 0.81; space 0.2 or more gives sMod about -0.10.
		final double sSpace = Math.min(0.2, calcWallSpace(start, Utils.normalAbsoluteAngle(angle))) * 5.2;
		sMod = 1 - Math.sqrt(sSpace * sSpace * sSpace * sSpace * sSpace);
		
		
		switch(mode)
		{
			case 1:
				// In a corner two flags can be set. These lines keep only the wall that comes next
				// going clockwise, so exactly one branch below applies.
				if(isBeyondTop && isBeyondRight) isBeyondTop = false;
				if(isBeyondLeft && isBeyondTop) isBeyondLeft = false;
				if(isBeyondBot && isBeyondLeft) isBeyondBot = false;
				if(isBeyondRight && isBeyondBot) isBeyondRight = false;
				
				// Each branch turns the angle toward the heading that runs clockwise along that
				// wall, plus a fixed offset, weighted by sMod: east on top, south on the right,
				// west on the bottom and north on the left.
				if(isBeyondTop)
					angle += Utils.normalRelativeAngle(HALF_PI - origAngle + 0.1308996938995747) * sMod;
				else if(isBeyondRight)
					angle += Utils.normalRelativeAngle(PI - origAngle + 0.1308996938995747) * sMod;
				else if(isBeyondBot)
					angle += Utils.normalRelativeAngle(THREE_OVER_TWO_PI - origAngle + 0.1308996938995747) * sMod;
				else if(isBeyondLeft)
					angle += Utils.normalRelativeAngle(TWO_PI - origAngle + 0.1308996938995747) * sMod;
				break;

			case -1:
				// Counterclockwise twin of the clockwise rule. Corners resolve the other way, and
				// the targets, minus the offset, are west on top, north on the right, east on the
				// bottom and south on the left.
				if(isBeyondTop && isBeyondRight) isBeyondRight = false;
				if(isBeyondLeft && isBeyondTop) isBeyondTop = false;
				if(isBeyondBot && isBeyondLeft) isBeyondLeft = false;
				if(isBeyondRight && isBeyondBot) isBeyondBot = false;
				
				if(isBeyondTop)
					angle += Utils.normalRelativeAngle(THREE_OVER_TWO_PI - origAngle - 0.1308996938995747) * sMod;
				else if(isBeyondRight)
					angle += Utils.normalRelativeAngle(0.0 - origAngle - 0.1308996938995747) * sMod;
				else if(isBeyondBot)
					angle += Utils.normalRelativeAngle(HALF_PI - origAngle - 0.1308996938995747) * sMod;
				else if(isBeyondLeft)
					angle += Utils.normalRelativeAngle(PI - origAngle - 0.1308996938995747) * sMod;
				break;
				default:
					System.out.println("quit it please");
		}

		return Utils.normalAbsoluteAngle(angle);

	}


	public static final double wallSmoothSquare(Point2D start, Point2D source, double angle, int orientation, int dir)
	{
		int i = 0;

		final int k = orientation * dir;

		// Turns in 0.1 rad steps in the sense orientation*dir until a point 20 units out lies
		// inside the arena; the point is behind when dir is -1. Stops after at most 63 steps,
		// close to one full turn, and the result is not normalized.
		while (!Identity.arena.contains(project(start, 20 * dir, angle)) && i < 63)
		{
			angle += 0.1 * k;
			i++;
		}

		return angle;

	}



	public static Point2D project(Point2D start, double dist, double angle)
	{
		return new Point2D.Double(
				start.getX() + Math.sin(angle) * dist,
				start.getY() + Math.cos(angle) * dist);
	}
	
	
	static Point2D[] getMaxPosAndCrimps(AdvancedRobot robot, ScannedRobotEvent event, final Point ripple, final double bP, List<Point2D> pos)
	{
		// Runs twice, once for each orbit direction i = -1 and +1. Each run steps a robot from
		// ripple tick by tick until the wave circle of radius bS*j around futurePos fully covers
		// its 36-unit box, or 100 steps pass. Every step is added to pos. Returns {end for -1, end
		// for +1, crimp for -1, crimp for +1}.
		Point2D.Double end = new Point2D.Double(ripple.getX(), ripple.getY());
		Point2D.Double endr = new Point2D.Double(ripple.getX(), ripple.getY());
		

		final double bS = Rules.getBulletSpeed(bP);
		final Point2D.Double enemy = new Point2D.Double(robot.getX(), robot.getY());
		
		// futurePos is robot's own position one tick ahead along its heading, and it serves as the
		// wave centre.
		final Point2D futurePos = Helpers.project(enemy, robot.getVelocity(), robot.getHeadingRadians());
		
		Point2D crimpr = new Point2D.Double(ripple.getX(), ripple.getY());
		Point2D crimpl = new Point2D.Double(ripple.getX(), ripple.getY());
		
		double v;
		double d ;
		double a ;
		double bearing ;
		double orientation ;
		Point2D strayLoc ;
		
		
		// Clearing pos means the caller's list holds only this call's trace.
		pos.clear();
		
		// With a speed within one deceleration step the robot can stay put, so the start point
		// counts as reachable.
		if(Math.abs(event.getVelocity()) <= Rules.DECELERATION)
			pos.add(new Point2D.Double(ripple.getX(), ripple.getY()));
		
		for(double i = -1; i <= 1; i += 2)
		{
			strayLoc = new Point2D.Double(ripple.getX(), ripple.getY());
			v = event.getVelocity();
			bearing = Math.atan2(ripple.getX() - futurePos.getX(), ripple.getY() - futurePos.getY());
			d = sign(event.getVelocity());
			// tick counter lags the loop index by one iteration
			double ticks = -1;
			orientation = d * sign(Utils.normalRelativeAngle(event.getHeadingRadians() - bearing));
			a = bearing - HALF_PI * d; //wave stick
			boolean crimped = false;

			for(int j = 0; j < 100 && !new Ellipse2D.Double(futurePos.getX() - bS * j, futurePos.getY() - bS * j, bS * j * 2, bS * j * 2).contains(new Rectangle2D.Double(strayLoc.getX() - 18, strayLoc.getY() - 18, 36, 36)); j = (int) Math.floor(ticks))
			{
				// Accelerates by 1 toward i, also from a standstill, or decelerates by 2 when moving
				// against i.
				v = Helpers.clamp(v + (v*i >= 0 ? i : 2 * i), -Rules.MAX_VELOCITY, Rules.MAX_VELOCITY);//////// stick on 2 from last if opposite 
				d = v == 0 ? d : Helpers.sign(v);
				orientation = d * sign(Utils.normalRelativeAngle(a - bearing));
				// Sets the orbit angle perpendicular to the bearing on the i side, reversed by π
				// when moving backwards.
				a = Utils.normalRelativeAngle(bearing - HALF_PI * i) + (d < 0 ? Math.PI : 0);
				final double smooth = Helpers.wallSmoothSquare(strayLoc, enemy, a, Helpers.sign(Utils.normalRelativeAngle(a - bearing)), (int) i);

				// The crimp point tracks the position before each step in which wall smoothing
				// bent the orbit angle by no more than 0.087 rad. After the first larger bend,
				// crimped latches and the point freezes; it stays at ripple if that happens on the
				// first step.
				if(!crimped && Math.abs(Utils.normalRelativeAngle(a - smooth)) <= 0.08726646259971647)
				{
					if(i<0)
						crimpl.setLocation(strayLoc.getX(), strayLoc.getY());
					else
						crimpr.setLocation(strayLoc.getX(), strayLoc.getY());
				}
				else if(!crimped)
					crimped = true;
				
				strayLoc = Helpers.project(strayLoc, v, smooth);
				// Re-takes the bearing from robot's current position, in Robocode's x-first atan2
				// order.
				bearing = Math.atan2(strayLoc.getX() - robot.getX(), strayLoc.getY() - robot.getY());
				pos.add(new Point2D.Double(strayLoc.getX(), strayLoc.getY()));
				ticks += 1;
			}

			if(i == -1)
				end.setLocation(strayLoc);
			else
				endr.setLocation(strayLoc);
		}

		return new Point2D[] {end, endr, crimpl, crimpr};
	}

}
