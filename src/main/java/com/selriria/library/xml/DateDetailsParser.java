/*
 * Loads a user's report activities from the order server and builds a DateDetails tree from them.
 * Both getActivitiesFromServer and getActivitiesForDate only build a URL and pass it to
 * getObjectFromUrl.
 */
package com.selriria.library.xml;

import android.content.Context;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.DateDetails;
import com.selriria.library.domain.Report;

public class DateDetailsParser extends Parser {
    final static private String TAG = TaskTypesParser.class.toString();

    public DateDetailsParser() {
        super(null, null);
        elementToClass.put("dateDetails", DateDetails.class);
        // A document rooted at either dateDetails or tasks produces a DateDetails.
        elementToClass.put("tasks", DateDetails.class);
        elementToClass.put("dateDetail", DateDetail.class);
        elementToClass.put("report", Report.class);
    }

    public DateDetails getActivitiesFromServer(Context context, String userid) {
        String url = String.format("%sreport/getXmlAllActivities?id=%s",
                context.getString(R.string.app_order_url),
                userid);
        Log.d(TAG,url);
        // Returns null if the URI is invalid, the download fails or is blank, or no mapped element
        // appears in the reply.
        return (DateDetails)getObjectFromUrl(url);
    }

    public DateDetails getActivitiesForDate(Context context, String userid, String reportId, String date) {
        String url = String.format("%sreport/getXmlListByDate?userid=%s&reportTypeId=%s&date=%s",
                context.getString(R.string.app_order_url),
                userid, reportId, date);
        Log.d(TAG,url);
        return (DateDetails)getObjectFromUrl(url);
    }
    
}
