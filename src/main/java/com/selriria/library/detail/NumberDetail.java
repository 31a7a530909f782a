/*
 * Extends the text detail's edit row so it takes numeric input and checks every text change. When
 * the detail's type is "number", anything other than an optional leading minus followed by digits
 * flags the field and pushes warnings up to the parent and root wrappers.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;
import com.selriria.library.utility.InputValidator;

public class NumberDetail extends StringDetail {

    public NumberDetail(DetailType detailType) {
        super(detailType);

    }

    public ViewGroup getRowWithName(final Activity context){
        ViewGroup row = super.getRowWithName(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        editText.addTextChangedListener(new InputValidator(editText) {
            @Override
            public void validate(TextView textView, String text) {
                DetailTypeWrapper root = getRoot();

                // Empty text, or a detail whose type is not "number" (subclasses reuse this row),
                // clears the root warning. For example, "-42" passes, while "4.2" or "12a" fails
                // the pattern.
                if( text != null && text.length() > 0 && detailType.getType().equalsIgnoreCase("number") ){
                    if( ! text.matches("^-?\\d+$") ){
                        editText.setError("This field may contain numbers only");
                        getParent().setInputFormatWarning("Input format error.  Check Fields.");
                        root.setInputFormatWarning("ERROR");
                    }else{
                        root.setInputFormatWarning(null);
                    }
                }
                else{
                    root.setInputFormatWarning(null);
                }

            }
        });

        return row;
    }

}
