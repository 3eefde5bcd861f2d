package hope;

import static hope.Robots.field;
import static hope.Robots.robot;
import static hope.Robots.scan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.Mockito.when;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import robocode.Bullet;

class TacticsTest
{
	// 280 px south of us: power 2 bullets need 20 ticks from there
	static final Point SOURCE = new Point(400, 20);
	Tactics tactics;
	List<Wave> waves;

	@BeforeEach
	void newRound() throws Exception
	{
		robot();
		tactics = Identity.movement;
		waves = field(tactics, "_waves");
		((Map<?, ?>) field(Tactics.class, "_datMap")).clear();
	}

	/** A real or virtual power 2 wave from SOURCE that reaches us in ticks ticks from time 100. */
	static Wave wave(boolean real, int ticks)
	{
		return new Wave(real, SOURCE, new float[10], 0, 280, 2, 80 + ticks, 1);
	}

	@Test
	void energyDropsOfAShotAddWaves()
	{
		// drops before a round's first two scans have no key to build a wave from
		tactics.understand(scan(99, 280, 0));
		tactics.understand(scan(98, 280, 0));
		assertEquals(0, waves.size());
		tactics.understand(scan(95, 280, 0));
		assertEquals(1, waves.size());
		tactics.understand(scan(91, 280, 0));
		assertEquals(1, waves.size());
		tactics.understand(scan(90.9, 280, 0));
		assertEquals(2, waves.size());
	}

	@Test
	void surfsTheSoonestRealWaveAndDropsPassedOnes() throws Exception
	{
		tactics.understand(scan(100, 280, 0));
		when(Robots.peer.getTime()).thenReturn(100L);
		Wave tooNear = wave(true, 2), soon = wave(true, 5), later = wave(true, 10), virtual = wave(false, 4), passed = wave(true, -3);
		waves.addAll(List.of(later, tooNear, virtual, soon, passed));
		long shots = field(Tactics.class, "eShots");
		tactics.cullWaves();
		assertSame(soon, field(tactics, "surfWave"));
		assertEquals(List.of(later, tooNear, virtual, soon), waves);
		assertEquals(shots + 1, (long) field(Tactics.class, "eShots"));
	}

	@Test
	void storesAHitOnTheWaveThatFiredIt() throws Exception
	{
		tactics.understand(scan(100, 280, 0));
		when(Robots.peer.getTime()).thenReturn(100L);
		Wave fired = wave(true, 10), other = wave(true, 12);
		waves.addAll(List.of(other, fired));
		Map<float[], Double> surf = field(Tactics.class, "_datMap");
		// already stored as flattener data when it broke over us
		fired.getKey()[9] = (float) Tactics.UNREAL_FACTOR;
		surf.put(fired.getKey(), 0.0);
		long hits = field(Tactics.class, "eHits");
		// 10 ticks out the bullet is 140 px from SOURCE, 0.3 rad off the wave's aim
		Point2D at = Helpers.project(new Point2D.Double(400, 20), 140, 0.3);
		tactics.storeBullet(new Bullet(0.3, at.getX(), at.getY(), 2, "enemy", "me", true, 1), true);
		assertEquals(0.3 / fired.mEA(), surf.get(fired.getKey()), 1e-9);
		assertEquals(1f, fired.getKey()[9]);
		assertFalse(surf.containsKey(other.getKey()));
		assertEquals(List.of(other), waves);
		assertEquals(hits + 1, (long) field(Tactics.class, "eHits"));
	}
}
