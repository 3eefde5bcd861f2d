package hope;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import robocode.Bullet;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Tactics provides the core movement (wave surfing) functionality.
 */
class Tactics {
	/**
	 * Decay weight applied to the number of frames since the last
	 * direction change when building a surf key.
	 */
	static final double TIME_DECAY_CONST = 0.135;
	/**
	 * Marker stored in the last key slot for flattener (unreal) data.
	 */
	static final double UNREAL_FACTOR = 0.9618;
	/**
	 * Half size of the test square used to determine if we are *touching* a bullegon shade.
	 * Also scales the angular width of the bot in danger calculations.
	 */
	static final double HALF_SHADE_REQ = 1.9;
	/**
	 * Separation constant scaling each surf key dimension.
	 */
	static final float SPACER_CONST = 0.1618f;
	/**
	 * Default neighbor count.
	 */
	static final int NUM_NEIGHBORS = 7;
	/**
	 * Flattener-enabled neighbor count.
	 */
	static final int FLATTENER_NEIGHBORS = 27;
	/**
	 * Above this number of entries the map is shrunk at the start of a round.
	 */
	static final int MAX_MAP_SIZE = 1500;
	/**
	 * Size the map is shrunk to once it exceeds the max size.
	 */
	static final int MAP_SHRINK_SIZE = 1400;
	/**
	 * KNN Map containing all Surf Data.
	 */
	private static final HashMap<float[], Double> _datMap = new HashMap<float[], Double>();
	/**
	 * Id note for our bot.
	 */
	private final Identity body;
	/**
	 * List of waves we are tracking.
	 */
	private final ArrayList<Wave> _waves;
	/**
	 * Bullet shades cast on the tracked waves.
	 */
	private final List<BullegonLegs> _shades;
	/**
	 * Helpful Bullet reference list.
	 */
	private final List<Bullet> _bullets;
	/**
	 * Mothership frame center.
	 */
	private final Point myCenter;
	/**
	 * Enemy frame center.
	 */
	private final Point eCenter;
	/**
	 * Predicted point when surfing the wave in the forward direction.
	 */
	private final Point forwardPoint;
	/**
	 * Predicted point when surfing the wave in the reverse direction.
	 */
	private final Point revPoint;
	/**
	 * Predicted point when stopping.
	 */
	private final Point stopPoint;
	/**
	 * Last frame's observed enemy center.
	 */
	private final Point lastECenter;
	/**
	 * Neighborhood distances Collector.
	 */
	private final float[] distances;
	/**
	 * Sliding Window of recent hit factors.
	 */
	private final float[] lastHitFactors;
	/**
	 * Currently attended Surf Wave.
	 */
	private Wave surfWave;
	/**
	 * K Nearest Neighbors of surf data to surfWave surf key.
	 */
	private float[][] neighbors;
	/**
	 * Key info from the previous scan.
	 */
	private float[][] laggingKeyInfo;
	/**
	 * Most recent key.
	 */
	private float[] storageKey;
	/**
	 * Ideal forward movement angle to survive surf wave attending.
	 */
	private double idealForward;
	/**
	 * Absolute bearing to the enemy.
	 */
	private double absBearingTo;
	/**
	 * Absolute heading from which an incoming projectile would have used.
	 */
	private double absBearingFrom;
	/**
	 * Current velocity of the mothership. May hold stale reads as it
	 * might not update every frame.
	 */
	private double myVelocity;
	/**
	 * Enemy's energy level.
	 */
	private double energy;
	/**
	 * Last firepower of suspected shot.
	 */
	private double eShotPower;
	/**
	 * Current distance between Mothership and Enemy body elements.
	 */
	private double eDist;
	/**
	 * Open space to front of mothership.
	 */
	private double wallSpace;
	/**
	 * Open space to rear of mothership.
	 */
	private double revWallSpace;
	/**
	 * Frame's desired heading for mothership.
	 */
	private double desiredHeading;
	/**
	 * Current mothership heading.
	 */
	private double myHeading;
	/**
	 * Current mothership *perpendicular* component of velocity with respect to
	 * enemy sighted.
	 */
	private double myLatVelocity;
	/**
	 * Forward danger calculated. One of three calcs for wave assessment.
	 */
	private double forwardDanger;
	/**
	 * Reverse danger calc to value for rev dir.
	 */
	private double revDanger;
	/**
	 * Zero motion danger assessment calculated.
	 */
	private double stopDanger;
	/**
	 * Count of enemy shots.
	 */
	private static long eShots;
	/**
	 * Count of hits from enemy.
	 */
	private static long eHits;
	/**
	 * Count of encroachment on shade areas.
	 */
	private static long goldenShades;
	/**
	 * Desired traversal direction towards optimal safety location.
	 */
	private static int desiredDir = 1;
	/**
	 * Current drive direction.
	 */
	private static int dir = -1;
	/**
	 * Current lateral direction.
	 */
	private static int latDir = 1;
	/**
	 * Desired lateral direction.
	 */
	private static int desiredLatDir = 1;
	/**
	 * Relative rotation of enemy from our perspective.
	 */
	private static int eSide;
	/**
	 * Change in velocity between frames. -1 if braking, 1 if lurching.
	 */
	private static int accel;
	/**
	 * Current Surf Wave ID.
	 */
	private static int activeSurfID;
	/**
	 * Number of frames since last direction change.
	 */
	private static int timeSinceDirChange;
	/**
	 * Whether or not the flattener may be used.
	 */
	private boolean useFlattener;
	/**
	 * Whether or not we stopped moving this frame.
	 */
	private boolean stopped;

