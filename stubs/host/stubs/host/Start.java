package stubs.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import stubs.server.Backend;

/**
 * The start command: the backend replacement and the app's launcher under Robolectric, driven by lines
 * on standard input (a user's fingers); after each line it prints what the screen shows.
 * Argument: the launcher class (default com.selriria.library.activity.Login); -Dsetting.<name>=<value>
 * gives a string setting as another build of the app has it.
 */
public class Start {
	static final String HELP = "commands: type <id-label-or-hint> <text> | tap <id-or-text> | ime <id> | menu <id-or-title> | back"
			+ " | answer <resultCode> [file=<path>] [key=value...] | draw <x,y> <x,y>... | gps <lat> <lon> | wait <seconds> | restart | deny | start <screen> [name=value...]"
			+ " | offline | online | png <file> | text | quit";
	/** The device's first fix: in the seed's service area (12 Main St, Phoenix). */
	static final double LAT = 33.4484, LON = -112.0740;

	public static void main(String[] args) {
		if (args.length > 0)
			System.setProperty("host.launcher", args[0]);
		Result r = JUnitCore.runClasses(Session.class);
		for (Failure f : r.getFailures())
			System.err.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/** The Robolectric session (not named like a test, so the test run leaves it alone). */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Session {
		private int toasts, external;

		@Test
		@SuppressWarnings("unchecked")
		public void run() throws Exception {
			Backend backend = new Backend();
			backend.start(Backend.PORT);
			try {
				Context app = RuntimeEnvironment.getApplication();
				for (String name : System.getProperties().stringPropertyNames()) // another build's settings
					if (name.startsWith("setting."))
						HostSettings.values.put(app.getResources().getIdentifier(name.substring(8), "string", app.getPackageName()),
								System.getProperty(name));
				Host host = new Host(backend);
				host.location(LAT, LON);
				String launcher = System.getProperty("host.launcher", "com.selriria.library.activity.Login");
				System.out.println(HELP);
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				String line = null;
				do {
					try {
						if (line == null)
							host.start((Class<? extends Activity>) Class.forName(launcher));
						else if (!command(host, line.trim()))
							break;
					} catch (Throwable t) {
						System.out.println("error: " + t);
					}
					report(host);
				} while ((line = in.readLine()) != null);
			} finally {
				backend.stop();
			}
		}

		private boolean command(Host host, String line) throws Exception {
			System.out.println("> " + line);
			String[] w = line.split("\\s+", 3);
			switch (w[0]) {
			case "type":
				String[] t = line.substring(4).trim().split("\\s+");
				int n = t.length;
				while (n > 1 && host.field(String.join(" ", java.util.Arrays.copyOf(t, n))) == null)
					n--; // the longest label that names a field
				host.type(String.join(" ", java.util.Arrays.copyOf(t, n)), String.join(" ", java.util.Arrays.copyOfRange(t, n, t.length)));
				break;
			case "tap": host.tap(line.substring(4).trim()); break;
			case "ime": host.ime(w[1]); break;
			case "menu": host.menu(line.substring(5).trim()); break;
			case "back": host.back(); break;
			case "png": host.png(new File(w[1])); System.out.println("wrote " + w[1]); break;
			case "answer":
				Intent data = extras(line, new Intent());
				String file = data.getStringExtra("file");
				data.removeExtra("file"); // the host's word, not the other app's
				if (file != null)
					host.answer(Integer.parseInt(w[1]), data, new File(file));
				else
					host.answer(Integer.parseInt(w[1]), data);
				break;
			case "start":
				host.start(extras(line, new Intent(RuntimeEnvironment.getApplication(), screen(w[1]))));
				break;
			case "draw":
				String[] p = line.substring(4).trim().split("\\s+");
				int[][] points = new int[p.length][];
				for (int i = 0; i < p.length; i++)
					points[i] = new int[] {Integer.parseInt(p[i].split(",")[0]), Integer.parseInt(p[i].split(",")[1])};
				host.draw(points);
				break;
			case "gps": host.location(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
			case "wait": host.idle(Long.parseLong(w[1]) * 1000).elapse(); break;
			case "restart": host.restart(); break;
			case "deny": host.deny(); break;
			case "offline": host.offline(); break;
			case "online": host.online(); break;
			case "text": case "": host.settle(); break;
			case "quit": return false;
			default: System.out.println(HELP);
			}
			return true;
		}

		/** The line's name=value pairs as string extras (a value runs on to the next name=). */
		private static Intent extras(String line, Intent intent) {
			Matcher m = Pattern.compile("(\\S+?)=(.*?)(?=\\s+\\S+?=|$)").matcher(line);
			while (m.find())
				intent.putExtra(m.group(1), m.group(2).trim());
			return intent;
		}

		/** A screen by its class name, or its simple name in the app's activity packages. */
		@SuppressWarnings("unchecked")
		private static Class<? extends Activity> screen(String name) throws ClassNotFoundException {
			for (String p : new String[] {"", "com.selriria.library.activity.", "com.selriria.library.activity.detail."}) {
				try {
					return (Class<? extends Activity>) Class.forName(p + name);
				} catch (ClassNotFoundException e) {
					// the next package
				}
			}
			throw new ClassNotFoundException(name);
		}

		private void report(Host host) {
			for (; toasts < host.toasts().size(); toasts++)
				System.out.println("[toast] " + host.toasts().get(toasts));
			for (; external < host.external().size(); external++)
				System.out.println("[external] " + host.external().get(external).toUri(0));
			Activity a = host.current();
			System.out.println("=== " + (a == null ? "no activity" : a.getClass().getSimpleName()));
			if (a != null)
				System.out.print(host.screenText());
			System.out.println("===");
			System.out.flush();
		}
	}
}
