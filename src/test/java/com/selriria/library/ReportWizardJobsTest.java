/*
 * Files reports through the detail screens as a user would: a form with every field kind, the step
 * wizard with its review, the discard prompt on back, a type refused outside its area, cloning the
 * last report, and the dial, mail and map intents raised from a stored report. The helpers find
 * views by the label before them on the current screen and read results from the backend store.
 * home must run first, because each test starts from the signed-in home menu.
 */
package com.selriria.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selriria.library.activity.MenuButtons;

import org.junit.Test;

import stubs.server.Store;

/** Filing a report through the detail screens. */
public class ReportWizardJobsTest extends AppTest {

	/** Signs in as jane and makes that report type current from the home menu's type button. */
	protected void home(String type) {
		signIn("jane", "secret");
		host.tap("recordType").tap(type);
	}

	/**
	 * Lists v and then every descendant depth first, parent before children; after() walks this
	 * screen order.
	 */
	private static void flat(View v, java.util.List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				flat(((ViewGroup) v).getChildAt(i), out);
	}

	/** The first view of that class after the label, in screen order, on the current screen. */
	protected <T extends View> T after(String label, Class<T> cls) {
		java.util.List<View> all = new java.util.ArrayList<>();
		flat(host.current().getWindow().getDecorView(), all);
		// seen turns true once a plain TextView shows exactly the label. An EditText never counts,
		// so a typed value equal to the label cannot match. The class test runs before seen is
		// updated, so the label view itself is never returned.
		boolean seen = false;
		for (View v : all) {
			if (seen && cls.isInstance(v))
				return cls.cast(v);
			seen |= v instanceof TextView && !(v instanceof EditText) && label.equals(((TextView) v).getText().toString());
		}
		// The failure lists the screen so the missing label can be seen.
		throw new AssertionError("no " + cls.getSimpleName() + " after " + label + " in\n" + host.screenText());
	}

	/** Types into the field that follows the label. */
	protected void fill(String label, String text) {
		// Host.type finds the field by id, by hint, or as the field following the label.
		host.type(label, text);
	}

	/**
	 * Returns the last report of that reportType in the store's iteration order, or null when none
	 * matches.
	 */
	protected Store.Report lastReport(String type) {
		Store.Report last = null;
		for (Store.Report r : backend.store().reports.values())
			if (type.equals(r.get("reportType")))
				last = r;
		return last;
	}

	@Test
	public void fileReportWithEveryFieldType() {
		home("Inspection");
		host.tap("fo_new_button");
		String s = host.screenText();
		// The label or button of each field kind, including "0 photos", must appear in the new
		// Inspection's screen text.
		for (String l : new String[] {"New Inspection", "Site inspection", "Contact email", "Count", "Ratio", "Width", "Cost",
				"Site phone", "Urgent", "Inspected on", "Started", "Arrival", "North wing", "Condition", "Inspector", "Hazards",
				"Notes", "Access code", "Staff", "Zone", "Copy reading", "Related readings", "Add Readings", "Site", "Checklist",
				"Add Rooms", "0 photos", "Video", "Signature", "Location", "Coordinates", "Voice note", "Barcode", "Gauge"})
			assertTrue(l + " in\n" + s, s.contains(l));
		// Only Summary and Access code are filled, and that is enough for the submit below to
		// succeed.
		fill("Summary", "Gate hinge broken");
		fill("Access code", "staff1"); // a loginCode is always checked against its codes
		host.menu("Submit");
		assertTrue(host.screenText(), host.screenText().contains("Upload Complete"));
		host.tap("OK");
		assertEquals(MenuButtons.class, host.current().getClass());
		// The text typed into Summary must arrive as the 7102 detail of the newest report of type
		// 700.
		Store.Report r = lastReport("700");
		assertTrue(r.details.stream().anyMatch(d -> "7102".equals(d.detailType) && "Gate hinge broken".equals(d.value)));
	}

	@Test
	public void wizardWalksStepsToReviewAndSubmits() {
		home("Quick Check");
		host.tap("fo_new_button");
		// Next on an empty Issue is refused with a message, and the first step stays.
		host.menu("Next");
		assertTrue(host.screenText(), host.screenText().contains("Issue is required."));
		host.tap("OK");
		fill("Issue", "Leaking tap");
		host.menu("Next");
		fill("Count", "3");
		// Done on the last step leads to the review screen, which lists the values entered.
		host.menu("Done");
		String review = host.screenText();
		assertTrue(review, review.contains("Review") && review.contains("Leaking tap"));
		host.menu("Submit");
		assertTrue(host.screenText(), host.screenText().contains("Upload Complete"));
		host.tap("OK");
		assertEquals(MenuButtons.class, host.current().getClass());
		// The Issue reaches the server as the report's "counter" field.
		assertEquals("Leaking tap", lastReport("702").get("counter"));
	}

	@Test
	public void backAsksToDiscard() {
		home("Inspection");
		// Back on a new form prompts even though nothing was typed.
		host.tap("fo_new_button").back();
		assertTrue(host.screenText(), host.screenText().contains("Discard changes?"));
		host.tap("Yes");
		assertEquals(MenuButtons.class, host.current().getClass());
	}

	@Test
	public void placeRestrictedTypeRefusedOutsideItsArea() {
		home("Restricted");
		// The position is set before the tap, so the area check sees 33.45,-112.07 and refuses the
		// type.
		host.location(33.45, -112.07).tap("fo_new_button");
		String s = host.screenText();
		assertTrue(s, s.contains("Out of Service Areas") && s.contains("This report cannot be created here."));
		host.tap("try later").tap("fo_new_button"); // asked again, not left without details
		assertTrue(host.screenText(), host.screenText().contains("This report cannot be created here."));
		// At 40.7101,-74.0002, try again rereads the position and the form opens.
		host.location(40.7101, -74.0002).tap("try again");
		assertTrue(host.screenText(), host.screenText().startsWith("New Restricted Report"));
	}

	@Test
	public void cloneLastStartsFromThePreviousValues() {
		home("Quick Check");
		host.tap("fo_new_button");
		fill("Issue", "Broken lamp");
		host.menu("Next");
		fill("Count", "3");
		host.menu("Done");
		host.menu("Submit");
		host.tap("OK");
		host.tap("fo_clone_button"); // every value of the last report, not only the sticky Issue
		assertTrue(host.screenText(), host.screenText().contains("Broken lamp"));
		host.menu("Next");
		// The clone also carries Count 3 into the second step.
		assertTrue(host.screenText(), host.screenText().contains("3"));
	}
	@Test
	public void callMailOrMapFromTheReportsFields() {
		home("Inspection");
		// Opens a report already in the backend store, chosen by its title in the list.
		host.tap("fo_open_button").tap("Rail at the east gate");
		// Tapping a row's label taps its active part, which raises a dial intent and then a mail
		// chooser.
		host.tap("Site phone").tap("Contact email");
		after("Location", android.widget.ImageButton.class).performClick(); // its map button
		host.settle();
		// external() keeps intents in the order they were raised: dial, chooser, map.
		java.util.List<android.content.Intent> x = host.external();
		assertEquals("android.intent.action.DIAL tel:555-0177", x.get(0).getAction() + " " + x.get(0).getData());
		// The mail intent is wrapped inside the chooser's EXTRA_INTENT.
		android.content.Intent mail = x.get(1).getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		assertEquals("ann@example.com", mail.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL)[0]);
		// A geo:0,0?q= URI asks a map app to search for the point rather than centre on 0,0.
		assertEquals("geo:0,0?q=33.4490,-112.0738", x.get(2).getData().toString());
	}
}