	/**
	 * Get acquainted.
	 * @param identity our bot's identity
	 */
	Tactics(Identity identity) {
		body = identity;
		myCenter = new Point();
		eCenter = new Point();
		_waves = new ArrayList<Wave>();
		forwardPoint = new Point();
		revPoint = new Point();
		stopPoint = new Point();
		// Sized for the larger neighbor count, so either count fits.
		distances = new float[Math.max(NUM_NEIGHBORS, FLATTENER_NEIGHBORS)];
		lastHitFactors = new float[3];
		Arrays.fill(lastHitFactors, 0.5f);
		lastECenter = new Point();
		_shades = new ArrayList<BullegonLegs>();
		_bullets = new ArrayList<Bullet>();
	}

	/**
	 * Forget everything and begin again.
	 */
	void newRound() {
		energy = 100;
		_waves.clear();
		System.out.println("SurfDats: " + _datMap.size());
		// Example: 1600 entries drops the 200 oldest, by round and then time, leaving 1400.
		if (_datMap.size() > MAX_MAP_SIZE) {
			int toRemove = _datMap.size() - MAP_SHRINK_SIZE;
			// drop the oldest data by round, then time
			List<float[]> reviled = _datMap.keySet().stream().sorted((fs1, fs2) -> {
				int compare = Float.compare(fs1[0], fs2[0]);
				if (compare == 0) {
					return Float.compare(fs1[1], fs2[1]);
				} else {
					return compare;
				}
			}).limit(toRemove).collect(Collectors.toList());
			System.out.println("Removing: " + reviled.size() + " surf datums");
			int success = 0;
			for (float[] stinkyKey : reviled) {
				success += _datMap.remove(stinkyKey) != null ? 1 : 0;
			}
			System.out.println("Succeeded in removing: " + success);
		}
		// Hit ratio as a float, since eShots is floored at 1. Example: 5 hits in 30 shots gives
		// 0.167, which turns the flattener on. Rounds up to 3 always use it.
		useFlattener = (eHits / Math.max(1f, eShots)) > 0.127f || body.getRoundNum() <= 3;
		System.out.println("Enemy Shot Success Rate: " + eHits / Math.max(1f, eShots));
		System.out.println("Flattener Enabled: " + useFlattener);
		if (!useFlattener) {
			// With the flattener off, all flattener datums are purged and only real hits remain.
			List<float[]> reviled = _datMap.keySet().stream().filter(fs1 -> {
				return Float.compare(fs1[fs1.length - 1], (float) UNREAL_FACTOR) == 0;
			}).collect(Collectors.toList());
			int success = 0;
			for (float[] stinkyKey : reviled) {
				success += _datMap.remove(stinkyKey) != null ? 1 : 0;
			}
			System.out.println("Flattener disabling ridded " + success + " datums");
		}
	}

