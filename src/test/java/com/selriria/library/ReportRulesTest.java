/*
 * Drives the app through the host as a signed-in user filing reports, then checks the backend
 * store. A required field and a malformed number both block submit, and nothing is stored. A
 * choice fills another field, and each detail reaches the server. An upload made offline counts
 * its failures, pauses after three and goes through once it is resumed online. newInspection and
 * detail are shared setup and lookup, and the static helpers come from UploadQueueJobsTest.
 */
package com.selriria.library;

import static com.selriria.library.UploadQueueJobsTest.after;
import static com.selriria.library.UploadQueueJobsTest.fill;
import static com.selriria.library.UploadQueueJobsTest.quickCheck;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.selriria.library.domain.Upload;

import org.junit.Test;

import stubs.server.Store;

/** The rules filing and uploading rest on (required, constraints, defaults, upload body, retries). */
public class ReportRulesTest extends AppTest {

	/**
	 * Signs in, opens a new Inspection from the type button and fills Access code with staff1,
	 * leaving the form open for the test.
	 */
	void newInspection() {
		signIn("jane", "secret");
		host.tap("recordType").tap("Inspection").tap("fo_new_button");
		fill(host, "Access code", "staff1");
	}

	/**
	 * Scans the stored reports for one whose reportType is "700" and whose id is not "705", and
	 * returns that report's detail of the given type via Store.find. It gives null when no such
	 * report exists; with several matches, the first in the map's iteration order wins.
	 */
	Store.Detail detail(String type) {
		for (Store.Report r : backend.store().reports.values())
			if ("700".equals(r.get("reportType")) && !"705".equals(r.id())) // not the seed's own
				return Store.find(r.details, type);
		return null;
	}

	@Test
	public void requiredFieldAndNumberFormatRefuseSubmit() {
		newInspection();
		host.menu("Submit");
		// The empty Summary is caught first, and its message must be dismissed with OK before the
		// next fill.
		assertTrue(host.screenText(), host.screenText().contains("Summary is required."));
		host.tap("OK");
		fill(host, "Summary", "Loose rail");
		// With Summary filled, "4.2" in Count is still refused, so the number format is checked on
		// submit.
		fill(host, "Count", "4.2");
		host.menu("Submit");
		assertTrue(host.toasts().toString(), host.toasts().contains("Check Input Fields"));
		// Null proves that no report of type 700 other than 705 reached the store, so neither
		// refused submit uploaded anything.
		assertEquals(null, detail("7102"));
	}

	@Test
	public void choiceDefaultIsAppliedAndTheServerStoresTheDetails() {
		newInspection();
		fill(host, "Summary", "Loose rail");
		fill(host, "Contact email", "ann@example.com");
		// Clicking the layout after the Condition label opens its choices; settle lets them appear
		// before Poor is tapped.
		after(host, "Condition", android.widget.LinearLayout.class).performClick(); // the row's value side
		host.settle().tap("Poor");
		// Count is read before submit: choosing Poor has already put "2" into it.
		assertEquals("2", after(host, "Count", EditText.class).getText().toString());
		host.menu("Submit");
		host.tap("OK");
		assertEquals("Loose rail", detail("7102").value);
		assertEquals("ann@example.com", detail("7103").value);
		assertEquals("2", detail("7104").value);
		// The Condition detail is checked by its selection, not its value.
		assertEquals("7122", detail("7120").selection);
	}

	@Test
	public void failingUploadIsRetriedAndPausedAfterThreeFailures() throws Exception {
		signIn("jane", "secret");
		host.tap("recordType").tap("Quick Check");
		host.offline();
		quickCheck(host, "Leaking tap");
		Upload u = ((AppOrderApplication) host.current().getApplication()).getUploads().getUploads().get(0);
		assertEquals(1, (int) u.failCount);
		assertFalse(u.getPause());
		host.elapse();
		host.elapse();
		assertEquals(3, (int) u.failCount);
		assertTrue(u.getPause());
		host.tap("Continue").menu("home");
		host.tap("Tools").tap("Uploads - 1");
		assertTrue(host.screenText(), host.screenText().contains("Paused - Tap to retry"));
		host.online();
		host.tap("Paused - Tap to retry");
		host.elapse();
		assertTrue(host.screenText(), host.screenText().contains("Uploading - 0"));
		assertEquals("Leaking tap", backend.store().reports.values().stream()
				.filter(r -> "702".equals(r.get("reportType"))).reduce((a, b) -> b).get().get("counter"));
	}
}
