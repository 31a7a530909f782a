/*
 * Shows a photo loaded from its URL and lets the user share that URL as text. The URL and subject
 * go into the saved state and are read back in onCreateDialog, so a recreated dialog loads the
 * same photo. The image comes from the application's DrawableManager, whose memory cache sets an
 * already loaded photo at once.
 */
package com.selriria.library.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.selriria.library.AppOrderApplication;

/**
 * Shows one photo with a "Share" button that sends the photo link, using the report counter as the
 * subject when there is one.
 */
public class PhotoDialog extends DialogFragment {

    private String url;
    /**
     * When null, no subject is put on the share intent.
     */
    @Nullable private String subject;

    public PhotoDialog() { }
    public PhotoDialog(String url, @Nullable String subject) {
        this.url = url;
        this.subject = subject;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", url);
        // putString accepts null, so a missing subject is saved as null and comes back as null.
        outState.putString("subject", subject);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Rebuilt through the empty constructor after a recreation, it reads its fields back here.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("url");
            subject = savedInstanceState.getString("subject");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // DrawableManager tags the view with url, loads the photo on a background thread and sets
        // it on the main thread only if the tag still matches; clear is false because a new view
        // has nothing to empty.
        ImageView image = new ImageView(getActivity());
        // Makes the view's bounds follow the photo's aspect ratio.
        image.setAdjustViewBounds(true);
        ((AppOrderApplication) getActivity().getApplication()).getDrawableManager().fetchDrawableOnThread(url, image, false);

        builder.setTitle(subject)
                .setView(image)
                .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        if (subject != null) {
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        }
                        // The URL is the shared text; createChooser lets the user pick the
                        // receiving app.
                        intent.putExtra(Intent.EXTRA_TEXT, url);
                        startActivity(Intent.createChooser(intent, "Share photo"));
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

}