	/**
	 * Reassesses the danger of moving forward, reversing or stopping on the
	 * currently surfed wave and picks the desired direction.
	 * @param bullet a new bullet, if we have one
	 * @param skipIfStopped whether to skip the assessment while stopped
	 */
	void rescan(Bullet bullet, boolean skipIfStopped) {
		body.setMaxVelocity(Rules.MAX_VELOCITY);
		// Without data, a stop request becomes the current direction. We reverse when the point
		// 120 ahead is more than 69 closer to the enemy than the point behind.
		if (surfWave == null || neighbors == null || _datMap.isEmpty()) {
			if (desiredDir == 0) {
				desiredDir = dir;
			}
			Point f = Helpers.project(myCenter, 120 * dir, body.getHeadingRadians());
			Point r = Helpers.project(myCenter, -120 * dir, body.getHeadingRadians());
			if (eCenter.distance(f) < eCenter.distance(r) - 69) {
				desiredDir = -dir;
			}
			return;
		}
		if (skipIfStopped && stopped) {
			return;
		}
		stopped = false;
		ClownMobile forwardClown = new ClownMobile(1);
		ClownMobile reverseClown = new ClownMobile(-1);
		forwardPoint.setLocation(forwardClown.exhaust(surfWave));
		revPoint.setLocation(reverseClown.exhaust(surfWave));

		double stopDist = Helpers.calcStopDist(Math.abs(myVelocity), 0);
		stopPoint.setLocation(Helpers.project(myCenter, stopDist * dir, body.getHeadingRadians()));

		// Shades of the surfed wave are checked in the order reverse, stop, forward. The first
		// prediction whose 3.8-wide test square touches a shade sets the direction and ends the
		// scan. goldenShades counts each shade once.
		for (BullegonLegs shade : _shades) {
			if (shade.parent == surfWave.hashCode()) {
				if (shade.contains(new Rectangle2D.Double(revPoint.getX() - HALF_SHADE_REQ, revPoint.getY() - HALF_SHADE_REQ,
						HALF_SHADE_REQ * 2, HALF_SHADE_REQ * 2))) {
					if (!shade.golden) {
						goldenShades++;
					}
					shade.golden = true;
					desiredDir = -1;
					return;
				} else
				if (shade.contains(new Rectangle2D.Double(stopPoint.getX() - HALF_SHADE_REQ, stopPoint.getY() - HALF_SHADE_REQ,
						HALF_SHADE_REQ * 2, HALF_SHADE_REQ * 2))) {
					if (!shade.golden) {
						goldenShades++;
					}
					shade.golden = true;
					desiredDir = 0;
					return;
				} else
				if (shade.contains(new Rectangle2D.Double(forwardPoint.getX() - HALF_SHADE_REQ, forwardPoint.getY() - HALF_SHADE_REQ,
						HALF_SHADE_REQ * 2, HALF_SHADE_REQ * 2))) {
					if (!shade.golden) {
						goldenShades++;
					}
					shade.golden = true;
					desiredDir = 1;
					return;
				}
			}
		}
		// Angular half width of an 18-unit half body, widened by HALF_SHADE_REQ. At distance 400:
		// atan(0.045) ≈ 0.045 rad, times 1.9 ≈ 0.086 rad.
		double fullFDev = HALF_SHADE_REQ * Math.atan(18.0 / surfWave.distTo(forwardPoint));
		double fullRDev = HALF_SHADE_REQ * Math.atan(18.0 / surfWave.distTo(revPoint));
		double fullSDev = HALF_SHADE_REQ * Math.atan(18.0 / surfWave.distTo(stopPoint));
		double absF = surfWave.angleTo(forwardPoint);
		double absR = surfWave.angleTo(revPoint);
		double absS = surfWave.angleTo(stopPoint);
		forwardDanger = revDanger = stopDanger = 0;
		for (int i = 0; i < neighbors.length; ++i) {
			double angle = surfWave.angleFromFactor(_datMap.get(neighbors[i]));

			// Deviation is measured in units of the bot's widened angular width and scaled by the
			// neighbor's marker slot. Each neighbor adds a Gaussian weight divided by its KNN
			// distance, so nearer data counts more.
			double devF = Utils.normalRelativeAngle(absF - angle) / fullFDev * neighbors[i][neighbors[i].length - 1];
			double devR = Utils.normalRelativeAngle(absR - angle) / fullRDev * neighbors[i][neighbors[i].length - 1];
			double devS = Utils.normalRelativeAngle(absS - angle) / fullSDev * neighbors[i][neighbors[i].length - 1];
			forwardDanger += Math.exp(-.5 * devF * devF) / distances[i];
			revDanger += Math.exp(-.5 * devR * devR) / distances[i];
			stopDanger += Math.exp(-.5 * devS * devS) / distances[i];
		}
		desiredDir = 1;
		if (revDanger * (1 + 0 * (dir - 1)) < forwardDanger) {
			desiredDir = -1;
		}
		// When stopping is safest, the desired direction is kept and speed is capped at a random
		// value below 4.
		if (1 * stopDanger < Math.min(forwardDanger, revDanger)) {
			body.setMaxVelocity(Math.random() * 4);
		}
	}

