/*
 * Turns an email-address detail into a review row with a send button that opens the device's mail
 * chooser, addressed to this detail's value. If the detail has child template wrappers, the button
 * first shows a picker with "Blank" followed by each template's name. A chosen template supplies
 * the subject from its name and the body from its description, after fillInTemplate.
 * fillInTemplate replaces markers in a fixed order: #mvalue# ids resolved through the parent
 * wrapper, then #description# and #value# ids resolved in the working report, then the user's real
 * name, then each date detail's name marker.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;

public class EmailDetail extends StringDetail {
    private static final String TAG = EmailDetail.class.toString();

    public EmailDetail(DetailType detailType) {
        super(detailType);
    }

    @Override
    public List<View> getReview(final AppCompatActivity activity) {
        ViewGroup rowWithName = (ViewGroup)View.inflate(activity, R.layout.detail_edit_row, null);

        ((TextView)rowWithName.findViewById(R.id.name)).setText(detailType.getName());
        ((TextView)rowWithName.findViewById(R.id.name)).setTypeface(Typeface.DEFAULT_BOLD);

        if(isRequired()) {
            rowWithName.findViewById(R.id.required).setVisibility(View.VISIBLE);
        }

        ((TextView) rowWithName.findViewById(R.id.value)).setText(getValueText(activity));

        ImageButton ib = ((ImageButton)rowWithName.findViewById(R.id.button));
        ib.setImageResource(android.R.drawable.ic_menu_send);

        ib.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // With no child templates the picker is skipped, and an email with only the
                // recipient goes straight to the chooser.
                if(details.size() > 0) {
                    List<CharSequence> names = new ArrayList<CharSequence>();
                    // "Blank" takes dialog index 0, so the template at details index k shows at
                    // dialog index k + 1; the item - 1 below undoes this, e.g. tapping item 2
                    // picks details.get(1).
                    names.add("Blank");
                    for (DetailTypeWrapper wrapper : details) {
                        names.add(wrapper.getDetailType().getName());
                    }
                    CharSequence[] items = names.toArray(new CharSequence[names.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Template");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            if(item == 0) {
                                // Blank passes a null subject and body, so createEmail leaves both
                                // extras out.
                                createEmail(activity, null, null);
                            } else {
                                DetailType choice = details.get(item - 1).getDetailType();
                                Log.d(TAG, choice.getName() + " "+ choice.getDescription());

                                createEmail(activity, choice.getName(), fillInTemplate(choice.getDescription(), activity));
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    createEmail(activity, null, null);
                }
            }
        });

        List<View> list = new ArrayList<View>();
        list.add(rowWithName);
        return list;
    }

    /**
     * Each marker loop finds the first marker still present and reads the first run of digits
     * after it as the id. It then replaces every copy of that marker carrying that id, so when the
     * id follows the marker directly each pass removes what it found, and the loop ends when none
     * remain. If no digits follow anywhere, nextLong throws. For example "Hi #value#12 and
     * #value#12" looks up id 12 once and fills both places.
     */
    private String fillInTemplate(String template, Activity activity) {
        AppOrderApplication app = (AppOrderApplication) activity.getApplication();
        
        int i = 0;
        while((i = template.indexOf("#mvalue#")) >= 0) {
            String s = template.substring(i + "#mvalue#".length());
            Scanner scanner = new Scanner(s);
            // Non-digits act as delimiters, so scanning "42 street" yields 42 and stops before the
            // rest.
            scanner.useDelimiter("\\D+");
            Long id_mv = scanner.nextLong();
            Log.i(TAG, "id_s:" + id_mv);

            // Unlike the two passes below, #mvalue# ids are looked up through the parent wrapper
            // rather than the working report; an unknown id is written as NOT FOUND.
            DetailTypeWrapper dtw = parent.findDetailTypeById(id_mv);
            String s_mv = "NOT FOUND";
            if(dtw != null) {
                s_mv = dtw.getValueText(activity);
            }
            // The marker matches with any leading zeros and no further digits, so "#mvalue#007" is
            // removed and "#mvalue#12" is left for its own pass; the value is put in as plain text.
            template = template.replaceAll("#mvalue#0*" + id_mv + "(?!\\d)", Matcher.quoteReplacement(s_mv));
        } 

        // #description# ids come from the working report's detail wrappers and are filled with
        // value text plus description; with no working report every id becomes NOT FOUND.
        while((i = template.indexOf("#description#")) >= 0) {
            String s = template.substring(i + "#description#".length());
            Scanner scanner = new Scanner(s);
            scanner.useDelimiter("\\D+");
            Long id_desc = scanner.nextLong();
            Log.i(TAG, "id_s:" + id_desc);

            String s_desc = "NOT FOUND";
            DetailTypeWrapper dtw = null;
            if(app.getWorkingReportType().getReport() != null) {
                if((dtw = app.getWorkingReportType().getReport().getDetailWrappers().findDetailTypeById(id_desc)) != null) {
                    s_desc = dtw.getValueTextPlusDescription(activity);
                } 
            }
            template = template.replaceAll("#description#0*" + id_desc + "(?!\\d)", Matcher.quoteReplacement(s_desc));
        }

        // Like #description#, this pass resolves ids in the working report, but it inserts only
        // the value text.
        while((i = template.indexOf("#value#")) >= 0) {
            String s = template.substring(i + "#value#".length());
            Scanner scanner = new Scanner(s);
            scanner.useDelimiter("\\D+");
            Long id_v = scanner.nextLong();
            Log.i(TAG, "id_s:" + id_v);

            String s_v = "NOT FOUND";
            if(app.getWorkingReportType().getReport() != null) {
                DetailTypeWrapper dtw = app.getWorkingReportType().getReport().getDetailWrappers().findDetailTypeById(id_v);
                if(dtw != null) {
                    s_v = dtw.getValueText(activity);
                } 
                Log.i(TAG, "s:" + s_v);
            }

            template = template.replaceAll("#value#0*" + id_v + "(?!\\d)", Matcher.quoteReplacement(s_v));
        }

        // With no real name on record, the #userRealName# marker stays in the text as written.
        if(app.getStartupData().getUserRealName() != null) {
            template = template.replace("#userRealName#", app.getStartupData().getUserRealName());
        }

        // Like the id lookups above, dates come only from a working report. Each date detail
        // "due" replaces "#due#" with its date.
        if(app.getWorkingReportType().getReport() != null) {
            for(DateDetail dd : app.getWorkingReportType().getReport().getDateDetails()) {
                String search = String.format("#%s#", dd.getName());
                template = template.replace(search, dd.getDate());
            }
        }

        return template;
    }
    
    /**
     * Follows parent links upward and returns the first wrapper with no parent; this is the
     * argument itself when it has none. The argument must not be null.
     */
    DetailTypeWrapper findRoot(DetailTypeWrapper detailType) {
        DetailTypeWrapper current = detailType;
        while(current.getParent() != null) {
            current = current.getParent();
        }
        return current;
    }

    /**
     * The only recipient is this detail's own value text. A null subject or body leaves that extra
     * unset, and the chooser lets the person pick a mail app.
     */
    private void createEmail(Activity activity, String subject, String body) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getValueText(activity)});
        if (subject != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        }

        activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    @Override
    public ViewGroup getRowWithName(Activity activity) {
        ViewGroup vg = super.getRowWithName(activity);
        // Runs after the superclass builds the row and switches editText to the email-address
        // input type, so the keyboard suits addresses.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        return vg;
    }
}
