/*
 * Shows a bottom sheet whose title, description and buttons are chosen by the mode string held in
 * MainActivity. onCreate keeps the host activity cast to MainActivity, and onCreateView inflates
 * the layout, finds the two buttons and two text views, then branches on the mode: info, pass or
 * notpass. The host must be a MainActivity, or the cast in onCreate throws.
 */
package com.norlefen.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.norlefen.OprekCek.R;
import com.norlefen.main.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class MockDialog extends BottomSheetDialogFragment {
    private static final int DRAW_OTHER_SCREEN = 2084;
    private ViewGroup root;

    /**
     * Copied from the static field when the fragment object is constructed, so later changes to
     * MainActivity.mode do not reach an existing dialog; a null value makes the equals calls in
     * onCreateView throw NullPointerException.
     */
    private String mode = MainActivity.mode;
    private Button confirmbutton, virtualbutton;

    TextView title, desc;

    MainActivity mainActivity;
    private Activity activity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // The notpass listeners call back through this reference, so it must be set before
        // onCreateView runs, which the fragment lifecycle ensures.
        mainActivity = (MainActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        root = (ViewGroup) inflater.inflate(
                R.layout.mock_bottom_dialog, container, false);

        confirmbutton = root.findViewById(R.id.confirmbutton);
        virtualbutton = root.findViewById(R.id.virtualbutton);

        title = root.findViewById(R.id.title);
        desc = root.findViewById(R.id.desc);

        // If the mode matches none of the three constants, no texts are changed and no click
        // listeners are attached here.
        if (mode.equals(MainActivity.info)) {
            title.setText(getString(R.string.app_name));
            desc.setText(getString(R.string.info_details));

            virtualbutton.setText("OK");
            confirmbutton.setText("MORE INFO");

            virtualbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            confirmbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent viewintent = new Intent(Intent.ACTION_VIEW);
                    viewintent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.norlefen.OprekCek"));
                    // startActivity throws ActivityNotFoundException when no installed app handles
                    // ACTION_VIEW for this URI, and dismiss is then never reached.
                    startActivity(viewintent);

                    dismiss();
                }
            });
        } else if (mode.equals(MainActivity.pass)) {
            title.setText(MainActivity.results);
            desc.setText(getString(R.string.details));

            virtualbutton.setText("OK");
            // Hiding the confirm button leaves OK as the only choice, so the listener below cannot
            // fire while the button stays gone.
            confirmbutton.setVisibility(View.GONE);

            virtualbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            confirmbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else if (mode.equals(MainActivity.notpass)) {
            title.setText(MainActivity.results);
            desc.setText(getString(R.string.action_yes));

            // The confirm button keeps its layout text and stays visible, and both buttons do the
            // same thing.
            virtualbutton.setText("OK");

            virtualbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // showMe runs before dismiss, while this fragment is still attached to the
                    // activity.
                    mainActivity.showMe();
                    dismiss();
                }
            });

            confirmbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.showMe();
                    dismiss();
                }
            });
        }

        return root;
    }
}