	/**
	 * Called once per frame during execute. Considers incoming waves and does our primary
	 * movement handling.
	 */
	void behave(Bullet bullet) {
		if (bullet != null) {
			_bullets.add(bullet);
		}
		_shades.addAll(findHallowedGround(_bullets));
		cull(_shades);

		// do our moving
		go(makeTurn());
	}

	/**
	 * Called upon receiving scan info on enemy to adjust subjective
	 * understanding about surroundings, threats.
	 * @param e - robocode scan object.
	 */
	void understand(ScannedRobotEvent e) {
		// handle energy drop
		double dropped = energy - e.getEnergy();
		// A round's first two scans have no lagging key yet to build a wave from.
		if (dropped > 0 && dropped <= 3 && laggingKeyInfo != null && laggingKeyInfo[0] != null) {
			eShotPower = dropped;
			// The wave is built from the previous scan's key, bearing, distance and lateral
			// direction and from eCenter before it is updated below, because the energy drop shows
			// a shot fired on the previous tick (hence time - 1). It must stay ahead of the
			// laggingKeyInfo and eCenter updates.
			_waves.add(new Wave(true, eCenter, laggingKeyInfo[0], laggingKeyInfo[1][0], laggingKeyInfo[2][0], eShotPower, body.getTime() - 1, (int) laggingKeyInfo[3][0]));
		}
		// create new surf data on the current settings and store for later
		laggingKeyInfo = new float[6][];
		laggingKeyInfo[0] = storageKey;
		laggingKeyInfo[1] = new float[] { (float) absBearingFrom };
		laggingKeyInfo[2] = new float[] { (float) eDist };
		laggingKeyInfo[3] = new float[] { latDir };
		energy = e.getEnergy();
		// Must run before myVelocity is overwritten. The sign of the speed change is used, so 6 ->
		// 8 gives 1.
		accel = (int) Math.signum(Math.abs(body.getVelocity()) - Math.abs(myVelocity));
		myVelocity = body.getVelocity();
		++timeSinceDirChange;
		// Checked against the old dir, before dir is updated on the next line.
		if (myVelocity * dir < 0) {
			timeSinceDirChange = 0;
		}
		// Below 0.5 speed the previous direction is kept.
		dir = Math.abs(myVelocity) <= .5 ? dir : (int) Math.signum(myVelocity);
		eSide = Helpers.sign(e.getBearingRadians());
		myLatVelocity = myVelocity * Math.sin(e.getBearingRadians());
		latDir = dir * eSide;
		eDist = e.getDistance();
		myHeading = body.getHeadingRadians();
		absBearingTo = Utils.normalRelativeAngle(myHeading + e.getBearingRadians());
		absBearingFrom = Utils.normalRelativeAngle(absBearingTo - Math.PI);
		lastECenter.setLocation(eCenter);
		myCenter.setLocation(body.getX(), body.getY());
		eCenter.setLocation(Helpers.project(myCenter, eDist, absBearingTo));
		// Perpendicular to the enemy, tilted by 1.618 max turns (about 0.28 rad) in a direction
		// set by eSide.
		idealForward = Utils.normalAbsoluteAngle(absBearingTo - eSide * (Math.PI / 2 + 1.618 * Rules.MAX_TURN_RATE_RADIANS));
		if (surfWave != null) {
			// reasonable starting point
			idealForward = Utils.normalAbsoluteAngle(Math.atan2(surfWave.getX() - myCenter.getX(), surfWave.getY() - myCenter.getY()) - eSide * (Math.PI / 2 + 1.618 * Rules.MAX_TURN_RATE_RADIANS));
		}
		// (dir - 1) / 2 is integer division: 0 for dir 1 and -1 for dir -1. Reversing therefore
		// adds PI, so wallSpace is measured along the direction of travel.
		double wallSafteyAngle = Utils.normalRelativeAngle(body.getHeadingRadians() - (dir - 1) / 2 * Math.PI);
		wallSpace = Helpers.calcWallSpace(myCenter, wallSafteyAngle); // avail space in front of us
		wallSafteyAngle += Math.PI;
		wallSafteyAngle = Utils.normalAbsoluteAngle(wallSafteyAngle);
		revWallSpace = Helpers.calcWallSpace(myCenter, wallSafteyAngle); // avail space to the rear of us

		storageKey = calcKey();
	}

