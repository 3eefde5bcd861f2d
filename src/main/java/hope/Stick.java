package hope;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import robocode.Bullet;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

class Stick
{
	static final double B_POWER_BASE = 1.5;
	static final double TIME_DECAY_CONST = .135;

	static final double DISPLAY_WIDTH = 220;
	static final double DISPLAY_HEIGHT = 112;
	static final double MAX_GUN_HEAT = Rules.getGunHeat(3.0);
	static final float SPACER_CONST = 3.236f;
	static final float UNREAL_FACTOR = .961899f;
	static final int BINS = 117;
	static final int NUM_NEIGHBORS = 5;
	static final int HALF_BIN = (BINS - 1) / 2;

	static final int MAX_MAP_SIZE = 13000; // note - in java, float takes 4 bytes.
	static final int MAP_SHRINK_SIZE = 12500;

	/**
	 * Static, so the gathered data outlives each round and is shared by every instance. Keys are
	 * float arrays, and HashMap compares arrays by identity, so only the stored array instance
	 * finds an entry.
	 */
	private static final HashMap<float[], Double> _datMap = new HashMap<>();
	/**
	 * Direction the enemy is moving. 1 if forward, -1 if backward.
	 */
	private static int eDir = 1;

	/**
	 * Direction the enemy is moving relative to me. 1 if counterclockwise, -1
	 * if clockwise.
	 */
	private static int eLatDir = 1;

	/**
	 * The enemy is accelerating. 1 if accelerating, -1 if decelerating.
	 */
	private static int eAccel;

	private final List<Wave> _waves;
	private final List<Point2D> _futures;
	private final Identity body;
	private final Point myCenter;
	private final Point eCenter;
	// stores calculated danger values on Paint update for paint method to use.
	private final double[] paintDangers;
	// Scale hits to a [-1, 1] range
	private final double[] recentHits;
	// Store the distances here as we step through the search
	// so that we don't have to allocate array storage information.
	private final float[] distances;

	private ScannedRobotEvent eData;

	private float[] liveKey;

	private double bPower = B_POWER_BASE;
	/**
	 * Abs bearing from us to the enemy.
	 */
	private double absBearingTo;
	/**
	 * The enemy's lateral velocity relative to you.
	 */
	private double latVelocity;

	/**
	 * The enemy's velocity from the last scan.
	 */
	private double velocity;

	/**
	 * Amount of space in the enemy's forward direction
	 */
	private double wallSpace;
	private double revWallSpace;

	/**
	 * Highest Maximum Escape Angle factor available in known terrain
	 */
	private double maxOffset;
	private double minOffset;

	/**
	 * Outermost Factors factor available in known terrain
	 */
	private double maxCrimp;
	private double minCrimp;

	private long timeSinceDirChange;

	Stick(Identity body) {
		this.body = body;
		myCenter = new Point();
		eCenter = new Point();
		_waves = new ArrayList<>();
		_futures = new ArrayList<>();
		paintDangers = new double[BINS];
		recentHits = new double[3];
		distances = new float[NUM_NEIGHBORS];
	}

	void startRound() {
		_waves.clear();
		System.out.println("GunDats: " + _datMap.size());
		// Pruning starts above 13000 entries and cuts back to 12500. For example, 13001 entries
		// gives an excess of 501.
		if (_datMap.size() > MAX_MAP_SIZE) {
			int excess = _datMap.size() - MAP_SHRINK_SIZE;
			// Sorts by key slot 0 (round), then slot 1 (time), so the oldest entries go first.
			List<float[]> toRemove = _datMap.keySet().stream()
					// first slice are first value and that's the *sorta*
					// time control that we want
					.sorted((fs1, fs2) -> {
						int compare = Float.compare(fs1[0], fs2[0]);
						if (compare == 0) {
							return Float.compare(fs1[1], fs2[1]);
						} else {
							return compare;
						}
					}).limit(excess).collect(Collectors.toList());
			System.out.println("Removing: " + toRemove.size() + " gun datums");
			int removed = 0;
			for (float[] datum : toRemove) {
				// Removes the very key instances taken from keySet, as identity lookup requires.
				removed += _datMap.remove(datum) != null ? 1 : 0;
			}
			System.out.println("Succeeded in removing: " + removed);
		}
	}

