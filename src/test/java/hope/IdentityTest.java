/*
 * Drives Identity.run() as a round start on a mocked peer and checks the static gun and surf data
 * maps. The first run trims each map to its newest keys. Surf keys marked as flattener data are
 * dropped at one round and kept at another, depending on the stored enemy hit and shot counts.
 * onPaint must light the top row where the danger bars are drawn.
 */
package hope;

import static hope.Robots.field;
import static hope.Robots.robot;
import static hope.Robots.scan;
import static hope.Robots.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.when;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IdentityTest
{
	/** Adds keys numbered 0 to n - 1, in shuffled order, as round number / 700 and time number % 700. */
	static void fill(Map<float[], Double> data, int n, float marker)
	{
		List<Integer> numbers = new ArrayList<>();
		for (int i = 0; i < n; i++)
			numbers.add(i);
		// Shuffling keeps insertion order apart from key order, so trimming must rank keys by
		// their values.
		Collections.shuffle(numbers);
		for (int i : numbers)
			data.put(new float[] { i / 700, i % 700, 0.5f, marker }, 0.0);
	}

	static void assertNewest(Map<float[], Double> data, int n, int kept)
	{
		assertEquals(kept, data.size());
		for (float[] key : data.keySet())
			assertTrue(key[0] * 700 + key[1] >= n - kept, "kept an old key");
	}

	@Test
	void roundsKeepTheirDataAndCutTheOldest() throws Exception
	{
		Identity robot = robot();
		Map<float[], Double> gun = field(Stick.class, "_datMap"), surf = field(Tactics.class, "_datMap");
		gun.clear();
		surf.clear();
		fill(gun, 13001, 1);
		fill(surf, 1501, 1);
		robot.run();
		assertNewest(gun, 13001, 12500);
		assertNewest(surf, 1501, 1400);
		// A second run with the maps already at their limits removes nothing more.
		robot.run();
		assertEquals(12500, gun.size());
		assertEquals(1400, surf.size());
	}

	@Test
	void newRoundPurgesFlattenerDataOnlyWhenItIsOff() throws Exception
	{
		Identity robot = robot();
		Map<float[], Double> surf = field(Tactics.class, "_datMap");
		surf.clear();
		fill(surf, 10, (float) Tactics.UNREAL_FACTOR);
		fill(surf, 5, 1);
		set(Tactics.class, "eHits", 12L);
		set(Tactics.class, "eShots", 100L);
		// With 12 hits out of 100 shots, round 3 keeps all 15 keys, and round 4 removes the ten
		// marked ones.
		when(Robots.peer.getRoundNum()).thenReturn(3);
		robot.run();
		assertEquals(15, surf.size());
		when(Robots.peer.getRoundNum()).thenReturn(4);
		robot.run();
		assertEquals(5, surf.size());
	}

	@Test
	void paintsTheDangerBars()
	{
		Identity robot = robot();
		robot.onScannedRobot(scan(100, 250, 8));
		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		robot.onPaint(image.createGraphics());
		int lit = 0;
		// Counts non-black pixels in the top row from x 40 to 219, 180 pixels in all.
		for (int x = 40; x < 220; x++)
			lit += image.getRGB(x, 0) != 0xff000000 ? 1 : 0;
		assertTrue(lit > 150, "bar pixels drawn: " + lit);
	}
}