	/**
	 * Builds the surf key describing the current situation.
	 * @return a KNN key: round, time, then the scaled situation dimensions and a marker slot
	 */
	float[] calcKey() {
		// Slots 0 and 1 (round, time) order entries by age for pruning. (accel + 1) / 2 is integer
		// division, so only speeding up gives 1. Time decay gives 1 at 0 frames and about 0.43 at
		// 10 frames. Wall space saturates at 0.2 -> 1. Every slot is scaled by SPACER_CONST.
		return new float[] { body.getRoundNum(), body.getTime(),
				SPACER_CONST * (float) (eCenter.distance(myCenter) / Identity.MAX_DIST),
				SPACER_CONST * (float) (eShotPower / 3.0),
				SPACER_CONST * (float) Math.abs(myLatVelocity / Rules.MAX_VELOCITY),
				SPACER_CONST * ((accel + 1) / 2),
				SPACER_CONST * (float) (1.0 / (1 + TIME_DECAY_CONST * timeSinceDirChange)),
				SPACER_CONST * (float) (Math.min(wallSpace, 0.2) * 5),
				SPACER_CONST * (float) (Math.min(revWallSpace, 0.2) * 5),
				0, // marker slot, set when the datum is stored (flattener or real hit)
		};
	}

	/**
	 * Modulate the currently available surf waves
	 * for the one to try to drag our bot through.
	 * @return true if modulation causes changes.
	 */
	boolean cullWaves() {
		Iterator<Wave> i = _waves.iterator();
		long now = body.getTime();
		surfWave = null;
		double soonest = Double.MAX_VALUE;
		while (i.hasNext()) {
			Wave w = i.next();
			// Waves that have passed us are dropped, and real ones count as enemy shots. Waves
			// breaking over us are deactivated and, with the flattener on, stored with the UNREAL
			// marker.
			if (w.contains(myCenter, now)) {
				i.remove();
				if (w.isReal()) {
					++eShots;
				}
			} else if (w.isActive() && w.breaks(myCenter, now)) {
				w.deactivate();
				if (useFlattener) {
					float[] k = w.getKey();
					k[k.length - 1] = (float) UNREAL_FACTOR;
					_datMap.put(k, w.getFactor(myCenter));
				}
			} else if (w.isActive() && w.isReal()) {
				double ttI = w.ttI(myCenter, now);
				// Picks the soonest-arriving active real wave. A wave arriving within 2 ticks of
				// the current pick replaces it if its bullet is stronger. Waves with ttI at or
				// below 2.0001 are never surfed.
				if (ttI < soonest || surfWave == null || ttI <= soonest + 2 && w.bPower() > surfWave.bPower()) {
					if (ttI > 2.0001) {
						soonest = ttI;
						surfWave = w;
					}
				}
			}
		}
		if (surfWave == null || _datMap.isEmpty()) {
			return false;
		} else {
			int hash = surfWave.hashCode();
			if (hash != activeSurfID) {
				activeSurfID = hash;
				// Neighbors are recomputed only when the surf wave changes. k = min(7 or 27, size,
				// floor(sqrt(size)) + 1): with 100 entries this is 7, or 11 with the flattener on.
				neighbors = Helpers.findKNN(Math.min(useFlattener ? FLATTENER_NEIGHBORS : NUM_NEIGHBORS, Math.min(_datMap.size(), (int) Math.sqrt(_datMap.size()) + 1)),
						surfWave.getKey(), _datMap.keySet().toArray(size -> new float[size][]), distances);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Calulates and sets our turn angle based on the desired direction and
	 * wall smoothing.
	 * @return the drive direction for our bot, 1 or -1.
	 */
	private int makeTurn() {
		int kalkdDir = desiredDir == 0 ? dir : desiredDir;
		// The same integer trick: reversing adds eSide * (PI + 3.236 * max turn), which mirrors
		// idealForward to the other side. This edits the field in place, and only understand
		// resets it.
		idealForward -= eSide * (kalkdDir - 1) / 2 * (Math.PI + 3.236 * Rules.MAX_TURN_RATE_RADIANS);

		desiredHeading = Helpers.wallSmoothSafe(myCenter, kalkdDir, idealForward, kalkdDir * eSide);
		double angleDif = Utils.normalRelativeAngle(desiredHeading - body.getHeadingRadians());

		kalkdDir = 1;
		// Turns of more than 90 degrees are made by driving backward instead.
		if (Math.abs(angleDif) > Math.PI / 2) {
			kalkdDir = -1;
			angleDif = Utils.normalRelativeAngle(angleDif + Math.PI);
		}
		body.setTurnRightRadians(angleDif);
		return kalkdDir;
	}

	/**
	 * Move the mothership in the desired direction [cross fingers].
	 * @param kalkdDir - the desired direction to proceed.
	 */
	private void go(int kalkdDir) {
		// A long distance keeps the bot moving until the next frame sets it again.
		body.setAhead(kalkdDir * 1000);
	}

	/**
	 * Store the Surf Data of an enemy Bullet on the wave that fired it.
	 * @param bullet enemy bullet.
	 * @param success Whether or not the enemy bullet hit us.
	 */
	void storeBullet(Bullet bullet, boolean success) {
		// handle shot data
		Wave myCause = getCause(bullet);
		if (myCause == null) {
			System.out.println("Dropped wave, sir");
			// A bullet with no matching wave still counts toward the hit ratio.
			eHits += success ? 1 : 0;
			return;
		}
		_waves.remove(myCause);
		// Its wave will not pass us now, so the shot is counted here instead of in cullWaves.
		++eShots;
		// Keys are float[], which use identity equals and hashCode, so writing the marker slot in
		// place does not change where the array sits in the map. Real hits carry marker 1 and
		// flattener data carries UNREAL_FACTOR.
		float[] k = myCause.getKey();
		_datMap.remove(k);
		k[k.length - 1] = 1;
		double factor = myCause.getFactor(Utils.normalRelativeAngle(bullet.getHeadingRadians()));
		_datMap.put(k, factor);
		if (success) {
			// Window shifts left, so the newest hit factor sits in the last slot.
			for (int j = 0; j < lastHitFactors.length - 1; j++) {
				lastHitFactors[j] = lastHitFactors[j + 1];
			}
			lastHitFactors[lastHitFactors.length - 1] = (float) factor;
			++eHits;
		}
		// we've gained new info on this match up
		System.out.println("Hit at: " + factor);
		// Zeroing activeSurfID makes cullWaves recompute neighbors with the new datum. noWave
		// reports true until a surf wave is chosen again.
		activeSurfID = 0;
		cullWaves();
	}

	/**
	 * Finds the tracked wave that fired the given bullet.
	 * @param bullet the enemy bullet
	 * @return the matching wave, or null if none matches
	 */
	private Wave getCause(Bullet bullet) {
		long tAtImpact = body.getTime();
		for (Wave wave : _waves) {
			if (wave.matches(bullet, tAtImpact)) {
				return wave;
			}
		}
		return null;
	}

	private void cull(List<BullegonLegs> shades) {
		Iterator<BullegonLegs> i = shades.iterator();
		while (i.hasNext()) {
			BullegonLegs next = i.next();
			// A shade lives only while a wave with its parent hash is tracked.
			if (!_waves.stream().filter(w -> w.hashCode() == next.parent).findAny().isPresent()) {
				i.remove();
			}
		}
	}

	private List<BullegonLegs> findHallowedGround(final List<Bullet> bullets) {
		final long now = body.getTime();
		List<BullegonLegs> shades = new ArrayList<BullegonLegs>(0);
		for (Wave wave : _waves) {
			if (!wave.isReal()) {
				continue;
			}
			double dist = wave.velocity() * (now - wave.fireTime());
			// two enclosing radial borders of the wave
			Ellipse2D[] borders = new Ellipse2D[] {
					new Ellipse2D.Double(wave.sourceX() - dist + 0.0 * wave.velocity(), wave.sourceY() - dist + 0.0 * wave.velocity(),
							2 * (dist - 0.0 * wave.velocity()), 2 * (dist - 0.0 * wave.velocity())),
					new Ellipse2D.Double(wave.sourceX() - dist - 1.049 * wave.velocity(),
							wave.sourceY() - dist - 1.049 * wave.velocity(),
							2 * (dist + 1.049 * wave.velocity()), 2 * (dist + 1.049 * wave.velocity())) };
			double waveDist = wave.distTo(myCenter);
			for (Bullet bullet : bullets) {
				int[] xPoints = new int[4];
				int[] yPoints = new int[4];
				// one frame projection of the bullet
				int[] back = Helpers.projectInt(bullet.getX(), bullet.getY(), -0 * bullet.getVelocity(), bullet.getHeadingRadians());
				xPoints[0] = back[0];
				yPoints[0] = back[1];
				int[] next = Helpers.projectInt(bullet.getX(), bullet.getY(), 1 * bullet.getVelocity(), bullet.getHeadingRadians());
				xPoints[1] = next[0];
				yPoints[1] = next[1];
				Line2D current = new Line2D.Double(xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
				Rectangle2D frame = current.getBounds2D();
				// Only a bullet segment lying outside the inner disk but touching the outer one
				// casts a shade.
				if (!borders[0].intersects(frame) && borders[1].intersects(frame)) {
					// project both bullet ends from the wave source past our position
					int[] firstFall = Helpers.projectInt(wave.sourceX(), wave.sourceY(), 1.85 * waveDist, Math.atan2(xPoints[1] - wave.sourceX(), yPoints[1] - wave.sourceY()));
					xPoints[2] = firstFall[0];
					yPoints[2] = firstFall[1];
					firstFall = Helpers.projectInt(wave.sourceX(), wave.sourceY(), 1.85 * waveDist, Math.atan2(xPoints[0] - wave.sourceX(), yPoints[0] - wave.sourceY()));
					xPoints[3] = firstFall[0];
					yPoints[3] = firstFall[1];
					// extrapolated polygon shade
					BullegonLegs shade = new BullegonLegs(wave.hashCode(), xPoints, yPoints);
					shades.add(shade);
				}
			}
		}
		return shades;
	}

	/**
	 * Wave pattern disengaged.
	 * @return true if no wave detected or we want to idle.
	 */
	boolean noWave() {
		return surfWave == null || activeSurfID == 0;
	}

	void paint(Graphics2D g) {
		long now = body.getTime();
		for (Wave wave : _waves) {
			if (wave.isReal()) {
				wave.paintShell(g, now);
			}
		}
		{
			g.setColor(Color.GREEN.darker());
			g.draw(new Rectangle2D.Double(forwardPoint.getX() - 18.0, forwardPoint.getY() - 18.0, 36.0, 36.0));
			g.setColor(Color.MAGENTA.darker());
			g.draw(new Rectangle2D.Double(revPoint.getX() - 18.0, revPoint.getY() - 18.0, 36.0, 36.0));
			g.setColor(Color.RED.darker());
			g.draw(new Rectangle2D.Double(stopPoint.getX() - 18.0, stopPoint.getY() - 18.0, 36.0, 36.0));
			g.setColor(Color.CYAN.brighter());
			g.draw(new Rectangle2D.Double(eCenter.getX() - 18.0, eCenter.getY() - 18.0, 36.0, 36.0));
		}
		for (int i = 0; i < _shades.size(); ++i) {
			BullegonLegs shade = _shades.get(i);
			// Red marks shades of other waves. Orange marks the surfed wave's shades, or all
			// shades when nothing is surfed.
			boolean status = surfWave != null && !shade.isChildOf(surfWave);
			g.setColor(status ? Color.RED.darker() : Color.ORANGE);
			g.draw(shade);
		}
	}

	class ClownMobile {
		private final long time;
		private Point center = new Point();
		private double heading;
		private double velocity;
		private double desHead;
		private int futures;
		private int slamDir;
		private int goDir;
		
		ClownMobile(int dir) {
			center.setLocation(myCenter);
			heading = body.getHeadingRadians();
			velocity = myVelocity;
			futures = 1;
			// time is one tick ahead, and futures is incremented before each check, so the first
			// step is tested at now + 3.
			time = body.getTime() + 1;
			slamDir = dir;
			goDir = slamDir;
		}
		
		Point exhaust(Wave wave) {
			int confid = 0;
			// At most 100 simulated ticks. The final position is returned even if the wave never
			// breaks.
			while (confid++ < 100 && !stepAndCheck(wave))
				;
			return center;
		}
		
		
		boolean stepAndCheck(Wave wave) {
			// desired heading for the simulated direction
			desHead = Utils.normalAbsoluteAngle(Math.atan2(wave.getX() - center.getX(), wave.getY() - center.getY()) - eSide * (Math.PI / 2 + 1.618 * Rules.MAX_TURN_RATE_RADIANS));
			desHead -= eSide * (slamDir - 1) / 2 * (Math.PI + 3.236 * Rules.MAX_TURN_RATE_RADIANS);
			// reuse existing methods to solve known direction
			desHead = Helpers.wallSmoothSafe(center, slamDir, desHead, slamDir * eSide);
			// solve remaining heading diff
			double angleDif = Utils.normalRelativeAngle(desHead - heading);
			goDir = 1;
			if (Math.abs(angleDif) > Math.PI / 2) {
				angleDif = Utils.normalRelativeAngle(angleDif - Math.PI);
				goDir = -1;
			}
			// heading delta
			double maxTurn = Rules.getTurnRateRadians(Math.abs(velocity));
			double deltaHeading = Helpers.clamp(angleDif, -maxTurn, maxTurn);
			heading = Utils.normalAbsoluteAngle(heading + deltaHeading);
			// accelerate by 1, decelerate by 2
			velocity += goDir * velocity >= 0 ? goDir * 1 : goDir * 2;
			velocity = Helpers.clamp(velocity, -Rules.MAX_VELOCITY, Rules.MAX_VELOCITY);
			center.setLocation(Helpers.project(center, velocity, heading));
			// Keeps the simulated center just under half a body (17.99) from the low edges.
			center.setLocation(Helpers.clamp(center.getX(), 17.99, Identity.PLAY_WIDTH + 17.99), Helpers.clamp(center.getY(), 17.99, Identity.PLAY_HEIGHT + 17.99));
			++futures;

			return wave.breaks(center, time + futures);
		}
	}
}