	boolean isFireReady() {
		// Fires only once the gun turn has fully finished, and only with more energy than the
		// bullet costs.
		return body.getGunHeat() == 0.0 && body.getGunTurnRemainingRadians() == 0 && body.getEnergy() > bPower && body.getOthers() > 0;
	}

	boolean isDryFireReady() {
		// Records virtual waves on ticks where a real shot is not possible but would be
		// affordable.
		return !isFireReady() && body.getEnergy() > bPower && body.getOthers() > 0;
	}

	Bullet fire() {
		double[] myMove = Helpers.project(myCenter.getX(), myCenter.getY(), body.getVelocity(), body.getHeadingRadians());
		double[] eMove = Helpers.project(eCenter.getX(), eCenter.getY(), velocity, eData.getHeadingRadians());
		Point newGunLoc = new Point();
		newGunLoc.setLocation(myCenter.getX(), myCenter.getY());
		double impAngle = Math.atan2(eMove[0] - myMove[0], eMove[1] - myMove[1]);
		Bullet newBul = body.setFireBullet(bPower);
		// A wave is kept only when a bullet was actually created.
		if (newBul != null) _waves.add(new Wave(true, newGunLoc, liveKey, impAngle, eData.getDistance(), bPower, body.getTime(), eLatDir, minCrimp, maxCrimp,
				minOffset, maxOffset, eDir));
		return newBul;
	}

	// Records a virtual wave without firing a bullet.
	void dryFire() {
		double[] myMove = Helpers.project(myCenter.getX(), myCenter.getY(), body.getVelocity(), body.getHeadingRadians());
		double[] eMove = Helpers.project(eCenter.getX(), eCenter.getY(), velocity, eData.getHeadingRadians());
		Point newGunLoc = new Point();
		newGunLoc.setLocation(myCenter.getX(), myCenter.getY());
		double impAngle = Math.atan2(eMove[0] - myMove[0], eMove[1] - myMove[1]);
		_waves.add(new Wave(false, newGunLoc, liveKey, impAngle, eData.getDistance(), bPower, body.getTime(), eLatDir, minCrimp, maxCrimp, minOffset,
				maxOffset, eDir));
	}

	void think() {
		bPower = calcBPower();
		liveKey = calcLiveKey();
	}

	void aim() {
		double targetAngle = calcFiringAngle();
		body.setTurnGunRightRadians(Utils.normalRelativeAngle((targetAngle - body.getGunHeadingRadians())));
	}

