package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;
import stubs.server.Backend;

/**
 * Stands for the Android system's part (activity manager, task stack, service host, other apps) in a
 * Robolectric run: it starts the activities and services the app asks for, delivers results, and acts
 * as the user's fingers (type, tap, menu, back) and eyes (screenText, png). Call it on the test thread.
 */
public class Host {
	/** Actions that another app would handle: recorded in external(), never started. */
	private static final String SCANNER = "com.google.zxing.client.android";

	private static class Entry {
		final ActivityController<? extends Activity> c;
		final Activity caller;
		final int requestCode;
		final Intent request;
		boolean stopped;

		Entry(ActivityController<? extends Activity> c, Activity caller, int requestCode, Intent request) {
			this.c = c; this.caller = caller; this.requestCode = requestCode; this.request = request;
		}
	}

	public long quietMs = 300, timeoutMs = 20000;
	/** How the user answers runtime permission requests (deny() sets it until the screen next settles). */
	public boolean grantPermissions = true;
	/** Threads running code under this prefix keep settle() waiting (the app's network threads). */
	public String busyPrefix;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication sa = shadowOf(app);
	private final List<Entry> stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private final Set<Intent> binds = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
	private final List<Intent> external = new ArrayList<>();
	private final List<String> toasts = new ArrayList<>();
	private final Backend backend;
	private Activity extCaller;
	private Intent extRequest;
	private ComponentName launcher;
	private NetworkInfo network;
	private double[] fix;
	private int startId, fixListeners, toastCount = ShadowToast.shownToastCount();

	/** The host of a phone whose network reaches that backend replacement (which offline() stops). */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Host(Backend backend) {
		this.backend = backend;
		String[] p = app.getPackageName().split("\\.");
		busyPrefix = p.length > 1 ? p[0] + "." + p[1] + "." : p[0] + ".";
		// bindService: Robolectric creates the app's own service, calls onBind and connects (on the main looper)
		System.setProperty("robolectric.bindRealServices", "true");
		// bindService also queues its intent as a "started service": note which intents came from a bind
		try {
			Object si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
			Field f = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
			f.setAccessible(true);
			f.set(si, new HashMap((Map) f.get(si)) {
				@Override
				public Object getOrDefault(Object key, Object def) {
					if (key instanceof Intent.FilterComparison)
						binds.add(((Intent.FilterComparison) key).getIntent());
					return super.getOrDefault(key, def);
				}
			});
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// the device's media player plays any clip (as one of 3 s)
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// the device has a barcode scanner app installed
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = SCANNER;
		ri.activityInfo.name = SCANNER + ".CaptureActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(SCANNER + ".SCAN"), ri);
	}

	// ---- activities and services ----

	public Activity start(Class<? extends Activity> cls) {
		return start(new Intent(app, cls));
	}

	public Activity start(Intent intent) {
		if (launcher == null)
			launcher = intent.getComponent();
		launch(intent, null, -1);
		settle();
		return current();
	}

	/** The resumed activity on top of the task, or null. */
	public Activity current() {
		return stack.isEmpty() ? null : top().c.get();
	}

	/** Intents another app would have handled (browser, dialler, mail chooser, camera, scanner...). */
	public List<Intent> external() {
		return external;
	}

	/** Texts of every toast shown so far. */
	public List<String> toasts() {
		return toasts;
	}

	/** The started (not bound) service of that class, or null. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> sc = services.get(cls.getName());
		return sc == null ? null : (T) sc.get();
	}

	/** Taps the launcher icon again: the first screen started, on a new task. */
	public Activity restart() {
		// Clears the task and builds the first screen anew, unlike a launcher tap on Android,
		// which brings a running task back as it was.
		return start(new Intent().setComponent(launcher).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}

	/** The user takes the app's permissions back (in the phone's settings) and denies what the next action asks. */
	public Host deny() throws PackageManager.NameNotFoundException {
		sa.denyPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		grantPermissions = false;
		return this;
	}

	/** The device's GPS and network providers report that position, now and to each new listener. */
	public Host location(double lat, double lon) {
		fix = new double[] {lat, lon};
		report();
		return settle();
	}

	private void report() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		fixListeners = shadowOf(lm).getLocationUpdateListeners().size();
		for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location l = new Location(p);
			l.setLatitude(fix[0]);
			l.setLongitude(fix[1]);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(l);
		}
	}

