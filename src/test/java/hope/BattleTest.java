/*
 * Runs real two-robot battles in a Robocode engine that has a fresh temporary home under target,
 * with the sample robots and the built jar copied into its robots folder. A Battle listener adds
 * up our robot's absolute speed each turn, collects its printed output and keeps its final
 * results, and counts pulls numbers out of that output. The ten-round battle against sample.Crazy
 * is played once and shared by two tests through crazy(), while the TrackFire test plays its own
 * four rounds.
 */
package hope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSpecification;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * Battles of the packaged robot in Debian's Robocode engine, which loads and starts hope.Identity
 * from the jar that the build made.
 */
class BattleTest
{
	/**
	 * Name and version as the engine reports them; it picks our robot from the repository and is
	 * matched exactly against snapshots and results.
	 */
	static final String ME = "hope.Identity 1.0";
	/**
	 * The shared Crazy battle, set by crazy() on first use.
	 */
	static Battle crazy;

	static class Battle extends BattleAdaptor
	{
		final StringBuilder console = new StringBuilder();
		double travelled;
		BattleResults me;

		public void onTurnEnded(TurnEndedEvent e)
		{
			for (IRobotSnapshot robot : e.getTurnSnapshot().getRobots())
				if (robot.getName().equals(ME))
				{
					// Velocity is in pixels per tick, so the sum of its absolute values is the
					// distance driven over all rounds; for example, a tick at full speed in
					// reverse adds 8.
					travelled += Math.abs(robot.getVelocity());
					// StringBuilder.append writes the text "null" for a null argument, so skipping
					// null snapshots keeps that word out of the console the tests search.
					if (robot.getOutputStreamSnapshot() != null)
						console.append(robot.getOutputStreamSnapshot());
				}
		}

		public void onBattleCompleted(BattleCompletedEvent e)
		{
			// If no result carries our name, me stays null and the tests that read it fail with a
			// NullPointerException.
			for (BattleResults results : e.getIndexedResults())
				if (results.getTeamLeaderName().equals(ME))
					me = results;
		}

		/** Every number that follows label in the console, in order. */
		List<Integer> counts(String label)
		{
			List<Integer> counts = new ArrayList<>();
			// The label is used as regex syntax. For example, "GunDats:" against "GunDats: 120"
			// yields 120, and each repeated print adds one entry, in console order.
			Matcher m = Pattern.compile(label + " (\\d+)").matcher(console);
			while (m.find())
				counts.add(Integer.parseInt(m.group(1)));
			return counts;
		}
	}

	static Battle play(String enemy, int rounds) throws Exception
	{
		// Each call gets its own engine home, so battles share no robot files or saved data;
		// createDirectories makes target if it is missing.
		Path home = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "robocode");
		Path robots = Files.createDirectories(home.resolve("robots"));
		Path samples = Path.of("/usr/share/games/robocode/robots");
		// The walk lists a directory before its contents, and copying a directory creates it
		// empty, so every file's folder exists before the file arrives; relativizing keeps the
		// sample/ prefix.
		try (Stream<Path> files = Files.walk(samples.resolve("sample")))
		{
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, robots.resolve(samples.relativize(file).toString()));
		}
		// Needs the jar from a prior package step; without it Files.copy throws.
		Files.copy(Path.of("target/hope-1.0.jar"), robots.resolve("hope-1.0.jar"));

		RobocodeEngine engine = new RobocodeEngine(home.toFile());
		Battle battle = new Battle();
		engine.addBattleListener(battle);
		// Asserting two specifications makes a missing robot fail here instead of inside the
		// battle.
		RobotSpecification[] fighters = engine.getLocalRepository(ME + "," + enemy);
		assertEquals(2, fighters.length, "robots found");
		// Passing true makes runBattle wait until the battle ends, so the listener's fields are
		// complete when it is returned.
		engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600), fighters), true);
		engine.close();
		return battle;
	}

	/**
	 * Synchronized so that tests run in parallel still play the Crazy battle only once.
	 */
	static synchronized Battle crazy() throws Exception
	{
		if (crazy == null)
			crazy = play("sample.Crazy", 10);
		return crazy;
	}

	@Test
	void beatsCrazyWithoutFaults() throws Exception
	{
		Battle battle = crazy();
		// More than 5 of the 10 rounds must be won.
		assertTrue(battle.me.getFirsts() > 5, "rounds won: " + battle.me.getFirsts());
		assertFalse(battle.console.toString().contains("occurred on"), battle.console.toString());
		// A skipped turn is allowed only from turn 10 on.
		for (int turn : battle.counts("skipped turn"))
			assertTrue(turn >= 10, "skipped turn " + turn);
	}

	@Test
	void gunHitsAndLearnsEachRound() throws Exception
	{
		Battle battle = crazy();
		assertTrue(battle.me.getBulletDamage() > 0);
		List<Integer> gunDats = battle.counts("GunDats:");
		// One count for each of the ten rounds, and each count must be larger than the one before.
		assertEquals(10, gunDats.size());
		for (int i = 1; i < gunDats.size(); i++)
			assertTrue(gunDats.get(i) > gunDats.get(i - 1), "GunDats: " + gunDats);
	}

	@Test
	void movementLearnsFromEnemyHits() throws Exception
	{
		Battle battle = play("sample.TrackFire", 4);
		assertTrue(battle.travelled > 1000, "travelled " + battle.travelled);
		assertFalse(battle.console.toString().contains("occurred on"), battle.console.toString());
		assertTrue(battle.console.toString().contains("Hit at: "), battle.console.toString());
		// the hit ratio printed at a round's start counts the enemy's hits that were stored
		assertTrue(Pattern.compile("Success Rate: 0\\.0*[1-9]").matcher(battle.console).find(), battle.console.toString());
		List<Integer> surfDats = battle.counts("SurfDats:");
		// The last count must exceed the first; if nothing was printed, get throws on the empty
		// list.
		assertTrue(surfDats.get(surfDats.size() - 1) > surfDats.get(0), "SurfDats: " + surfDats);
	}
}