	double calcFiringAngle() {
		if (_datMap.isEmpty()) {
			// No data yet: project the enemy out in a straight line at constant speed.
			double[] eMove = Helpers.project(eCenter.getX(), eCenter.getY(), velocity, eData.getHeadingRadians());
			double[] myMove = Helpers.project(myCenter.getX(), myCenter.getY(), body.getVelocity(), body.getHeadingRadians());
			double[] angCheck = Helpers.project(myMove[0], myMove[1], (1.099 * eData.getDistance()),
					Math.atan2(eMove[0] - myMove[0], eMove[1] - myMove[1]));
			return Math.atan2(angCheck[0] - myMove[0], angCheck[1] - myMove[1]);
		}

		float[][] neighbors = Helpers.findKNN(NUM_NEIGHBORS, liveKey, _datMap.keySet().toArray(float[][]::new), distances);
		// Gives how many bins 18 px on either side of the enemy covers. At distance 400 and power
		// 1.5, the bullet speed is 15.5 and asin(8/15.5) is about 0.542. atan(18/400) is about
		// 0.045, so the result is about 0.083 * 58, roughly 4.8 bins.
		double binScale = Math.atan(18.0 / eData.getDistance()) / Math.asin(Rules.MAX_VELOCITY / Rules.getBulletSpeed(bPower)) * HALF_BIN;
		int bestBin = HALF_BIN;
		double maxDanger = 0;
		boolean ties = false;
		for (int i = 0; i < BINS; i++) {
			double binDanger = 0;
			for (int j = 0; j < neighbors.length; j++) {
				float[] keyJ = neighbors[j];
				final double traverse = (binFromFactor(_datMap.get(keyJ)) - i) / binScale;
				final boolean inHit = (traverse * traverse) <= 1;
				// A neighbour adds weight only to bins within binScale of its stored bin. Its last
				// key slot is divided by its distance from findKNN.
				binDanger += inHit ? (keyJ[keyJ.length - 1]) / (distances[j]) : 0;

			}
			if (binDanger > maxDanger) {
				maxDanger = binDanger;
				bestBin = i;
				ties = false;
			} else if (binDanger == maxDanger) {
				ties = true;
			} else if (ties) {
				bestBin = (i + bestBin) / 2;
				ties = false;
			}
			paintDangers[i] = binDanger;
		}
		// A plateau that reaches the last bin is resolved against bin 116.
		if (ties) bestBin = (BINS - 1 + bestBin) / 2;
		// The factor is scaled by the maximum escape angle and turned toward the enemy's lateral
		// direction.
		double angleOff = factorFromBin(bestBin) * Math.asin(Rules.MAX_VELOCITY / Rules.getBulletSpeed(bPower)) * eLatDir;
		double targetAngle = Utils.normalAbsoluteAngle(absBearingTo + angleOff);

		// Move the aim point by the enemy's next step and correct for our own.
		double[] cirCheck = Helpers.project(myCenter.getX(), myCenter.getY(), (1.099 * eData.getDistance()), targetAngle);
		double[] eMove = Helpers.project(cirCheck[0], cirCheck[1], eData.getVelocity(), eData.getHeadingRadians());
		double[] myMove = Helpers.project(myCenter.getX(), myCenter.getY(), body.getVelocity(), body.getHeadingRadians());
		return Math.atan2(eMove[0] - myMove[0], eMove[1] - myMove[1]);
	}

	void update(ScannedRobotEvent event) {
		eData = event;
		// Must run before velocity is overwritten, because it compares against the previous scan.
		eAccel = (int) Math.signum(Math.abs(eData.getVelocity()) - Math.abs(velocity));
		velocity = eData.getVelocity();
		absBearingTo = Utils.normalRelativeAngle(body.getHeadingRadians() + event.getBearingRadians());
		myCenter.setLocation(body.getX(), body.getY());
		eCenter.setLocation(myCenter.getX() + event.getDistance() * Math.sin(absBearingTo), myCenter.getY() + event.getDistance() * Math.cos(absBearingTo));

		timeSinceDirChange++;
		// Tests the new velocity against the direction from before this scan, so eDir must be
		// updated after it.
		if ((eDir * velocity) < 0) {
			timeSinceDirChange = 0;
		}

		latVelocity = velocity * Math.sin(event.getHeadingRadians() - absBearingTo);
		// Near-zero speeds keep the previous direction, so a stop does not flip eDir or eLatDir.
		eDir = Math.abs(velocity) < .1 ? eDir : Helpers.sign(velocity);
		eLatDir = Math.abs(latVelocity) <= .3 ? eLatDir : Helpers.sign(latVelocity);

		double eMoveHeading = event.getHeadingRadians() - ((eDir - 1) / 2) * Math.PI;
		// used formula: heading - ((direction - 1) / 2 * PI)

		wallSpace = Helpers.calcWallSpace(eCenter, eMoveHeading);
		double eReverseHeading = Utils.normalAbsoluteAngle(eMoveHeading + Math.PI);
		revWallSpace = Helpers.calcWallSpace(eCenter, eReverseHeading);
		// Waves are checked against the enemy position just set above.
		cullWaves();
		setMaxPosAndCrimps(event);
	}

