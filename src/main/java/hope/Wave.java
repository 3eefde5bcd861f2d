/*
 * Models a wave: a circle that grows from a fixed source point at the speed of a bullet with the
 * given power, starting at shotTime. Its tests compare the circle's radius at a given tick against
 * a 36-by-36 robot box or a point. getFactor and getScaledFactor turn a bearing from the source
 * into a guess factor in [-1, 1], measured from absAngle in units of the max escape angle and
 * signed by orbitDir. angleFromFactor turns an unscaled factor back into a bearing. The optional
 * key's last slot is stamped to mark whether the wave is real.
 */
package hope;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import robocode.Bullet;
import robocode.Rules;
import robocode.util.Utils;

class Wave {
  private final Point source = new Point();
  private final float[] knnKey;
  private final double absAngle;
  private final double mEA; // max escape angle
  private final double power;
  private final double velocity;
  private final double minCrimp;
  private final double maxCrimp;
  private final double minOffset;
  private final double maxOffset;
  private final long shotTime;
  private final int orbitDir;
  private final boolean isReal;
  /**
   * Starts true, and deactivate is the only method here that clears it.
   */
  private boolean isActive;

  Wave(
      boolean isReal,
      Point source,
      float[] key,
      double absAngle,
      double dist,
      double power,
      long shotTime,
      int orbitDir) {
    // The defaults turn scaling off: with crimps 0 and offsets -1 and 1, a raw factor of -0.6
    // becomes (-0.6 - 0) / 1 + 0 = -0.6, so getScaledFactor matches getFactor.
    this(
        isReal,
        source,
        key,
        absAngle,
        dist,
        power,
        shotTime,
        orbitDir,
        0.0,
        0.0,
        -1.0,
        1.0,
        1);
  }

  Wave(
      boolean isReal,
      Point source,
      float[] key,
      double absAngle,
      double dist,
      double power,
      long shotTime,
      int orbitDir,
      double minCrimp,
      double maxCrimp,
      double minOffset,
      double maxOffset,
      int surfMode) {
    this.isReal = isReal;
    this.source.setLocation(source);
    this.knnKey = key;
    // Normalizing to [-pi, pi) keeps the differences taken in the factor methods consistent.
    this.absAngle = Utils.normalRelativeAngle(absAngle);
    this.power = power;
    this.shotTime = shotTime;
    this.orbitDir = orbitDir;
    this.minCrimp = minCrimp;
    this.maxCrimp = maxCrimp;
    this.minOffset = minOffset;
    this.maxOffset = maxOffset;
    this.velocity = Rules.getBulletSpeed(power);
    // Velocity 11 gives asin(8 / 11), about 0.81 rad.
    this.mEA = Math.asin(Rules.MAX_VELOCITY / velocity);
    this.isActive = true;

    // The field holds the caller's array itself, so this write to its last slot also changes the
    // caller's copy.
    if (this.knnKey != null) {
      this.knnKey[knnKey.length - 1] = this.isReal ? 1.0f : Stick.UNREAL_FACTOR;
    }
  }

  boolean contains(Point point, long time) {
    // The radius is zero at the firing tick and grows by velocity each tick after that.
    double distTravelled = (time - shotTime) * velocity;
    Shape shell =
        new Ellipse2D.Double(
            source.getX() - distTravelled,
            source.getY() - distTravelled,
            distTravelled * 2.0f,
            distTravelled * 2.0f);
    // The box is centred on the point and matches the 36-pixel size of a Robocode robot.
    Rectangle2D target =
        new Rectangle2D.Double(
            point.getX() - 18.0,
            point.getY() - 18.0,
            36.0,
            36.0);

    // True only once the whole box lies inside the circle, which means the wave has fully passed
    // the robot.
    return shell.contains(target);
  }

  boolean contacts(Point point, long time) {
    double distTravelled = (time - shotTime) * velocity;
    Shape shell =
        new Ellipse2D.Double(
            source.getX() - distTravelled,
            source.getY() - distTravelled,
            distTravelled * 2.0f,
            distTravelled * 2.0f);
    Rectangle2D target =
        new Rectangle2D.Double(
            point.getX() - 18.0,
            point.getY() - 18.0,
            36.0,
            36.0);
    // True as soon as the circle and the box overlap at all.
    return shell.intersects(target);
  }

  boolean breaks(Point point, long time) {
    double distTravelled = (time - shotTime) * velocity;

    // Measured against the centre point only, so it turns true between the first contact and full
    // containment.
    return distTravelled >= point.distance(source);
  }

  double ttI(Point point, long time) {
    double distToTarget = point.distance(source);

    // Gives the ticks left until the radius reaches the point, and goes negative once the wave has
    // passed: at distance 220, velocity 11 and 5 ticks elapsed, 20 - 5 = 15.
    return (distToTarget / velocity) - (time - shotTime);
  }

