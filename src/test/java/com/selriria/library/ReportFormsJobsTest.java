package com.selriria.library;

import static com.selriria.library.UploadQueueJobsTest.after;
import static com.selriria.library.UploadQueueJobsTest.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Test;

import stubs.server.Store;

/** The screens of the form types reached from a new Inspection (type 700). */
public class ReportFormsJobsTest extends AppTest {

	/**
	 * Fills the two fields submit refuses without: the required Summary and the checked Access
	 * code.
	 */
	void newInspection() {
		signIn("jane", "secret");
		host.tap("recordType").tap("Inspection").tap("fo_new_button");
		fill(host, "Access code", "staff1");
		fill(host, "Summary", "Loose rail");
	}

	/** Opens the screen behind the row of that label. */
	void open(String label) {
		host.tap(label);
	}

	void submit() {
		host.menu("Submit");
		host.tap("OK");
	}

	/** The stored detail of the Inspection at that path of detail type ids (an instance repeats its id). */
	Store.Detail stored(String... path) {
		// Walks the first new Inspection; each id in path picks a child of the detail before it,
		// and null comes back when no such report was stored.
		for (Store.Report r : backend.store().reports.values())
			if ("700".equals(r.get("reportType")) && !"705".equals(r.id())) { // not the seed's own
				java.util.List<Store.Detail> ds = r.details;
				Store.Detail d = null;
				for (String id : path) {
					d = Store.find(ds, id);
					ds = d.details;
				}
				return d;
			}
		return null;
	}

	@Test
	public void outlineAndTextScreensKeepWhatIsTyped() {
		newInspection();
		open("Site");
		fill(host, "Building", "East block");
		host.back();
		open("Notes");
		((EditText) host.current().findViewById(com.selriria.AppOrder.R.id.editedText)).setText("Rust on the gate");
		host.back();
		String s = host.screenText();
		assertTrue(s, s.contains("Site\nEast block") && s.contains("Notes\nRust on the gate"));
		assertFalse(s, s.contains("Reporter")); // the userOutline is skipped for a registered user
		submit();
		// The outline's detail, then its field inside it.
		assertEquals("East block", stored("7141", "7142").value);
		assertEquals("Rust on the gate", stored("7130").value);
	}

	@Test
	public void selectScreensSetTheChoice() {
		newInspection();
		open("Inspector");
		host.tap("Bob Smith");
		open("Zone");
		host.tap("North");
		open("Copy reading"); // lists the Readings records to copy from
		assertTrue(host.screenText(), host.screenText().contains("Copy reading\nMeter 7"));
		host.tap("Meter 7");
		host.tap("South wing"); // a menu's items are rows on the screen itself
		String s = host.screenText();
		assertTrue(s, s.contains("Inspector\nBob Smith") && s.contains("Zone\nNorth"));
		submit();
		assertEquals("43", stored("7123").value); // Bob Smith's user id
		assertEquals("North", stored("7136").value);
		assertEquals("true", stored("7115", "7117").value);
		assertEquals("Staff", stored("7131", "7132").value); // the loginCode keeps the code's value
		assertEquals("Meter 7", stored("7137", "7161").value); // copied from the chosen record
	}

	@Test
	public void selectManyChecksItsItems() {
		newInspection();
		open("Hazards");
		host.tap("Fire"); // its check box
		assertTrue(host.screenText(), host.screenText().contains("[x] \nFire\n[ ] \nWater"));
		host.back();
		submit();
		assertEquals("YES", stored("7124", "7125").value);
	}

	@Test
	public void dateAndTimePickersSetTheirFieldsAndDateTimeStartsAtNow() {
		newInspection();
		after(host, "Inspected on", ImageButton.class).performClick();
		android.app.DatePickerDialog d = (android.app.DatePickerDialog) host.dialog();
		// Months count from 0 here, so 4 is May, shown as 5/3/24.
		d.updateDate(2024, 4, 3);
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// A dialog button click does not settle the screen on its own.
		host.settle();
		after(host, "Arrival", ImageButton.class).performClick();
		android.app.TimePickerDialog t = (android.app.TimePickerDialog) host.dialog();
		t.updateTime(9, 5);
		t.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		String s = host.screenText();
		assertTrue(s, s.contains("Inspected on\n5/3/24") && s.contains("Arrival\n9:05"));
		submit();
		assertEquals("5/3/24", stored("7112").value);
		assertEquals("9:05", stored("7114").value);
		// Only the shape is checked, since now changes from run to run.
		assertTrue(stored("7113").value.matches("\\d+/\\d+/\\d+ \\d+:\\d\\d")); // a dateTime starts at now
	}

	/** An email template fills in values as typed, each marker by its whole id; a new report has none of its own yet. */
	@Test
	public void emailTemplateFillsInTheValues() throws Exception {
		// Turns the Contact email type into a display-only field with a fixed address and a Cost
		// note template under it.
		org.w3c.dom.Element email = backend.store().reportTypes.get("700").detailTypes.get("7103");
		for (String e : new String[] {"<displayOnly>true</displayOnly>", "<value>ops@example.com</value>", "<detailTypes><detailType id=\"7159\"><name>Cost note</name>"
				+ "<type>template</type><description>Cost #mvalue#7109 for #value#7102 (#value#71020)</description></detailType></detailTypes>"})
			email.appendChild(email.getOwnerDocument().importNode(Store.parse(e), true));
		// A cost on the seed report 705, so only the opened report has a #mvalue# to fill.
		Store.Detail cost = new Store.Detail();
		cost.detailType = "7109";
		cost.value = "12.50";
		backend.store().reports.get("705").details.add(cost);
		newInspection();
		host.tap("Contact email").tap("Cost note");
		// Back on the new report asks to discard; Yes leads home, where the seed report is opened.
		host.back().tap("Yes").tap("fo_open_button").tap("Rail at the east gate");
		host.tap("Contact email").tap("Cost note");
		// The new report's mail is second to last, the opened report's the last.
		java.util.List<android.content.Intent> x = host.external();
		// The new report gives an empty #mvalue#7109 (hence two spaces), and #value#71020 is NOT
		// FOUND rather than 7102's value followed by "0".
		assertEquals("Cost  for NOT FOUND (NOT FOUND)", mailText(x.get(x.size() - 2)));
		assertEquals("Cost $12.50 for Rail at the east gate (NOT FOUND)", mailText(x.get(x.size() - 1)));
	}

	private static String mailText(android.content.Intent chooser) {
		return chooser.<android.content.Intent>getParcelableExtra(android.content.Intent.EXTRA_INTENT).getStringExtra(android.content.Intent.EXTRA_TEXT);
	}

	@Test
	public void addMakesANewInstanceOfAMultiple() {
		newInspection();
		after(host, "Rooms", ImageButton.class).performClick();
		host.settle();
		assertTrue(host.screenText(), host.screenText().startsWith("Rooms\nRoom"));
		fill(host, "Room", "Lobby");
		host.back();
		submit();
		// The multiple's id twice: the multiple, then its one instance, then the Room field.
		assertEquals("Lobby", stored("7145", "7145", "7146").value);
	}

	@Test
	public void addMakesAnEntryOfAnOwnedRecordType() {
		newInspection();
		after(host, "Readings", ImageButton.class).performClick();
		host.settle();
		fill(host, "Meter", "Meter 9"); // a field of the owned type, Readings (701)
		host.back();
		submit();
		// The owned type's entry nests like a multiple: 7140 twice, then the Meter field.
		assertEquals("Meter 9", stored("7140", "7140", "7161").value);
	}
}