	/** This machine's network goes down for the app: no active network, the backend replacement stopped. */
	public Host offline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (network == null) {
			network = cm.getActiveNetworkInfo();
			shadowOf(cm).setActiveNetworkInfo(null);
			backend.stop();
		}
		return settle();
	}

	/** The network is back, and the minutes the app waits before it tries again pass. */
	public Host online() throws java.io.IOException {
		if (network != null) {
			backend.start(Backend.PORT);
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
			network = null;
		}
		return elapse();
	}

	/** Time passes for the app's threads: those asleep in Thread.sleep wake up. */
	public Host elapse() {
		// Interrupts sleeping app threads instead of letting time pass, so their Thread.sleep
		// throws InterruptedException early, unlike on a device, where it returns after the full
		// time.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] f = e.getValue();
			if (f.length > 1 && "sleep".equals(f[0].getMethodName()) && f[1].getClassName().startsWith(busyPrefix))
				e.getKey().interrupt();
		}
		return settle();
	}

	/** Answers as the other app would with that file: written where the app asked (EXTRA_OUTPUT), else as the result's data. */
	public Host answer(int resultCode, Intent data, File file) {
		Uri out = extRequest == null ? null : extRequest.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (out != null && extCaller != null) {
			shadowOf(extCaller.getContentResolver()).registerInputStreamSupplier(out, () -> {
				try {
					return new FileInputStream(file);
				} catch (FileNotFoundException e) {
					throw new UncheckedIOException(e);
				}
			});
		} else {
			data = (data == null ? new Intent() : data).setData(Uri.fromFile(file.getAbsoluteFile()));
		}
		return answer(resultCode, data);
	}

	/** Answers the last external intent started for a result (camera, scanner), as that app would. */
	public Host answer(int resultCode, Intent data) {
		if (extCaller == null)
			throw new IllegalStateException("no external intent waits for a result");
		Activity a = extCaller;
		extCaller = null;
		String account = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		if (account != null) // an account picked in the chooser is one the device holds (a Google account)
			shadowOf(AccountManager.get(a)).addAccount(new Account(account, "com.google"));
		shadowOf(a).receiveResult(extRequest, resultCode, data);
		if (!stack.isEmpty() && top().c.get() == a && top().stopped) { // back from the other app
			top().stopped = false;
			top().c.restart().resume().topActivityResumed(true);
		}
		return settle();
	}

	/**
	 * Runs the main looper (its clock follows real time) and serves what the app asked of the host,
	 * until nothing happens and no app thread runs for quietMs (or timeoutMs passes).
	 */
	public Host settle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long start = System.currentTimeMillis(), last = start, quiet = start;
		while (true) {
			boolean did = !looper.isIdle();
			long now = System.currentTimeMillis();
			looper.idleFor(Duration.ofMillis(now - last));
			last = now;
			did |= serve();
			now = System.currentTimeMillis();
			if (did || busy())
				quiet = now;
			else if (now - quiet >= quietMs)
				break;
			if (now - start > timeoutMs)
				break;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		grantPermissions = true;
		return this;
	}

	/** Lets ms of time pass (delayed tasks run), then settles. */
	public Host idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		return settle();
	}

	private boolean busy() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread.State s = e.getKey().getState();
			if (e.getKey() == Thread.currentThread() || (s != Thread.State.RUNNABLE && s != Thread.State.BLOCKED))
				continue;
			for (StackTraceElement f : e.getValue())
				if (f.getClassName().startsWith(busyPrefix))
					return true;
		}
		return false;
	}

	private boolean serve() {
		boolean did = false;
		// started activities: Robolectric keeps them newest first
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		ShadowActivity.IntentForResult r;
		while ((r = sa.getNextStartedActivityForResult()) != null) {
			sa.getNextStartedActivity();
			started.add(0, r);
		}
		Activity caller = current();
		for (ShadowActivity.IntentForResult s : started) {
			launch(s.intent, caller, s.requestCode);
			did = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (i < stack.size() && stack.get(i).c.get().isFinishing()) {
				finish(stack.get(i));
				did = true;
			}
		}
		did |= serveServices();
		int listeners = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size();
		if (fix != null && listeners > fixListeners) {
			report(); // the first fix for a new listener
			did = true;
		}
		fixListeners = listeners;
		int n = ShadowToast.shownToastCount();
		if (n > toastCount) {
			toastCount = n;
			toasts.add(String.valueOf(ShadowToast.getTextOfLatestToast()));
			did = true;
		}
		return did;
	}

	private boolean serveServices() {
		boolean did = false;
		Intent i;
		while ((i = sa.getNextStartedService()) != null) {
			if (binds.remove(i))
				continue; // a bindService: Robolectric serves it
			Class<? extends Service> cls = ownClass(resolveService(i), Service.class);
			if (cls == null)
				continue;
			ServiceController<? extends Service> sc = services.get(cls.getName());
			if (sc == null) {
				sc = Robolectric.buildService(cls, i).create();
				services.put(cls.getName(), sc);
			}
			sc.withIntent(i).startCommand(0, ++startId);
			did = true;
		}
		while ((i = sa.getNextStoppedService()) != null) {
			ComponentName cn = resolveService(i);
			ServiceController<? extends Service> sc = cn == null ? null : services.remove(cn.getClassName());
			if (sc != null) {
				sc.destroy();
				did = true;
			}
		}
		for (String name : new ArrayList<>(services.keySet())) {
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
				services.remove(name).destroy();
				did = true;
			}
		}
		return did;
	}

	private ComponentName resolveService(Intent i) {
		if (i.getComponent() != null)
			return i.getComponent();
		ResolveInfo ri = app.getPackageManager().resolveService(i, 0);
		return ri == null || ri.serviceInfo == null ? null : new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
	}

	private <T> Class<? extends T> ownClass(ComponentName cn, Class<T> type) {
		if (cn == null || !cn.getPackageName().equals(app.getPackageName()))
			return null;
		try {
			return Class.forName(cn.getClassName()).asSubclass(type);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private Entry top() {
		return stack.get(stack.size() - 1);
	}

	private void launch(Intent intent, Activity caller, int requestCode) {
		ComponentName cn = intent.getComponent();
		if (cn == null && !Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			if (ri != null && ri.activityInfo != null)
				cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()) && caller != null) {
			// the permission dialog: the user answers grantPermissions
			String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
			int[] results = new int[names.length];
			// Answers every requested permission at once with no dialog; on Android the user sees
			// one and may grant some and deny others.
			if (grantPermissions)
				sa.grantPermissions(names);
			else
				java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
			shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, new Intent()
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
			return;
		}
		Class<? extends Activity> cls = ownClass(cn, Activity.class);
		if (cls == null) {
			// Recorded, never delivered; on Android another app would start, or startActivity
			// would throw ActivityNotFoundException when none matches.
			external.add(intent);
			if (requestCode >= 0 && caller != null) {
				extCaller = caller;
				extRequest = intent;
				if (!stack.isEmpty() && top().c.get() == caller && !top().stopped) { // the other app comes on top
					top().c.pause().stop();
					top().stopped = true;
				}
			}
			return;
		}
		int flags = intent.getFlags(), mode = ActivityInfo.LAUNCH_MULTIPLE;
		try {
			mode = app.getPackageManager().getActivityInfo(cn, 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
			// not in the manifest: standard
		}
		boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || mode != ActivityInfo.LAUNCH_MULTIPLE;
		List<Entry> old = new ArrayList<>();
		if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			old.addAll(stack);
		} else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TASK
				|| mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
			int k = stack.size() - 1;
			while (k >= 0 && stack.get(k).c.get().getClass() != cls)
				k--;
			if (k >= 0) {
				while (stack.size() > k + 1)
					finish(top());
				if (!singleTop) {
					finish(top());
				} else {
					top().c.newIntent(intent);
					return;
				}
			}
		} else if (singleTop && !stack.isEmpty() && current().getClass() == cls) {
			top().c.newIntent(intent);
			return;
		}
		Entry below = stack.isEmpty() ? null : top();
		if (below != null && !below.stopped)
			below.c.pause();
		// a copy: the activity controller fills in the component, and the caller's record must still match
		Entry e = new Entry(Robolectric.buildActivity(cls, new Intent(intent)), caller, requestCode, intent);
		stack.add(e);
		e.c.setup();
		if (below != null && !below.stopped) {
			below.c.stop();
			below.stopped = true;
			if ((below.request.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0)
				below.c.get().finish();
		}
		for (Entry o : old)
			finish(o);
	}

	/** Takes an activity off the task: result to its caller, the one below resumes. */
	private void finish(Entry e) {
		boolean wasTop = top() == e;
		stack.remove(e);
		Activity a = e.c.get();
		if (!e.stopped)
			e.c.pause();
		if (e.requestCode >= 0 && e.caller != null && !e.caller.isDestroyed()) {
			ShadowActivity s = shadowOf(a);
			shadowOf(e.caller).receiveResult(e.request, s.getResultCode(), s.getResultIntent());
		}
		if (wasTop && !stack.isEmpty() && top().stopped) {
			top().stopped = false;
			top().c.restart().resume().topActivityResumed(true);
		}
		if (!e.stopped)
			e.c.stop();
		e.c.destroy();
	}

	// ---- the user's eyes ----

	/** The showing dialog of the current screen, or null. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			Activity owner = owner(d.getContext());
			if (d.isShowing() && (owner == null || owner == current()))
				return d;
		}
		return null;
	}

	private static Activity owner(Context c) {
		while (c instanceof ContextWrapper) {
			if (c instanceof Activity)
				return (Activity) c;
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	/**
	 * What the user sees: title, texts of the shown views (fields as "[id] text or hint", check boxes as
	 * "[x] label"), list items, the options menu ("[menu] a | b"), and a showing dialog after "[dialog]".
	 */
	public String screenText() {
		StringBuilder sb = new StringBuilder();
		Activity a = current();
		if (a != null) {
			Set<String> lines = new LinkedHashSet<>();
			ActionBar ab = a instanceof AppCompatActivity ? ((AppCompatActivity) a).getSupportActionBar() : null;
			if (ab != null && ab.isShowing())
				add(lines, ab.getTitle());
			else if (ab == null && a.getActionBar() != null && a.getActionBar().isShowing())
				add(lines, a.getActionBar().getTitle());
			View decor = a.getWindow().getDecorView();
			collect(decor, lines, decor);
			List<String> titles = new ArrayList<>();
			Menu m = realMenu(a);
			for (int i = 0; m != null && i < m.size(); i++)
				if (m.getItem(i).isVisible() && m.getItem(i).getTitle() != null)
					titles.add(m.getItem(i).getTitle().toString());
			if (!titles.isEmpty())
				lines.add("[menu] " + String.join(" | ", titles));
			for (String l : lines)
				sb.append(l).append('\n');
		}
		Dialog d = dialog();
		if (d != null) {
			Set<String> lines = new LinkedHashSet<>();
			lines.add("[dialog]");
			View decor = d.getWindow().getDecorView();
			collect(decor, lines, decor);
			for (String l : lines)
				sb.append(l).append('\n');
		}
		return sb.toString();
	}

	private static void add(Set<String> lines, CharSequence text) {
		if (text != null)
			for (String l : text.toString().split("\n"))
				if (!l.trim().isEmpty())
					lines.add(l.trim());
	}

	private static boolean shown(View v, View root) {
		if (v.getVisibility() != View.VISIBLE)
			return false;
		if (root == null || root.getWidth() == 0 || v.getWidth() == 0 || !v.isAttachedToWindow())
			return true;
		// off to the side: a closed drawer, a pager's other pages
		int[] at = new int[2], r = new int[2];
		v.getLocationOnScreen(at);
		root.getLocationOnScreen(r);
		return at[0] + v.getWidth() > r[0] && at[0] < r[0] + root.getWidth();
	}

	/** Walks the shown views; root is null inside list items (built from the adapter, not attached). */
	private void collect(View v, Set<String> lines, View root) {
		if (!shown(v, root))
			return;
		if (v instanceof Spinner) {
			Spinner s = (Spinner) v;
			View sel = selectedView(s);
			Set<String> t = new LinkedHashSet<>();
			if (sel != null)
				collect(sel, t, null);
			lines.add(label(v) + String.join(" ", t));
		} else if (v instanceof AdapterView) {
			AdapterView<?> av = (AdapterView<?>) v;
			for (int i = 0; av.getAdapter() != null && i < Math.min(av.getAdapter().getCount(), 200); i++) {
				View item = item(av, i);
				if (item != null)
					collect(item, lines, null);
			}
		} else if (v instanceof EditText) {
			TextView t = (TextView) v;
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (s != null && t.getText().length() > 0 && t.getTransformationMethod() instanceof PasswordTransformationMethod)
				s = "*".repeat(s.length());
			lines.add(label(v) + (s == null ? "" : s.toString().replace('\n', ' ')));
		} else if (v instanceof CompoundButton) {
			lines.add((((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + ((TextView) v).getText());
		} else if (v instanceof TextView) {
			add(lines, ((TextView) v).getText());
		} else if (v instanceof WebView) { // draws nothing here: its address, or the text of the page loaded as data
			ShadowWebView w = shadowOf((WebView) v);
			if (w.getLastLoadedUrl() != null)
				lines.add("[web] " + w.getLastLoadedUrl());
			if (w.getLastLoadData() != null)
				add(lines, Html.fromHtml(Uri.decode(w.getLastLoadData().data), Html.FROM_HTML_MODE_LEGACY));
		}
		if (v instanceof ViewGroup && !(v instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), lines, root);
	}

	private String label(View v) {
		return v.getId() > 0 ? "[" + name(v.getId()) + "] " : "";
	}

	private String name(int id) {
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return Integer.toString(id);
		}
	}

	private static View selectedView(Spinner s) {
		if (s.getSelectedView() != null)
			return s.getSelectedView();
		int p = s.getSelectedItemPosition();
		return p < 0 || s.getAdapter() == null ? null : s.getAdapter().getView(p, null, s);
	}

	private static View item(AdapterView<?> av, int i) {
		try {
			return av.getAdapter().getView(i, null, av);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Draws the current screen (and a showing dialog over it) to a PNG; needs @GraphicsMode(NATIVE). */
	public void png(File file) throws Exception {
		View root = current().getWindow().getDecorView();
		android.util.DisplayMetrics dm = app.getResources().getDisplayMetrics();
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, dm.widthPixels, dm.heightPixels);
		}
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		root.draw(c);
		Dialog d = dialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			if (dv.getWidth() == 0) {
				dv.measure(View.MeasureSpec.makeMeasureSpec(b.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
						View.MeasureSpec.makeMeasureSpec(b.getHeight() * 9 / 10, View.MeasureSpec.AT_MOST));
				dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
			}
			c.drawColor(0x99000000);
			c.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
			dv.draw(c);
		}
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	// ---- the user's fingers ----

	private View screenRoot() {
		Dialog d = dialog();
		return d != null ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
	}

	private int id(String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
	}

	private View byId(String name) {
		int id = id(name);
		View v = id == 0 ? null : screenRoot().findViewById(id);
		return v != null && shown(v, null) ? v : null;
	}

	/** The shown text field with that id, hint or label (the field that follows the label), or null. */
	public TextView field(String idOrLabel) {
		View v = byId(idOrLabel);
		if (v instanceof TextView)
			return (TextView) v;
		boolean seen = false;
		for (View x : shownViews(screenRoot(), new ArrayList<>())) {
			if (x instanceof EditText && (seen || idOrLabel.equalsIgnoreCase(String.valueOf(((EditText) x).getHint()).trim())))
				return (TextView) x;
			seen |= x instanceof TextView && idOrLabel.equalsIgnoreCase(((TextView) x).getText().toString().trim());
		}
		return null;
	}

	private static List<View> shownViews(View v, List<View> out) {
		if (shown(v, null)) {
			out.add(v);
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
				shownViews(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	/** A finger stroke through those points (x,y in the screen's pixels, as png draws them). */
	public Host draw(int[][] points) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Events are stamped 20 ms apart but dispatched at once, not spread in time as a real
			// stroke.
			MotionEvent e = MotionEvent.obtain(t, t + 20L * i, action, points[i][0], points[i][1], 0);
			current().dispatchTouchEvent(e);
			e.recycle();
		}
		return settle();
	}

	/** Replaces the text of the field with that id (as typing would: text watchers run). */
	public Host type(String idName, String text) {
		View v = field(idName);
		if (!(v instanceof TextView))
			throw new IllegalArgumentException("no text field " + idName + " on screen");
		// The whole text is set in one step, so text watchers see one change, unlike typing on a
		// device, key by key.
		v.requestFocus();
		((TextView) v).setText(text);
		if (v instanceof EditText)
			((EditText) v).setSelection(((EditText) v).length());
		return settle();
	}

	/** The keyboard's action key (Done, Send, Go...) in the field with that id. */
	public Host ime(String idName) {
		View v = field(idName);
		if (!(v instanceof TextView))
			throw new IllegalArgumentException("no text field " + idName + " on screen");
		int action = ((TextView) v).getImeOptions() & EditorInfo.IME_MASK_ACTION;
		((TextView) v).onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
		return settle();
	}

	/** Taps a view by id name, else a shown view, list item, spinner choice or dialog button with that text. */
	public Host tap(String idOrText) {
		View v = byId(idOrText);
		if (v != null)
			click(v);
		else if (!tapText(screenRoot(), idOrText.trim(), screenRoot()))
			throw new IllegalArgumentException("nothing to tap: " + idOrText);
		return settle();
	}

	private static void click(View v) {
		View c = v;
		while (!c.isClickable() && !c.hasOnClickListeners() && c.getParent() instanceof View)
			c = (View) c.getParent();
		if (!c.isClickable() && !c.hasOnClickListeners())
			c = beside(v);
		if (!c.isEnabled())
			throw new IllegalStateException("disabled: " + v);
		c.performClick();
	}

	/** A row's label taps the row's active part: the first clickable view after it in the row, else before it (a check box). */
	private static View beside(View v) {
		for (View p = v; p.getParent() instanceof ViewGroup; p = (View) p.getParent()) {
			ViewGroup g = (ViewGroup) p.getParent();
			for (int i = g.indexOfChild(p) + 1; i < g.getChildCount(); i++)
				for (View x : shownViews(g.getChildAt(i), new ArrayList<>()))
					if (x.isClickable() || x.hasOnClickListeners())
						return x;
			for (int i = g.indexOfChild(p) - 1; i >= 0; i--)
				for (View x : shownViews(g.getChildAt(i), new ArrayList<>()))
					if (x.isClickable() || x.hasOnClickListeners())
						return x;
		}
		return v;
	}

	private boolean tapText(View v, String text, View root) {
		if (!shown(v, root))
			return false;
		if (v instanceof AdapterView) {
			AdapterView<?> av = (AdapterView<?>) v;
			Adapter ad = av.getAdapter();
			for (int i = 0; ad != null && i < Math.min(ad.getCount(), 200); i++) {
				View item = item(av, i);
				Set<String> t = new LinkedHashSet<>();
				if (item != null)
					collect(item, t, null);
				if (t.stream().anyMatch(text::equalsIgnoreCase) || text.equalsIgnoreCase(String.valueOf(ad.getItem(i)))) {
					if (av instanceof Spinner)
						av.setSelection(i);
					else
						av.performItemClick(item, i, ad.getItemId(i));
					return true;
				}
			}
			return false;
		}
		if (v instanceof TextView && java.util.Arrays.stream(String.valueOf(((TextView) v).getText()).split("\n"))
				.anyMatch(l -> text.equalsIgnoreCase(l.trim()))) { // a line of it (a map pin: title, snippet)
			click(v);
			return true;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (tapText(((ViewGroup) v).getChildAt(i), text, root))
					return true;
		return false;
	}

	/** The options menu as the action bar holds it (null if none is shown). */
	private static Menu realMenu(Activity a) {
		Toolbar t = find(a.getWindow().getDecorView(), Toolbar.class);
		if (t != null && t.getMenu().size() > 0)
			return t.getMenu();
		Menu m = shadowOf(a).getOptionsMenu();
		return m != null && m.size() > 0 ? m : null;
	}

	private static <T> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null)
					return t;
			}
		return null;
	}

	private MenuItem findItem(Menu m, String idOrTitle, int id) {
		for (int i = 0; i < m.size(); i++) {
			MenuItem it = m.getItem(i);
			if (it.isVisible() && (it.getItemId() == id && id != 0
					|| it.getTitle() != null && it.getTitle().toString().equalsIgnoreCase(idOrTitle)))
				return it;
			if (it.hasSubMenu() && (it = findItem(it.getSubMenu(), idOrTitle, id)) != null)
				return it;
		}
		return null;
	}

	/** Picks an options menu item by id name or title ("home" is the action bar's up button). */
	public Host menu(String idOrTitle) {
		Activity a = current();
		int id = "home".equals(idOrTitle) || "up".equals(idOrTitle) ? android.R.id.home : id(idOrTitle);
		Menu m = realMenu(a);
		MenuItem it = m == null ? null : findItem(m, idOrTitle, id);
		if (it != null) {
			try { // as the action bar does: the item's own listener, else the activity
				it.getClass().getMethod("invoke").invoke(it);
			} catch (ReflectiveOperationException e) {
				a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, it);
			}
			if (it.getActionView() != null)
				it.expandActionView(); // a collapsible action view (a search box) opens
			return settle();
		}
		if (id != android.R.id.home) {
			m = a instanceof AppCompatActivity ? new androidx.appcompat.view.menu.MenuBuilder(a)
					: new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
			// Builds a fresh options menu to reach items the action bar doesn't show; on a device
			// only shown items can be picked.
			a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
			a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
			it = findItem(m, idOrTitle, id);
		}
		if (it != null)
			a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, it);
		else if (id != 0)
			shadowOf(a).clickMenuItem(id);
		else
			throw new IllegalArgumentException("no menu item " + idOrTitle);
		return settle();
	}

	/** Ends the run as the app's process would end: the services it started are destroyed. */
	public void close() {
		// Destroys each started service; on Android a process that dies runs no onDestroy.
		for (ServiceController<? extends Service> sc : services.values())
			sc.destroy();
		services.clear();
	}

	/** The back key: cancels a showing dialog (if cancelable), else the activity's onBackPressed. */
	public Host back() {
		Dialog d = dialog();
		if (d != null) {
			if (shadowOf(d).isCancelable())
				d.cancel();
		} else if (current() != null) {
			current().onBackPressed();
		}
		return settle();
	}
}
