/*
 * Displays a block of text passed in the intent under a title the caller supplies, optionally
 * rendering it as HTML. Callers set the TEXT, TITLE and HTML extras. The HTML flag defaults to
 * false, so plain text is shown unless it is set to true.
 */
package com.selriria.library.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;

public class TextViewer extends AppCompatActivity {
    /**
     * Extra keys that callers use to build the launching intent.
     */
    public static final String HTML = "HTML";
    public static final String TITLE = "TITLE";
    public static final String TEXT = "TEXT";

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppOrderApplication application = (AppOrderApplication) this.getApplication();
        if (application.wasKilled(this))
        {
            return;
        }

        this.setContentView(R.layout.text_viewer);

        String text = this.getIntent().getStringExtra(TEXT);
        // With HTML true, Html.fromHtml turns the markup into styled text; otherwise the string is
        // shown unchanged.
        if (this.getIntent().getBooleanExtra(HTML, false))
        {
            ((TextView) this.findViewById(R.id.text)).setText(Html.fromHtml(text));
        } else
        {
            ((TextView) this.findViewById(R.id.text)).setText(text);
        }
        // The title comes straight from the TITLE extra, and enabling the up arrow is what
        // delivers android.R.id.home to the handler below.
        this.getSupportActionBar().setTitle(this.getIntent().getStringExtra(TITLE));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Returns true for every item, but only home finishes the activity.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                this.finish();
        }
        return true;
    }

}
