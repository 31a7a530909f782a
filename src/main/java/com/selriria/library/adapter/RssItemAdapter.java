/*
 * Shows RSS feed items in rows of the rss_list_item layout. In getView a recycled row is reused,
 * or a new one inflated, and the title is recolored. The title, content, description and
 * publication date are then filled in, and any field whose source value is null is hidden. All
 * text passes through fixString, which turns null into an empty string and decodes two HTML
 * entities.
 */
package com.selriria.library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selriria.AppOrder.R;

import java.text.SimpleDateFormat;
import java.util.List;

import org.mcsoxford.rss.RSSItem;

public class RssItemAdapter extends ArrayAdapter<RSSItem> {

	/**
	 * Both constructors pass straight to ArrayAdapter; this one starts with no items.
	 */
	public RssItemAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	
	public RssItemAdapter(Context context, int resource, List<RSSItem> items) {
    super(context, resource, items);
}

	 @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Recycled rows are reused, so each field's visibility is set again for this item.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.rss_list_item, null);
        }

        RSSItem item = getItem(position);

        if (item != null) {
            
        	TextView feedTitle = (TextView) v.findViewById(R.id.feed_item_title);
            // Colors are reapplied on every bind, so a recycled row always gets the feed theme.
            feedTitle.setBackgroundColor(getContext().getResources().getColor(R.color.feed_divider_color));
            feedTitle.setTextColor(getContext().getResources().getColor(R.color.feed_title_text_color));
            
            TextView feedContent = (TextView) v.findViewById(R.id.feed_item_content);
            TextView feedDesc = (TextView) v.findViewById(R.id.feed_item_description);
            TextView feedPubDate = (TextView) v.findViewById(R.id.feed_item_pub_date);

            if (feedTitle != null) {
                feedTitle.setText(fixString(item.getTitle()));
                // Visibility follows the raw value, so an empty but non-null title stays visible
                // though blank.
                feedTitle.setVisibility(item.getTitle() == null ? View.GONE : View.VISIBLE);
            }

            // Each of these views is optional; a layout without one simply skips that field.
            if (feedContent != null) {
            	feedContent.setText(fixString(item.getContent()));
                feedContent.setVisibility(item.getContent() == null ? View.GONE : View.VISIBLE);
            }

            if (feedDesc != null) {
            	feedDesc.setText(fixString(item.getDescription()));
                feedDesc.setVisibility(item.getDescription() == null ? View.GONE : View.VISIBLE);
            }

            if (feedPubDate != null) {
                // Formats like "Mon Jan 05, 2015" in the default locale; an item with no
                // publication date has its date hidden.
                SimpleDateFormat sdfSource = new SimpleDateFormat("EEE MMM dd',' yyyy");
                String dateString = item.getPubDate() == null ? null : sdfSource.format(item.getPubDate());
                feedPubDate.setText(fixString(dateString));
                feedPubDate.setVisibility(item.getPubDate() == null ? View.GONE : View.VISIBLE);
            }

        }

        return v;
    }
	 
	 /**
	  * Returns "" for null and decodes only &nbsp; and &amp;; "&amp;nbsp;" becomes "&nbsp;" since
	  * &nbsp; is replaced first.
	  */
	 public String fixString(String input) {
		 if (input == null) {
			 return "";
		 }
		 // replaceAll takes a regular expression, but these patterns have no special characters,
		 // so they match literally.
		 input = input.replaceAll("&nbsp;", " ");
		 return input.replaceAll("&amp;", "&");
	 }
}
