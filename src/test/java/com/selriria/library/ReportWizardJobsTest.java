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

/** Issue 7: filing a report through the detail screens (C23, C24, C28). */
public class ReportWizardJobsTest extends AppTest {

	/** Signs in as jane and makes that report type current from the home menu's type button. */
	protected void home(String type) {
		signIn("jane", "secret");
		host.tap("recordType").tap(type);
	}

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
		boolean seen = false;
		for (View v : all) {
			if (seen && cls.isInstance(v))
				return cls.cast(v);
			seen |= v instanceof TextView && !(v instanceof EditText) && label.equals(((TextView) v).getText().toString());
		}
		throw new AssertionError("no " + cls.getSimpleName() + " after " + label + " in\n" + host.screenText());
	}

	/** Types into the field that follows the label. */
	protected void fill(String label, String text) {
		after(label, EditText.class).setText(text);
		host.settle();
	}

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
		for (String l : new String[] {"New Inspection", "Site inspection", "Contact email", "Count", "Ratio", "Width", "Cost",
				"Site phone", "Urgent", "Inspected on", "Started", "Arrival", "North wing", "Condition", "Inspector", "Hazards",
				"Notes", "Access code", "Staff", "Zone", "Copy reading", "Related readings", "Add Readings", "Site", "Checklist",
				"Add Rooms", "0 photos", "Video", "Signature", "Location", "Coordinates", "Voice note", "Barcode", "Gauge"})
			assertTrue(l + " in\n" + s, s.contains(l));
		fill("Summary", "Gate hinge broken");
		fill("Access code", "staff1"); // a loginCode is always checked against its codes
		host.menu("Submit");
		assertTrue(host.screenText(), host.screenText().contains("Upload Complete"));
		host.tap("OK");
		assertEquals(MenuButtons.class, host.current().getClass());
		Store.Report r = lastReport("700");
		assertTrue(r.details.stream().anyMatch(d -> "7102".equals(d.detailType) && "Gate hinge broken".equals(d.value)));
	}

	@Test
	public void wizardWalksStepsToReviewAndSubmits() {
		home("Quick Check");
		host.tap("fo_new_button");
		host.menu("Next");
		assertTrue(host.screenText(), host.screenText().contains("Issue is required."));
		host.tap("OK");
		fill("Issue", "Leaking tap");
		host.menu("Next");
		fill("Count", "3");
		host.menu("Done");
		String review = host.screenText();
		assertTrue(review, review.contains("Review") && review.contains("Leaking tap"));
		host.menu("Submit");
		assertTrue(host.screenText(), host.screenText().contains("Upload Complete"));
		host.tap("OK");
		assertEquals(MenuButtons.class, host.current().getClass());
		assertEquals("Leaking tap", lastReport("702").get("counter"));
	}

	@Test
	public void backAsksToDiscard() {
		home("Inspection");
		host.tap("fo_new_button").back();
		assertTrue(host.screenText(), host.screenText().contains("Discard changes?"));
		host.tap("Yes");
		assertEquals(MenuButtons.class, host.current().getClass());
	}

	@Test
	public void placeRestrictedTypeRefusedOutsideItsArea() {
		home("Restricted");
		android.location.Location l = new android.location.Location("gps");
		l.setLatitude(33.45);
		l.setLongitude(-112.07);
		((AppOrderApplication) host.current().getApplication()).setLocation(l);
		host.tap("fo_new_button");
		String s = host.screenText();
		assertTrue(s, s.contains("Out of Service Areas") && s.contains("This report cannot be created here."));
	}

	@Test
	public void cloneLastStartsFromThePreviousValues() {
		home("Quick Check");
		host.tap("fo_new_button");
		fill("Issue", "Broken lamp");
		host.menu("Next");
		host.menu("Done");
		host.menu("Submit");
		host.tap("OK");
		host.tap("fo_clone_button"); // Issue is sticky: the saved last report seeds it
		assertTrue(host.screenText(), host.screenText().contains("Broken lamp"));
	}
	@Test
	public void callMailOrMapFromTheReportsFields() {
		signIn("jane", "secret");
		Store.Report r = new Store.Report();
		r.set("id", "795");
		r.set("reportType", "700");
		r.set("status", "Open");
		String[][] values = {{"7102", "Gate check"}, {"7103", "ann@example.com"}, {"7110", "6025550100"},
				{"7154", "<address><streetNumber>12</streetNumber><streetName>Main St</streetName><city>Phoenix</city>"
						+ "<latitude>33.4484</latitude><longitude>-112.0740</longitude></address>"}};
		for (String[] v : values) {
			Store.Detail d = new Store.Detail();
			d.detailType = v[0];
			d.value = v[1];
			r.details.add(d);
		}
		backend.store().reports.put("795", r);
		host.start(new android.content.Intent(host.current(), com.selriria.library.activity.ViewReport.class)
				.putExtra("reportId", "795").putExtra("reportTypeId", "700"));
		for (String label : new String[] {"Site phone", "Contact email", "Location"})
			after(label, android.widget.ImageButton.class).performClick();
		host.settle();
		java.util.List<android.content.Intent> x = host.external();
		assertEquals("android.intent.action.DIAL tel:6025550100", x.get(0).getAction() + " " + x.get(0).getData());
		android.content.Intent mail = x.get(1).getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		assertEquals("ann@example.com", mail.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL)[0]);
		assertEquals("geo:0,0?q=33.4484,-112.0740", x.get(2).getData().toString());
	}
}
