/*
 * Runs a Robocode robot whose whole tick is driven by custom events. run only sets up the arena
 * geometry, the gun module Stick and the movement module Tactics, and registers conditions whose
 * priorities fix the order of work within each tick. Higher priority is handled first, so a tick
 * may fire (98), then handles bullet and scan events (88, 87), culls waves (86), thinks (81), aims
 * (80), plans (77), drives (75) and finally commits all set commands with execute (1). The fields
 * shot and newSurfWave carry results from earlier handlers to later ones in the same tick.
 */
package hope;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.Condition;
import robocode.CustomEvent;
import robocode.HitByBulletEvent;
import robocode.HitWallEvent;
import robocode.RobotStatus;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;
import robocode.util.Utils;

/**
 * Robot entry point: drives the gun (Stick) and the movement (Tactics)
 * through prioritized custom events.
 */
public class Identity extends AdvancedRobot
{
	static final boolean IS_MC = false, IS_TC = false;
	static Stick weapon;
	static Tactics movement;
	
	
	//some constants
	static Rectangle2D arena;
	/**
	 * Set in run to the battlefield minus a 19.01 margin on each side, and to the diagonal of that
	 * inner area. Helpers reads these, so they are valid only once run has started.
	 */
	static double PLAY_WIDTH, PLAY_HEIGHT, MAX_DIST;
	
	Bullet shot;
	
	double statX, statY;
	double statHead, statVel, statHeat, statGunTurn, statEnergy, statGunHead;
	long statTime;
	boolean enemySpotted = false;
	boolean newSurfWave;
	
	public void run()
	{	//some setups
		Helpers.init();
		// Example: an 800-wide field gives PLAY_WIDTH 800 - 38.02 = 761.98, so the arena spans x
		// from 19.01 to 780.99.
		PLAY_WIDTH = super.getBattleFieldWidth() - 2 * 19.01;
		PLAY_HEIGHT = super.getBattleFieldHeight() - 2 * 19.01;
		MAX_DIST = Math.sqrt(PLAY_WIDTH * PLAY_WIDTH + PLAY_HEIGHT * PLAY_HEIGHT);
		arena = new Rectangle2D.Double(19.01, 19.01, PLAY_WIDTH, PLAY_HEIGHT);
	
		super.setAdjustGunForRobotTurn(true);
		super.setAdjustRadarForGunTurn(true);
		super.setAdjustRadarForRobotTurn(true);

		super.setColors(Color.CYAN.brighter(), Color.MAGENTA.darker().darker(), Color.CYAN.brighter());
		super.setBulletColor(Color.RED.brighter());

		//intialize modules
		weapon = new Stick(this);
		movement = new Tactics(this);

		//also set them up (for the first round)
		weapon.startRound();
		movement.newRound();

		// Aim runs only when a target was seen this tick, and only once gun heat has nearly cooled
		// or during the first 70 ticks.
		super.addCustomEvent(new Condition("Aim", 80) { public boolean test() { return enemySpotted && (Identity.super.getGunHeat() <= 0.11 || Identity.super.getTime() < 70); }});
		super.addCustomEvent(new Condition("Think", 81){ public boolean test() { return true; }});
		super.addCustomEvent(new Condition("Fire", 98){ public boolean test() { return weapon.isFireReady(); }});
		super.addCustomEvent(new Condition("DryFire", 98){ public boolean test() { return enemySpotted && weapon.isDryFireReady(); }});
		super.addCustomEvent(new Condition("PlanRoute", 77){ public boolean test() { return true; }});
		super.addCustomEvent(new Condition("DisobeyRippling", 86){ public boolean test() { return true; }});
		super.addCustomEvent(new Condition("Drive", 75){ public boolean test() { return true; }});
		super.addCustomEvent(new Condition("EndTurn", 1) { public boolean test() { return true; }});
		// These priorities place scans and enemy-bullet events after firing but before the
		// movement handlers, so the movement handlers see this tick's data.
		super.setEventPriority("ScannedRobotEvent", 87);
		super.setEventPriority("HitByBulletEvent", 88);
		super.setEventPriority("BulletHitBulletEvent", 88);
	}

	public void onCustomEvent(CustomEvent e)
	{
		switch(e.getCondition().getName())
		{
			case "Think":
				weapon.think();
				break;
			case "Aim":
				weapon.aim();
				break;
			case "Fire":
				shot = weapon.fire();
				break;
			case "DryFire":
				weapon.dryFire();
				break;
			case "DisobeyRippling":
				newSurfWave = movement.cullWaves();
				break;
			case "PlanRoute":
				// DisobeyRippling (86) runs before PlanRoute (77), so newSurfWave holds this
				// tick's result. shot is non-null only when Fire ran this tick, since onStatus
				// clears it.
				movement.rescan(shot, !movement.noWave() && !newSurfWave);
				break;
			case "Drive":
				movement.behave(shot);
				break;
			case "EndTurn":
				// Priority 1 makes this the last handler, so every command queued during the tick
				// is sent together.
				super.execute();
				break;
		}
	}


	/**
	 * when no enemy was spotted, spin the radar back around
	 */
	public void onStatus(StatusEvent e)
	{
		// enemySpotted still holds the previous tick's result here, because it is cleared just
		// below and set again only by onScannedRobot.
		if(enemySpotted == false)
			this.setTurnRadarRightRadians(Double.POSITIVE_INFINITY);

		shot = null;
		enemySpotted = false;
		RobotStatus x = e.getStatus();
		statX = x.getX();
		statY = x.getY();
		statHead = x.getHeadingRadians();
		statVel = x.getVelocity();
		statHeat = x.getGunHeat();
		statGunTurn = x.getGunTurnRemainingRadians();
		statEnergy = x.getEnergy();
		statTime = x.getTime();
		statGunHead = x.getGunHeadingRadians();
	}

	public void onScannedRobot(ScannedRobotEvent e)
	{
		// Turns the radar past the enemy by as much as it currently trails or leads it. Example: a
		// radar 10° clockwise of the enemy bearing gets a 20° left turn, ending 10° beyond the
		// enemy on the other side.
		super.setTurnRadarLeftRadians(Utils.normalRelativeAngle(2.0 * (super.getRadarHeadingRadians() - (super.getHeadingRadians() + e.getBearingRadians()))));
		enemySpotted = true;
		weapon.update(e);
		movement.understand(e);
	}


	public void onBulletHit(BulletHitEvent e)
	{
			weapon.chalkOneUp(e.getBullet());
	}


	public void onHitByBullet(HitByBulletEvent e)
	{
		//notify enemy bullet
		movement.storeBullet(e.getBullet(), true);
	}

	public void onBulletHitBullet(BulletHitBulletEvent e)
	{
		//notify enemy bullet
		movement.storeBullet(e.getHitBullet(), false);
	}
	
	public void onHitWall(HitWallEvent e)
	{
	}
	
	public void onPaint(Graphics2D g)
	{
		weapon.paint(g);
		movement.paint(g);
	}


}
