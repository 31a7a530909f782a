/*
 * Loads report type definitions, with their detail types, constraints, defaults, sub-report types,
 * task types, users and status icons, either from the server or from a file saved in the app's
 * files directory. The constructor maps each XML element name to its domain class, and that map
 * must be filled before any parse runs.
 */
package com.selriria.library.xml;

import android.content.Context;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.domain.Constraint;
import com.selriria.library.domain.Default;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.ReportTypes;
import com.selriria.library.domain.StatusIcon;
import com.selriria.library.domain.StatusIcons;
import com.selriria.library.domain.SubReportType;
import com.selriria.library.domain.TaskType;
import com.selriria.library.domain.TaskTypes;
import com.selriria.library.domain.User;
import com.selriria.library.domain.Users;

import java.io.File;

public class ReportTypeParser extends Parser {
    private static final String TAG = ReportTypeParser.class.toString();

    public ReportTypeParser() {
        super(new String[]{"detailTypes",
                "constraints", "defaults"}, new String[][]{{"constraints",
                "constraints_"},});
        elementToClass.put("reportTypes", ReportTypes.class);
        elementToClass.put("reportType", ReportType.class);
        elementToClass.put("detailType", DetailType.class);
        elementToClass.put("constraint", Constraint.class);
        elementToClass.put("default", Default.class);
        elementToClass.put("subReportType", SubReportType.class);
        elementToClass.put("taskTypes", TaskTypes.class);
        elementToClass.put("taskType", TaskType.class);
        elementToClass.put("users", Users.class);
        elementToClass.put("user", User.class);
        elementToClass.put("statusIcons", StatusIcons.class);
        elementToClass.put("statusIcon", StatusIcon.class);
    }

    /**
     * Sends at most one user parameter: user wins over ruser, and when both are null neither
     * appears; the app id resource is always appended, and errors from getObjectFromUrlRaw are not
     * caught here.
     */
    public ReportType getReportTypeFromServer(Context context, String reportTypeId, String user, String ruser) throws Exception {
        String userPart = "";
        if (user != null) {
            userPart = String.format("&user=%s", user);
        } else if (ruser != null) {
            userPart = String.format("&ruser=%s", ruser);
        }

        String url = String.format("%sreportType/xmlShow?id=%s%s&app=%s", context.getString(R.string.app_order_url), reportTypeId, userPart, context.getString(R.string.app_id));
        Log.i(TAG, url);
        return (ReportType) getObjectFromUrlRaw(url);
    }

    // getReportType from disk
    public ReportType getReportTypeFromDisk(Context context, String reportTypeId) {
        ReportType reportType = null;
        File file;
        // Reads the id plus ReportType.FILE_SUFFIX file from the files directory and returns null,
        // without contacting the server, when it does not exist.
        file = new File(context.getFilesDir(), reportTypeId + ReportType.FILE_SUFFIX);
        if (file.exists()) {
            reportType = (ReportType) getObject(file.toURI());
        }
        return reportType;
    }

}
