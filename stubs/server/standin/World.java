package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in world: the cloud server, the XMPP endpoint, the UDP relay, the plugs and their
 * sensors, and the HTTP side, as one small program keeping real state in memory. Run it by itself
 * with `mvn -q exec:java@stubs`; tests start it in their own JVM with World.start() and read its
 * state directly. Every state change is printed to the console.
 */
public class World {

	/** One server or device of the world. */
	public interface Part {
		void start() throws Exception;

		void stop();
	}

	private static World running;

	public final Cloud cloud = new Cloud();
	public final Accounts accounts = new Accounts(cloud);
	public final Plugs plugs = new Plugs(cloud);
	public final Relay relay = new Relay(plugs);
	public final Firmware firmware = new Firmware(cloud, plugs);
	public final Updates updates = new Updates();
	public final Binds binds = new Binds(cloud, accounts, plugs);
	public final Xmpp xmpp = new Xmpp(cloud, accounts, plugs, binds);
	public final Sensors sensors = new Sensors(cloud, accounts, plugs, binds);
	public final Setup setup = new Setup(plugs);
	public final Http http = new Http();
	public final Backup backup = new Backup(cloud);
	public final Alarms alarms = new Alarms(plugs);
	public final Ikair ikair = new Ikair();
	public final Points points = new Points(accounts);
	public final Linkages linkages = new Linkages(cloud, plugs, backup);
	private final List<Part> parts = new ArrayList<Part>();

	private World() {
		plugs.binds = binds;
		parts.add(cloud);
		parts.add(plugs);
		parts.add(relay);
		parts.add(xmpp);
		parts.add(firmware);
		parts.add(setup);
		parts.add(http);
		parts.add(alarms);
		parts.add(sensors);
		parts.add(linkages);
		IrCodes.register(http);
		updates.register(http);
		points.register(http);
		ikair.register(http);
		new KInter(accounts, plugs, binds).register(http);
	}

	/** Starts the world once; later calls give the running one. */
	public static synchronized World start() throws Exception {
		if (running == null) {
			World world = new World();
			for (Part part : world.parts) {
				part.start();
			}
			running = world;
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			for (Part part : running.parts) {
				part.stop();
			}
			running = null;
		}
	}

	public static void log(String msg) {
		System.out.println("[world] " + msg);
	}

	public static void main(String[] args) throws Exception {
		start();
		log("running; stop with Ctrl-C");
		Thread.currentThread().join();
	}
}