	void setMaxPosAndCrimps(ScannedRobotEvent event) {
		Point2D[] maxPosAndCrimps = Helpers.getMaxPosAndCrimps(body, event, eCenter, bPower, _futures);
		double maxForwardFactor = calcFactor(maxPosAndCrimps[0], absBearingTo);
		double maxBackwardFactor = calcFactor(maxPosAndCrimps[1], absBearingTo);
		double maxForwardCrimpFactor = calcFactor(maxPosAndCrimps[2], absBearingTo);
		double maxBackwardCrimpFactor = calcFactor(maxPosAndCrimps[3], absBearingTo);
		maxOffset = Math.max(maxForwardFactor, maxBackwardFactor);
		minOffset = Math.min(maxForwardFactor, maxBackwardFactor);
		maxCrimp = Math.max(maxForwardCrimpFactor, maxBackwardCrimpFactor);
		minCrimp = Math.min(maxForwardCrimpFactor, maxBackwardCrimpFactor);
	}

	double calcFactor(Point2D point2D, double absBear) {
		final double maxAllowableFactor = Math.asin(Rules.MAX_VELOCITY / Rules.getBulletSpeed(bPower));
		final double edgeAngle = Utils.normalRelativeAngle(Math.atan2(point2D.getX() - myCenter.getX(), point2D.getY() - myCenter.getY()) - absBear);
		// Positive means the enemy's current lateral direction. Angles beyond the escape angle are
		// clamped to ±1.
		return Helpers.clamp(edgeAngle / maxAllowableFactor * eLatDir, -1.0, 1.0);
	}

	/**
	 * Picks the bullet power from our energy, the distance and the enemy's
	 * energy.
	 * 
	 * @return bullet power to use
	 */
	double calcBPower() {
		double power = B_POWER_BASE;
		if (eData == null) return power;
		double energy = body.getEnergy();
		// Base power by our energy: 1.5 at 18 or more, 0.7 below 18, 0.3 below 12, 0.1 below 7 and
		// below 3.
		if (energy < 18) { // Low energy, go easy on power
			power -= .8;
			if (energy < 12) {
				power -= .4;
				if (energy < 7) {
					power -= .2;
					if (energy < 3) power = .1;
				}
			}
		}
		if (eData.getDistance() < 368) {
			final double maxLimFac = 3.0 - power;
			final double rangeLimFac = (eData.getDistance() - 36.0) / 450.0;
			// Close-range boost toward 3.0. At distance 36 it is full. At 200, a base of 1.5
			// becomes about 2.8. Just under 368 it adds about 0.46 of the gap.
			power += maxLimFac * Math.max(0, 1 - rangeLimFac * rangeLimFac);
		}
		if (eData.getEnergy() <= 1.2 * Rules.getBulletDamage(power) && eData.getEnergy() < 16) {
			// Enemy is weak: use just about enough power to finish it.
			power = (eData.getEnergy() + 2) / 6.0 + .01;
			// At 4 energy, power is max(.1, 1) + .01 = 1.01.
			if (eData.getEnergy() <= 4) power = Math.max(.1, eData.getEnergy() / 4) + .01;
		}

		return Math.min(body.getEnergy() - .1, power);
	}

	/**
	 * removes dead waves
	 */
	void cullWaves() {
		Iterator<Wave> it = _waves.iterator();
		while (it.hasNext()) {
			Wave testWave = it.next();
			// A wave that breaks is stored once and deactivated, and it stays listed until
			// contains drops it.
			if (testWave.contains(eCenter, body.getTime())) {
				it.remove();
			} else if (testWave.isActive() && testWave.breaks(eCenter, body.getTime())) {
				storeWave(testWave);
				testWave.deactivate();
			}
		}
	}

	void storeWave(Wave wave) {
		if (body.getOthers() > 0) { // Only store while an enemy is left.
			double guessBearing = wave.getScaledFactor(eCenter);
			_datMap.put(wave.getKey(), guessBearing);
		}
	}

	void chalkOneUp(Bullet bullet) {
		for (Wave waveI : _waves) {
			if (waveI.matches(bullet, body.getTime())) {
				// Local wave history
				for (int i = 0; i < recentHits.length - 1; i++)
					recentHits[i] = recentHits[i + 1];
				recentHits[recentHits.length - 1] = waveI.getScaledFactor(Utils.normalRelativeAngle(bullet.getHeadingRadians()));
				return;
			}
		}
	}

