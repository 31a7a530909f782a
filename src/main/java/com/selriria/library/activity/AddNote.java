/*
 * Edits a photo note passed in the "note" extra and hands the text back to the caller. When a
 * positive "char_limit" extra is given, input is capped with a length filter and a colored
 * remaining-character counter is kept live by a text watcher. Every way out (the save or close
 * menu items, the up arrow, the keyboard's Done action, the system back key) ends in
 * onBackPressed. That method returns the text with RESULT_OK and a "quick" marker telling which
 * ending was chosen, which the menu handler sets just before the call.
 */
package com.selriria.library.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.fragment.dialog.AlertOk;
import com.selriria.library.utility.DialogUtility;

public class AddNote extends AppCompatActivity implements TextView.OnEditorActionListener,
        AlertOk.AlertOkListener {

    /* Globals */

    private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);

    /**
     * Holds -1 when the extra is absent; only a value above zero turns on the length filter and
     * the counter.
     */
    int charLimit;

    /**
     * Only the menu handler changes this, so the keyboard's Done action and the system back key
     * return whatever value is current, "no" by default.
     */
    private String quick = "no";  // close, save or no

    TextView editTextCount;

    /**
     * Ensures the maximum-length dialog appears at most once per activity instance; it is not
     * reset when the text gets shorter again.
     */
    public boolean hasShownAlert = false;

    /* Life Cycle */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppOrderApplication application = (AppOrderApplication) getApplication();
        if (application.wasKilled(this)) return;

        setContentView(R.layout.text_editor);

        editTextCount = (TextView) this.findViewById(R.id.editedTextCount);

        Intent intent = getIntent();
        charLimit = intent.getIntExtra("char_limit", -1);  // -1 no char editing limit
        String note = intent.getStringExtra("note");

        int greenGreen = this.getResources().getColor(R.color.greenGreen);
        int yellowOrange = this.getResources().getColor(R.color.yellowOrange);
        final int redRed = this.getResources().getColor(R.color.redRed);

        Log.i("AddNote", "charLimit:" + charLimit);

        final EditText editText = (EditText) this.findViewById(R.id.editedText);

        if (charLimit > 0) {

            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(charLimit);

            editText.setFilters(FilterArray);
            editText.setHint("Add a photo caption here.  255 characters or less.");
            editText.setText(note); // to display prior note if note has been edited

            editTextCount.setVisibility(View.VISIBLE);
            // Counted after the prior note is set, so an existing note is included: with a limit
            // of 255 and a 40-character note this shows "215 characters remaining".
            editTextCount.setText((charLimit - editText.length()) + " characters remaining");

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    EditText editText = (EditText) AddNote.this.findViewById(R.id.editedText);
                    int length = editText.length();
                    Log.i("AddNote", "after text change length is: " + length);
                    editTextCount.setText((charLimit - length) + " characters remaining");
                    // The color thresholds are fixed rather than based on charLimit. For example,
                    // 250 characters shows red, 230 shows yellow-orange, and 100 shows green.
                    if (length > 245) {
                        editTextCount.setTextColor(redRed);
                    } else if (length > 225) {
                        editTextCount.setTextColor(yellowOrange);
                    } else {
                        editTextCount.setTextColor(greenGreen);
                    }
                    // Fires only at exactly 255 characters, the point where a 255 limit stops
                    // further typing.
                    if(length == 255 && hasShownAlert == false){
                        DialogUtility.showAlertOk(AddNote.this,getResources().getString(R.string.photo_max_text_title),
                                                                getResources().getString(R.string.photo_max_text_body),
                                                                0,
                                                                true);
                        hasShownAlert = true;
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

        } else {
            // With no limit, no filter, counter or watcher is attached.
            editText.setText(note); // no limit: the prior note as it is
        }


        editText.setOnEditorActionListener(this);

        fieldOfficerCore.setColors();

        // the systems's back arrow (left side) signals the user wants to go back to the main view (normal close)

        String title;
        // The title comes from the report type's photo note name, with "Photo Note" used when that
        // name is null.
        if (application.getReportType().getPhotoNoteName() != null) {
            title = application.getReportType().getPhotoNoteName();
        } else {
            title = "Photo Note";
        }
        this.getSupportActionBar().setTitle(title);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);  // shows back arrow
    }

    @Override
    public void onOkAlertOk(int code){
        // Acknowledging the dialog needs no action, so typing simply continues.
        ;
    }

    @Override
    public void onBackPressed() {
        // The result is always RESULT_OK; the caller tells a save, a close and a plain return
        // apart only by the "quick" extra.
        Intent intent = new Intent();

        EditText editText = (EditText) findViewById(R.id.editedText);

        String note = editText.getText().toString();

        intent.putExtra("note", note);
        intent.putExtra("quick", quick);  // signals which ending was intended
        // The result must be set before the superclass call finishes the activity, or the caller
        // would not receive the text.
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /* Menu */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppOrderApplication application = (AppOrderApplication) getApplication();
        MenuInflater menuInflater = getMenuInflater();

        // The save and close options appear only when the report type defines a save-close
        // activity. Both menu resources are inflated into the same menu, and the submit item is
        // then relabelled "Save".
        if (application.getReportType().getSaveCloseActivity() != null) {

            menuInflater.inflate(R.menu.create_report, menu);

            menuInflater.inflate(R.menu.close_report, menu);

            MenuItem saveMenuOption = menu.findItem(R.id.submit);
            if (saveMenuOption != null) {  // menu option is not in all menus
                saveMenuOption.setTitle("  Save  ");
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItem = item.getItemId();

        // Each branch sets quick before calling onBackPressed, because that method reads quick
        // into the result.
        if (menuItem == R.id.submit) {
            quick="save";
            this.onBackPressed();
            return true;
        } else if (menuItem == R.id.close) {
            quick="close";
            this.onBackPressed();
            return true;
        } else if (menuItem == android.R.id.home) {
            quick="no";
            this.onBackPressed();
            return true;
        }

        // handle common menu items

        return fieldOfficerCore.onOptionsItemSelected(item);
    }

    /* Listener(s) */

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean retHandled = false;
        // Only the Done action is consumed; any other action returns false so the default editor
        // handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) v.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // The soft keyboard is hidden before leaving, so it does not stay up over the screen
            // being returned to.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            this.onBackPressed();
            retHandled = true;
        }
        return retHandled;
    }
}
