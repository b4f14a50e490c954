/*
 * Shows the about-us screen and lets the user email the company from it. After the view is
 * created, the screen title is set and the contact button gets a listener. Tapping it builds a
 * send intent addressed to Config.ABOUT_US_EMAIL, with subject and body from string resources, and
 * opens a chooser so the user picks the email client.
 */
package com.projects.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.config.Config;
import com.tallevik.mobile.R;
import com.tallevik.util.ConfigUtil;

public class AboutUsFragment extends Fragment implements View.OnClickListener {
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the container's layout params are not applied to the
        // layout's root; the view is kept in rootView so onViewCreated can look up the button.
        rootView = inflater.inflate(R.layout.fragment_about_us, null);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("About Us");

        // rootView is the same view onCreateView returned, so the button lookup works here.
        Button btnContactUs = (Button) rootView.findViewById(R.id.btnContactUs);
        btnContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendContactEmail();
            }
        });
    }

    /**
     * The button uses its own anonymous listener set above, so this interface callback does not
     * handle the contact button.
     */
    @Override
    public void onClick(View v) {
    }

    private void sendContactEmail() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(
                Intent.EXTRA_EMAIL,
                new String[]{Config.ABOUT_US_EMAIL});
        i.putExtra(Intent.EXTRA_SUBJECT, ConfigUtil.getString(getActivity(), R.string.email_subject_company));
        i.putExtra(Intent.EXTRA_TEXT, ConfigUtil.getString(getActivity(), R.string.email_body_company));
        // The "message/rfc822" type limits the chooser to apps that handle email messages.
        i.setType("message/rfc822");
        // createChooser shows the app picker on every tap, titled with the choose_email_client
        // string.
        getActivity().startActivity(Intent.createChooser(i, ConfigUtil.getString(getActivity(), R.string.choose_email_client)));
    }
}