	/**
	 * @return search key describing the current situation; the first two
	 *         slots hold round and time, the last slot is left at zero
	 */
	float[] calcLiveKey() {
		double maxGunHeat = Rules.getGunHeat(bPower);
		// Every feature from slot 2 on is scaled to about [0, 1] and multiplied by SPACER_CONST.
		// Slots 0 and 1 stay raw because startRound orders pruning by them. Integer division maps
		// eAccel to 1 only when accelerating. 0.175 * 5.714 is about 1. The gun-heat term is 0 at
		// both cold and full heat.
		return new float[] { body.getRoundNum(), body.getTime(), SPACER_CONST * (float) (eCenter.distance(myCenter) / Identity.MAX_DIST),
				SPACER_CONST * (float) (bPower / 3),
				SPACER_CONST * (float) (Math.abs(latVelocity) / Rules.MAX_VELOCITY), SPACER_CONST * (float) (Math.abs(velocity) / Rules.MAX_VELOCITY), SPACER_CONST * ((eAccel + 1) / 2),
				SPACER_CONST * (float) (1 / (1 + TIME_DECAY_CONST * timeSinceDirChange)), SPACER_CONST * (float) (Math.min(wallSpace, .175) * 5.714),
				SPACER_CONST * (float) (Math.min(revWallSpace, .175) * 5.714), SPACER_CONST * (float) Math.sin((body.getGunHeat() / maxGunHeat) * Math.PI),
				SPACER_CONST * (float) (recentHits[0] + 1) / 2, SPACER_CONST * (float) (recentHits[1] + 1) / 2,
				SPACER_CONST * (float) (recentHits[2] + 1) * .5f, 0
		};
	}

	double factorFromBin(int bin) {
		// Bin 0 gives -1, bin 58 gives 0 and bin 116 gives 1. Outside the crimp limits, the slope
		// becomes the matching offset's size.
		double xCoor = (double) (bin - HALF_BIN) / HALF_BIN;
		double realFactor = xCoor;
		if (xCoor < minCrimp) {
			realFactor = -minOffset * (xCoor - minCrimp) + minCrimp;
		} else if (xCoor > maxCrimp) {
			realFactor = maxOffset * (xCoor - maxCrimp) + maxCrimp;
		}
		return Helpers.clamp(realFactor, -1, 1);
	}

	/**
	 * converts a factor back to a bin. The factor is clamped to [-1, 1]
	 * first.
	 * 
	 * @param angleFactor
	 * @return bin
	 */
	int binFromFactor(double angleFactor) {
		// The inverse mapping: -1 gives 0, 0 gives 58 and 0.5 gives 87.
		return ((int) Math.round(Helpers.clamp(angleFactor, -1, 1) * HALF_BIN)) + HALF_BIN;
	}

	void paint(Graphics2D g) {
		Iterator<Wave> it = _waves.iterator();
		while (it.hasNext()) {
			Wave w = it.next();
			if (w.isReal()) w.paintShell(g, body.getTime());
		}
		paintDangerCurve(g);
	}

	private void paintDangerCurve(Graphics2D g) {
		// The .01 floor keeps the bar heights finite when every danger is zero.
		double maxDanger = .01f;
		for (int i = 0; i < BINS; i++) {
			maxDanger = Math.max(paintDangers[i], maxDanger);
		}
		for (int i = 0; i < BINS; i++) {
			g.draw(new Rectangle2D.Double(i * (DISPLAY_WIDTH / BINS), 0, DISPLAY_WIDTH / BINS, DISPLAY_HEIGHT * (paintDangers[i] / maxDanger)));
		}
		// Mark the stored future points.
		g.setColor(Color.RED.darker().darker());
		for (Point2D point : _futures) {
			g.fill(new Rectangle2D.Double(point.getX() - 2, point.getY() - 1, 5, 3));
		}

	}
}
