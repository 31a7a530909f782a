package com.selriria.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.activity.MenuButtons;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.service.DownloadService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Element;

import stubs.host.HostSettings;
import stubs.server.Store;

/** The punch clock, equipment, background sync and location jobs. */
public class ClockSyncJobsTest extends AppTest {

	@Test
	public void punchInAndOut() {
		signIn("bob", "bob123");
		host.tap("fo_punch_button");
		assertEquals("[On Site, Off]", items("statuses").toString()); // "In"/"Out" statuses are not for the clock
		pick("statuses", "On Site").pick("jobs", "Main St resurfacing").pick("tasks", "Paving");
		host.tap("punchButton");
		assertTrue(host.toasts().contains("Punch received."));
		assertTrue(host.current() instanceof MenuButtons);
		host.tap("fo_punch_button");
		assertTrue(host.screenText().contains("Bob Smith\nOn Site\nMain St resurfacing\nPaving"));
		pick("statuses", "Off").pick("jobs", "Main St resurfacing").pick("tasks", "Milling");
		host.tap("punchButton");
		List<Store.Rec> punches = backend.store().punches;
		assertEquals(2, punches.size());
		// Each punch reads as user, status, job and task ids, in the order the punches reached the
		// server.
		assertEquals("43 1 801 812", punch(0));
		assertEquals("43 2 801 811", punch(1));
	}

	@Test
	public void supervisorSeesUsersAndPunchesOneByQrCode() throws Exception {
		Element statuses = backend.store().punchClockStatuses; // "In" first, ahead of the statuses the clock offers
		// The node at index 3 is read before the move. insertBefore on a node already in the
		// document takes it from its old place, so the list keeps its length.
		statuses.insertBefore(Store.children(statuses, "punchClockStatus").get(3), statuses.getFirstChild());
		signIn("jane", "secret");
		host.tap("fo_punch_button");
		tab(1);
		assertTrue(host.screenText(), host.screenText().contains("Bob Smith\nOn Site"));
		tab(2); // the scanner opens at once
		scanned("43");
		assertTrue(host.screenText().contains("Bob Smith"));
		assertEquals("Off", spinner("statuses").getSelectedItem().toString()); // he is on the clock: offered off
		pick("statuses", "Off").pick("jobs", "Main St resurfacing").pick("tasks", "Milling");
		host.tap("punchButton");
		assertTrue(host.toasts().contains("Punch received."));
		assertEquals("43 2 801 811", punch(0));
		assertEquals("2", backend.store().users.get("43").get("statusId"));
		assertEquals(2, host.external().size()); // and it scans for the next person
	}

	@Test
	public void equipmentIsCheckedOutAndIn() throws Exception {
		HostSettings.values.put(R.string.app_id, "416"); // the equipment build
		signIn("gus", "gear123");
		host.tap("fo_equipment_button");
		assertEquals("[On Site, Off, Out, In]", items("statuses").toString());
		pick("statuses", "Out").pick("jobs", "Generators").pick("tasks", "Generator G-7");
		host.type("usage", "12").tap("punchButton");
		assertTrue(host.toasts().contains("Punch received."));
		Store.Report item = backend.store().reports.get("1112");
		assertEquals("Out 48 12", item.get("status") + " " + item.get("assignedToId") + " " + item.get("usage"));
		host.tap("fo_equipment_button"); // out again: the item's entry is replaced, not added twice
		pick("statuses", "Out").pick("jobs", "Generators").pick("tasks", "Generator G-7");
		host.type("usage", "13").tap("punchButton");
		AppOrderApplication app = (AppOrderApplication) host.current().getApplication();
		// Two punches out of the same item leave a single entry in the app's startup data.
		assertEquals(1, app.getStartupData().getEquipments().getEquipments().size());
		host.tap("fo_equipment_button");
		pick("statuses", "In").pick("jobs", "Generators").pick("tasks", "Generator G-7");
		host.type("usage", "15").tap("punchButton");
		// Checking in clears the holder. Java prints a null field as "null" in the joined string.
		assertEquals("In null 15", item.get("status") + " " + item.get("assignedToId") + " " + item.get("usage"));
	}

	/** With no task-from-job setting every task is offered; a punch sent offline is received after the screen went off and on twice. */
	@Test
	public void punchWithoutTaskFromJobSettingWhileTheScreenGoesOff() throws Exception {
		unset("1", "punchClockTaskFromJob");
		signIn("bob", "bob123");
		host.tap("fo_punch_button");
		pick("statuses", "Off").pick("tasks", "Paving");
		// The punch is tapped while offline, so it can only arrive after the later online call.
		host.offline().tap("punchButton");
		screenOffAndOn();
		screenOffAndOn();
		host.online();
		assertTrue(host.toasts().contains("Punch received."));
		// No job was picked, so the job id reaches the server as null.
		assertEquals("43 2 null 812", punch(0));
	}