  double getFactor(Point point) {
    // atan2(dx, dy) gives a Robocode bearing, with 0 pointing north and angles growing clockwise.
    // For example, an offset of 0.405 rad with mEA 0.81 and orbitDir -1 gives -0.5.
    return Helpers.clamp(
        (Utils.normalRelativeAngle(
                    Utils.normalRelativeAngle(
                            Math.atan2(point.getX() - source.getX(), point.getY() - source.getY()))
                        - absAngle))
                / mEA
                * orbitDir,
        -1.0,
        1.0);
  }

  double getFactor(double angle) {
    return Helpers.clamp(
        Utils.normalRelativeAngle(angle - absAngle) / mEA * orbitDir, -1.0, 1.0);
  }

  double getScaledFactor(Point point) {
    double rawFactor =
        (Utils.normalRelativeAngle(
                Math.atan2(point.getX() - source.getX(), point.getY() - source.getY())
                    - absAngle))
            / mEA
            * orbitDir;
    // Beyond a crimp bound the excess is divided by its offset's size, so the sides mirror:
    // maxCrimp 0.5, maxOffset 2, raw 0.9 gives 0.7.
    double scaledFactor =
        rawFactor < minCrimp
            ? ((rawFactor - minCrimp) / -minOffset) + minCrimp
            : rawFactor > maxCrimp
                ? ((rawFactor - maxCrimp) / maxOffset) + maxCrimp
                : rawFactor;

    // The clamp is still needed, because a raw factor beyond a crimp bound is only compressed, not
    // capped.
    return Helpers.clamp(scaledFactor, -1.0, 1.0);
  }

  double getScaledFactor(double angle) {
    double rawFactor = (Utils.normalRelativeAngle(angle - absAngle)) / mEA * orbitDir;
    double scaledFactor =
        rawFactor < minCrimp
            ? ((rawFactor - minCrimp) / -minOffset) + minCrimp
            : rawFactor > maxCrimp
                ? ((rawFactor - maxCrimp) / maxOffset) + maxCrimp
                : rawFactor;

    return Helpers.clamp(scaledFactor, -1.0, 1.0);
  }

  double angleFromFactor(double factor) {
    // This inverts getFactor, not getScaledFactor. Factor 0.5 with orbitDir 1 gives absAngle +
    // 0.405 for mEA 0.81, normalized into [0, 2pi).
    return Utils.normalAbsoluteAngle(absAngle + factor * orbitDir * mEA);
  }

  boolean matches(Bullet bullet, long time) {
    // Velocity 11 at 10 ticks gives a radius of 110, so the bullet must lie between 88 and 132
    // exclusive from the source and its speed must be within 0.15 of 11.
    return isReal
        && Math.abs(velocity - bullet.getVelocity()) < 0.15
        && Math.abs((time - shotTime) * velocity - distTo(bullet.getX(), bullet.getY()))
            < velocity * 2;
  }

  double angleTo(Point point) {
    return Math.atan2(point.getX() - source.getX(), point.getY() - source.getY());
  }

  double distTo(Point point) {
    return source.distance(point);
  }

  double distTo(double x, double y) {
    return Math.sqrt(((x - source.getX()) * (x - source.getX()))
        + ((y - source.getY()) * (y - source.getY())));
  }

  void deactivate() {
    isActive = false;
  }

  boolean isActive() {
    return isActive;
  }

  float[] getKey() {
    return knnKey;
  }

  boolean isReal() {
    return isReal;
  }

  double mEA() {
    return mEA;
  }

  double orbitDir() {
    return orbitDir;
  }

  double getX() {
    return source.getX();
  }

  double getY() {
    return source.getY();
  }

  double bPower() {
    return power;
  }

  double velocity() {
    return velocity;
  }

  double sourceX() {
    return source.getX();
  }

  double sourceY() {
    return source.getY();
  }

  long fireTime() {
    return shotTime;
  }

  @Override
  public int hashCode() {
    // XOR does not depend on order, so keys holding the same values in a different order give the
    // same hash.
    int waveHash = source.hashCode();
    if (knnKey == null) {
      return waveHash;
    }

    for (float value : knnKey) {
      waveHash ^= Float.hashCode(value);
    }

    return waveHash;
  }

  void paintShell(Graphics2D g, long time) {
    g.setColor(Color.ORANGE.darker());

    // Uses the same radius as the hit tests, so the drawn circle shows what they check against.
    double radius = velocity * (time - shotTime);
    g.draw(
        new Ellipse2D.Double(source.getX() - radius, source.getY() - radius, radius * 2, radius * 2));
  }
}
