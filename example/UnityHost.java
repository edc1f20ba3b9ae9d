/*
 * Drives the plugin classes in CLASSES from a script inside a Robolectric test. run reads the
 * script line by line and splits each line into words. Each line then either simulates a device
 * event (wait, view, battery) or goes to call, which finds a public method by name and argument
 * count and invokes it by reflection. One host Activity is shared by all steps: it fills every
 * Activity-typed parameter, it is passed to getInstance, and the activities it starts are printed
 * after each step. Objects made for instance methods are cached in instances, so state carries
 * from one script line to the next.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.obraria.pluginproject.IntentReceiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part, since Unity can't run here: runs the script named by -Dscript, one call a line,
 * "Class method args..." as AndroidJavaClass / AndroidJavaObject would, and prints what Unity is sent.
 * mvn -q test -Dtest=UnityHost -Dsurefire.failIfNoSpecifiedTests=false -Dscript=example/sample.script
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	private static final String[] CLASSES = { "jp.co.obraria.spro.chatmodule.SproChatModule",
			"jp.co.obraria.unity.zendesk.ZendeskBridge", "jp.co.obraria.pluginproject.PluginProject",
			"jp.co.obraria.pluginproject.IntentReceiveActivity" };
	private final Map<Class<?>, Object> instances = new HashMap<>();
	private Activity host;

	@Test
	public void run() throws Exception {
		// Only log lines that start with one of the two prefixes reach stdout, so the output shows
		// just what those tags log.
		ShadowLog.stream = new PrintStream(System.out, true) {
			@Override
			public void println(String line) {
				if (line.startsWith("I/Unity: ") || line.startsWith("I/Zendesk: ")) {
					super.println(line);
				}
			}
		};
		host = Robolectric.buildActivity(Activity.class).setup().get();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			List<String> words = new ArrayList<>();
			// A double-quoted run becomes one word without its quotes, and anything else splits on
			// whitespace: the line a b "c d" gives [a, b, c d].
			Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
			while (m.find()) {
				words.add(m.group(1) != null ? m.group(1) : m.group(2));
			}
			if (words.isEmpty() || words.get(0).startsWith("#")) {
				continue;
			}
			System.out.println("> " + line.trim());
			// These are the words after the class and method names; the min keeps a one-word line
			// from failing here, e.g. [x] gives subList(1, 1), an empty list.
			List<String> args = words.subList(Math.min(2, words.size()), words.size());
			if (words.get(0).equals("wait")) { // the device's part: time passes on all threads
				// The real sleep lets background threads progress, then the main looper's clock
				// moves by the same milliseconds so delayed work due in that time runs.
				Thread.sleep(Long.parseLong(words.get(1)));
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words.get(1))));
			} else if (words.get(0).equals("view")) {
				// Starts IntentReceiveActivity with an ACTION_VIEW intent for the given URI.
				Robolectric.buildActivity(IntentReceiveActivity.class,
						new Intent(Intent.ACTION_VIEW, Uri.parse(words.get(1)))).setup();
			} else if (words.get(0).equals("battery")) {
				// The broadcast is sticky, so a receiver registered later for this action still
				// gets the level and status given, e.g. battery 50 2.
				host.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
						.putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(words.get(1)))
						.putExtra(BatteryManager.EXTRA_STATUS, Integer.parseInt(words.get(2))));
			} else {
				call(words.get(0), words.get(1), args);
			}
			// Runs all work queued on the main looper after every step, before the next line is
			// read.
			shadowOf(Looper.getMainLooper()).idle(); // the UI thread runs beside Unity's
			// Drains every activity that host started during the step and prints its class name.
			for (Intent started; (started = shadowOf(host).getNextStartedActivity()) != null;) {
				System.out.println("started " + started.getComponent().getClassName());
			}
		}
	}

	private void call(String className, String name, List<String> args) throws Exception {
		Class<?> c = null;
		for (String n : CLASSES) {
			// Matched by the suffix "." plus the given simple name; if several entries matched,
			// the last one would win.
			if (n.endsWith("." + className)) {
				c = Class.forName(n);
			}
		}
		for (Method m : c.getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			// Parameters that host is an instance of (Activity, Context, even Object) are filled
			// by host, so only the rest must match the script's word count.
			if (!m.getName().equals(name)
					|| types.length - Arrays.stream(types).filter(t -> t.isInstance(host)).count() != args.size()) {
				continue;
			}
			Object[] values = new Object[types.length];
			Iterator<String> it = args.iterator();
			for (int i = 0; i < types.length; i++) {
				// E.g. a method (Activity, String, int) with args [abc, 3] gets [host, abc, 3].
				values[i] = types[i].isInstance(host) ? host : value(types[i], it.next());
			}
			// Static methods take a null target; others run on the per-class object from instance.
			Object result = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : instance(c), values);
			if (m.getReturnType() != void.class) {
				System.out.println("-> " + result);
			}
			return;
		}
		throw new NoSuchMethodException(className + "." + name + " with " + args.size() + " arguments");
	}

	private Object instance(Class<?> c) throws Exception {
		// One object per class for the whole run: a static getInstance(Activity) is preferred,
		// otherwise the public no-argument constructor is used.
		if (!instances.containsKey(c)) {
			try {
				instances.put(c, c.getMethod("getInstance", Activity.class).invoke(null, host));
			} catch (NoSuchMethodException e) {
				instances.put(c, c.getConstructor().newInstance());
			}
		}
		return instances.get(c);
	}

	private static Object value(Class<?> type, String s) {
		// Converts one script word by parameter type. parseBoolean gives false for any word except
		// true in any letter case, and comma lists like 1,2,3 become arrays. Any other type
		// receives the word as is.
		if (type == boolean.class) {
			return Boolean.parseBoolean(s);
		} else if (type == int.class) {
			return Integer.parseInt(s);
		} else if (type == long[].class) {
			return Arrays.stream(s.split(",")).mapToLong(Long::parseLong).toArray();
		} else if (type == String[].class) {
			return s.split(",");
		}
		return s;
	}
}
