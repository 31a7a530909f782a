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

/**
 * Shows RSS items with title, content, description and publication date; fields that are null are
 * hidden.
 */
public class RssItemAdapter extends ArrayAdapter<RSSItem> {

	public RssItemAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	
	public RssItemAdapter(Context context, int resource, List<RSSItem> items) {
    super(context, resource, items);
}

	 @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Recycled rows are reused, so visibility set GONE earlier stays GONE for later items.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.rss_list_item, null);
        }

        RSSItem item = getItem(position);

        if (item != null) {
            
        	TextView feedTitle = (TextView) v.findViewById(R.id.feed_item_title);
            feedTitle.setBackgroundColor(getContext().getResources().getColor(R.color.feed_divider_color));
            feedTitle.setTextColor(getContext().getResources().getColor(R.color.feed_title_text_color));
            
            TextView feedContent = (TextView) v.findViewById(R.id.feed_item_content);
            TextView feedDesc = (TextView) v.findViewById(R.id.feed_item_description);
            TextView feedPubDate = (TextView) v.findViewById(R.id.feed_item_pub_date);

            if (feedTitle != null) {
                feedTitle.setText(fixString(item.getTitle()));
                if (item.getTitle() == null) {
                    feedTitle.setVisibility(View.GONE);
                }
            }

            if (feedContent != null) {
            	feedContent.setText(fixString(item.getContent()));
                if (item.getContent() == null) {
                	feedContent.setVisibility(View.GONE);
                }
            }

            if (feedDesc != null) {
            	feedDesc.setText(fixString(item.getDescription()));
                if (item.getDescription() == null) {
                	feedDesc.setVisibility(View.GONE);
                }
            }

            if (feedPubDate != null) {
                // Formats like "Mon Jan 05, 2015" in the default locale; a null publication date
                // makes format throw.
                SimpleDateFormat sdfSource = new SimpleDateFormat("EEE MMM dd',' yyyy");
                String dateString = sdfSource.format(item.getPubDate());
                feedPubDate.setText(fixString(dateString));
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
		 input = input.replaceAll("&nbsp;", " ");
		 return input.replaceAll("&amp;", "&");
	 }
}