	/** A user's stored job and task do not stop the clock that has no task, then no job type set up. */
	@Test
	public void punchClockWithoutTaskOrJobType() {
		// The user's stored job and task stay on the record even though the clock has none of them
		// to offer.
		backend.store().users.get("43").set("jobId", "801");
		backend.store().users.get("43").set("taskId", "812");
		unset("1", "punchClockTask");
		signIn("bob", "bob123");
		host.tap("fo_punch_button");
		assertTrue(host.screenText(), host.screenText().contains("Bob Smith\nOn Site\nMain St resurfacing"));
		host.tap("punchButton");
		assertEquals("43 1 801 null", punch(0));
		unset("1", "punchClockJob");
		host.menu("Reset").tap("fo_punch_button");
		assertTrue(host.screenText(), host.screenText().contains("Bob Smith\nOn Site"));
	}

	/** Equipment with no task-from-job setting; a punch sent offline is received after the screen went off and on twice. */
	@Test
	public void equipmentWithoutTaskFromJobSettingWhileTheScreenGoesOff() throws Exception {
		HostSettings.values.put(R.string.app_id, "416");
		unset("416", "punchClockTaskFromJob");
		signIn("gus", "gear123");
		host.tap("fo_equipment_button");
		pick("statuses", "Out").pick("tasks", "Generator G-7");
		host.type("usage", "12").offline().tap("punchButton");
		screenOffAndOn();
		screenOffAndOn();
		host.online();
		assertTrue(host.toasts().contains("Punch received."));
		Store.Report item = backend.store().reports.get("1112");
		assertEquals("Out 48 12", item.get("status") + " " + item.get("assignedToId") + " " + item.get("usage"));
	}

	/** With no equipment type set up, a stored equipment id and the type choice do not stop the screen. */
	@Test
	public void equipmentWithoutEquipmentType() {
		HostSettings.values.put(R.string.app_id, "416");
		backend.store().users.get("48").set("taskId", "1112");
		unset("416", "punchClockTask");
		signIn("gus", "gear123");
		host.tap("fo_equipment_button");
		pick("statuses", "Out").pick("jobs", "Generators");
		host.type("usage", "3").tap("punchButton");
		assertTrue(host.toasts().contains("Punch received."));
	}

	@Test
	public void backgroundSyncDownloadsWhatChangedAndTheListShowsIt() throws Exception {
		signIn("jane", "secret");
		Store st = backend.store();
		// The store's lock is the same one that stalls the server's answers below. Holding it
		// while changing the store means a sync sees the new job and the renamed type together.
		synchronized (st) { // the office adds a job and renames a report type
			Store.Report job = new Store.Report();
			job.set("id", "1101");
			job.set("reportType", "30");
			job.set("counter", "Sidewalk repair");
			job.set("status", "Open");
			st.reports.put("1101", job);
			st.bump("30");
			Element pothole = st.reportTypes.get("10").def;
			Store.child(pothole, "name").setTextContent("Road Hole");
			Store.child(pothole, "reportVersion").setTextContent("2");
		}
		host.menu("Tools").tap("Downloads - 0");
		assertTrue(host.screenText().contains("Downloading - 0"));
		// The package is cleared so that its return shows the woken sync has reached the server.
		st.users.get("42").set("package", null);
		wakeSync();
		// Waits for that before taking the lock below, so the downloads are queued while the
		// server is held.
		while (st.users.get("42").get("package") == null)
			Thread.sleep(2);
		String during;
		synchronized (st) { // the server is slow to answer the downloads
			// Here settle gives up after 1.5 s instead of waiting for the held server. The longer
			// limit is restored afterwards.
			host.timeoutMs = 1500;
			during = host.settle().screenText();
			// the list is left before the downloads end: its own thread polls the queue, and two
			// quick removals can fall between its redraw and the next layout
			host.back();
		}
		host.timeoutMs = 20000;
		// Two downloads are queued: type 10 is downloading and type 30 waits.
		assertTrue(during, during.contains("Downloading - 2\nDownloading\n10\nWaiting\n30"));
		// Settles until the app's download queue is empty, however long the downloads take.
		while (!((AppOrderApplication) host.current().getApplication()).getDownloads().isEmpty())
			host.settle();
		host.back();
		assertEquals("Road Hole", ((AppOrderApplication) host.current().getApplication()).getReportType().getName());
		host.tap("fo_punch_button");
		assertTrue(items("jobs").contains("Sidewalk repair"));
	}

