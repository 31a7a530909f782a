/*
 * Reuses the numeric edit row for a phone number. In review it shows a single row with a bold
 * label and a call button. When the detail is required, it treats any value that is not ten digits
 * as missing.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

public class PhoneDetail extends NumberDetail {

	private static final String  TAG = PhoneDetail.class.toString();

	public PhoneDetail(DetailType detailType) {
		super(detailType);

	}

    public List<View> getReview(final AppCompatActivity activity) {
		View row = View.inflate(activity, R.layout.detail_edit_row, null);
		((TextView) row.findViewById(R.id.name)).setText(getDetailType().getName());
        ((TextView) row.findViewById(R.id.name)).setTypeface(Typeface.DEFAULT_BOLD);
        
        if( isRequired()) row.findViewById(R.id.required).setVisibility(View.VISIBLE);
        ((TextView) row.findViewById(R.id.value)).setText(getValueText(activity));

        ImageButton ib =((ImageButton) row.findViewById(R.id.button));
        ib.setImageResource(android.R.drawable.ic_menu_call);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is read again when the button is tapped. The "blockCallerId"
                // constraint set to "On" puts "*67" in front of it. ACTION_DIAL opens the dialer
                // with the number filled in rather than placing the call.
                String callNumber = getValueText(activity);
                String block = detailType.findConstraint("blockCallerId");
                if( block != null && block.equals("On") ) callNumber = "*67" + callNumber;
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+callNumber));
                activity.startActivity(callIntent);
            }
        });

        List<View> ret = new ArrayList<View>();
        ret.add(row);

        return ret;
		
	}


	private boolean isValidPhoneNumber(String s) {

		if( s == null  ){
			return false;
		}else{
			// The length is checked on the trimmed text, but parsing uses the untrimmed string. So
			// "5551234567" passes, while " 5551234567" fails to parse, and "555-123-45" fails too.
			if( s.trim().length() != 10 ){
				return false;
			}else{
				Long l = null;
				try{
					l = Long.parseLong(s);
				}catch (Exception e) {
				}
				if (l == null) return false;
			}
		}

		return true;
	}

	public String required(Activity activity){
		// Optional phone details never produce a message; a required one returns the message for a
		// null or invalid value.
		if( !detailType.getRequired() ) return null;

		String s = null;

		Log.i(TAG, "required:" + value);

		if( !isValidPhoneNumber(value)  ) s = "A valid phone number is required to receive updates or notices";

		return s;

	}

}
