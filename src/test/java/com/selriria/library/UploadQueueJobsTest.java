/*
 * Checks the upload queue. An upload queued offline is saved as a file, survives its in-memory
 * queue being cleared, and is sent when the app starts again online. On the Uploads screen,
 * entries pause and resume, and are killed singly or all at once. The static helpers after, fill
 * and quickCheck are shared with ReportRulesTest, and savedUploads counts the saved files.
 */
package com.selriria.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selriria.library.activity.Login;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.host.Host;
import stubs.server.Store;

/** The upload queue (restart, UploadList pause/resume/kill). */
public class UploadQueueJobsTest extends AppTest {

	static void flat(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				flat(((ViewGroup) v).getChildAt(i), out);
	}

	/** The first view of that class after the label on the current screen. */
	static <T extends View> T after(Host host, String label, Class<T> cls) {
		List<View> all = new ArrayList<>();
		flat(host.current().getWindow().getDecorView(), all);
		boolean seen = false;
		for (View v : all) {
			if (seen && cls.isInstance(v))
				return cls.cast(v);
			seen |= v instanceof TextView && !(v instanceof EditText) && label.equals(((TextView) v).getText().toString());
		}
		throw new AssertionError("no " + cls.getSimpleName() + " after " + label + " in\n" + host.screenText());
	}

	static void fill(Host host, String label, String text) {
		host.type(label, text);
	}

	/** Files a Quick Check (wizard type 702) from the home screen up to Submit. */
	static void quickCheck(Host host, String issue) {
		host.tap("fo_new_button");
		fill(host, "Issue", issue);
		host.menu("Next");
		host.menu("Done");
		host.menu("Submit");
	}

	AppOrderApplication app() {
		return (AppOrderApplication) host.current().getApplication();
	}

	/**
	 * Counts files ending in .upload.xml in the app's files directory; a null listing counts as 0.
	 */
	int savedUploads() {
		File[] f = app().getFilesDir().listFiles((d, n) -> n.endsWith(".upload.xml"));
		return f == null ? 0 : f.length;
	}

	Store.Report lastReport(String type) {
		Store.Report last = null;
		for (Store.Report r : backend.store().reports.values())
			if (type.equals(r.get("reportType")))
				last = r;
		return last;
	}

	@Test
	public void queuedUploadSurvivesRestart() throws Exception {
		signIn("jane", "secret");
		host.tap("recordType").tap("Quick Check");
		host.offline();
		quickCheck(host, "Leaking tap");
		host.tap("Continue"); // the form waits on the only upload; go on in the background
		assertEquals(1, savedUploads());
		// the process dies: the queue in memory is gone, the saved upload stays
		app().getUploads().getUploads().clear();
		host.elapse();
		host.online();
		host.start(Login.class); // the saved user is signed in again and the queue restored
		assertEquals("Leaking tap", lastReport("702").get("counter"));
		// After delivery, both the in-memory queue and the saved files are empty.
		assertEquals(0, app().getUploads().getUploads().size());
		assertEquals(0, savedUploads());
	}

	@Test
	public void uploadListPausesResumesAndKills() {
		signIn("jane", "secret");
		host.tap("recordType").tap("Quick Check");
		host.offline();
		quickCheck(host, "First");
		host.tap("Continue");
		quickCheck(host, "Second");
		// The second submit goes on in the background, as the toast shows, so no Continue is
		// tapped for it.
		assertTrue(host.toasts().toString(), host.toasts().contains("Uploading in background."));
		host.menu("home");
		host.tap("Tools").tap("Uploads - 2");
		String s = host.screenText();
		// Two entries show: the running one as Uploading and the other as Waiting.
		assertTrue(s, s.contains("Uploading - 2") && s.contains("Uploading") && s.contains("Waiting"));
		// Tapping the running entry pauses it, and tapping it again resumes it.
		host.tap("Uploading");
		assertTrue(host.screenText(), host.screenText().contains("Paused - Tap to retry"));
		host.tap("Paused - Tap to retry");
		assertTrue(host.screenText(), !host.screenText().contains("Paused"));
		// Kill asks for confirmation; elapse wakes the sleeping queue threads so the count drops
		// to 1.
		host.menu("kill").tap("Ok");
		host.elapse();
		assertTrue(host.screenText(), host.screenText().contains("Uploading - 1"));
		host.menu("killAll").tap("Ok");
		host.elapse();
		assertTrue(host.screenText(), host.screenText().contains("Uploading - 0"));
		// Killing every entry also removes their saved files.
		assertEquals(0, savedUploads());
	}
}