	@Test
	public void locationIsCheckedInAndAnswersTheServiceAreaCheck() throws Exception {
		Element pothole = backend.store().reportTypes.get("10").def;
		// The place restriction is added to the type's definition. The location checked in later
		// lies outside it.
		for (String[] leaf : new String[][] {{"hasPlaceRestriction", "true"}, {"place", "33.45,-112.07,60000"}}) {
			Element e = pothole.getOwnerDocument().createElement(leaf[0]);
			e.setTextContent(leaf[1]);
			pothole.appendChild(e);
		}
		signIn("jane", "secret");
		FieldOfficerCore core = new FieldOfficerCore((AppCompatActivity) host.current());
		// Offline, the check gets no answer and must say so in a toast.
		core.userIsInServiceArea(host.offline().current()); // no answer
		assertTrue(host.settle().toasts().contains("Unable to communicate with the server"));
		host.online().location(40.0, -100.0);
		// The location is checked in to the server's user record.
		assertEquals("40.0 -100.0", backend.store().users.get("42").get("latitude") + " "
				+ backend.store().users.get("42").get("longitude"));
		core.userIsInServiceArea(host.current());
		assertTrue(host.settle().screenText(), host.screenText().contains("You are outside the service area."));
		host.back().tap("fo_new_button");
		assertTrue(host.screenText(), host.screenText().contains("This report cannot be created here."));
	}

	/** The server's startup answer for that application leaves the setting out. */
	private void unset(String app, String leaf) {
		Element e = Store.child(backend.store().apps.get(app).startup, leaf);
		e.getParentNode().removeChild(e);
	}

	/** The phone's screen goes off and on again: the screen pauses and resumes. */
	private void screenOffAndOn() throws Exception {
		awayAndBack(() -> { }, "screen on");
	}

	/** The screen pauses, what happens while it is away happens, then it resumes. */
	private void awayAndBack(Runnable away, String reason) throws Exception {
		Activity a = host.current();
		// Both methods are looked up by exact parameter types, so a platform with other signatures
		// throws NoSuchMethodException here.
		Method pause = Activity.class.getDeclaredMethod("performPause");
		Method resume = Activity.class.getDeclaredMethod("performResume", boolean.class, String.class);
		pause.setAccessible(true);
		resume.setAccessible(true);
		pause.invoke(a);
		// Whatever runs here happens while the screen is paused, such as a result arriving from
		// another app.
		away.run();
		resume.invoke(a, false, reason);
		// Settling lets the work started on resume finish before the test reads the screen.
		host.settle();
	}

	private String punch(int i) {
		Store.Rec p = backend.store().punches.get(i);
		return p.get("userId") + " " + p.get("statusId") + " " + p.get("jobId") + " " + p.get("taskId");
	}

	/** The scanner app covers the screen, then returns the code (the host does not pause for other apps). */
	private void scanned(String code) throws Exception {
		awayAndBack(() -> host.answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code)), "scanned");
	}

	private void tab(int i) {
		((AppCompatActivity) host.current()).getSupportActionBar().setSelectedNavigationItem(i);
		host.settle();
	}

	/** Picks a spinner choice by its text (Host.tap cannot read the blank "none" choice). */
	private ClockSyncJobsTest pick(String spinner, String text) {
		int i = items(spinner).indexOf(text);
		assertTrue(text, i >= 0);
		spinner(spinner).setSelection(i);
		host.settle();
		return this;
	}

	private List<String> items(String spinner) {
		List<String> list = new ArrayList<>();
		Spinner s = spinner(spinner);
		for (int i = 0; i < s.getCount(); i++)
			list.add(String.valueOf(s.getItemAtPosition(i)));
		// String.valueOf turns a null item into "null". remove(Object) drops only the first such
		// entry, which leaves the blank choice out of the list.
		list.remove("null");
		return list;
	}

	private Spinner spinner(String id) {
		Activity a = host.current();
		// getIdentifier gives 0 for an unknown id name.
		return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}

	/** Fifteen minutes pass: the sleeping loop of this run's DownloadService wakes up and syncs. */
	private void wakeSync() throws Exception {
		DownloadService service = host.service(DownloadService.class);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// A plain Thread has no enclosing class, so only thread classes declared inside
			// DownloadService pass.
			if (t.getClass().getEnclosingClass() != DownloadService.class)
				continue;
			// An inner class keeps its enclosing instance in this field. Comparing it skips
			// threads of services from earlier runs.
			Field outer = t.getClass().getDeclaredField("this$0");
			outer.setAccessible(true);
			if (outer.get(t) == service)
				t.interrupt();
		}
	}
}
