package hope;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;

import robocode.ScannedRobotEvent;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

/**
 * An Identity on an 800x600 field whose peer is a Mockito double, set up by its own run() as at a
 * round's start, and reflective access to the private state that the tests check.
 */
class Robots
{
	static IAdvancedRobotPeer peer;

	/** Our robot at (400, 300), heading north, standing, with 100 energy and one enemy left. */
	static Identity robot()
	{
		peer = mock(IAdvancedRobotPeer.class);
		when(peer.getBattleFieldWidth()).thenReturn(800.0);
		when(peer.getBattleFieldHeight()).thenReturn(600.0);
		when(peer.getX()).thenReturn(400.0);
		when(peer.getY()).thenReturn(300.0);
		when(peer.getEnergy()).thenReturn(100.0);
		when(peer.getOthers()).thenReturn(1);
		Identity robot = new Identity();
		robot.setPeer(peer);
		robot.run();
		return robot;
	}

	/** An enemy straight ahead of us, heading east. */
	static ScannedRobotEvent scan(double energy, double distance, double velocity)
	{
		return new ScannedRobotEvent("enemy", energy, 0, distance, Math.PI / 2, velocity, false);
	}

	/** The named field of owner, or of the class owner when it is one. */
	static Field declared(Object owner, String name) throws ReflectiveOperationException
	{
		Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws ReflectiveOperationException
	{
		return (T) declared(owner, name).get(owner);
	}

	static void set(Object owner, String name, Object value) throws ReflectiveOperationException
	{
		declared(owner, name).set(owner, value);
	}
}
