/*
 * Shows a title row whose text holds a tappable link. Each bind builds the sentence from a string
 * resource and marks the link part with a click span. A tap on the link navigates the hosting
 * activity's navigation graph to the help dialog. The wording is chosen on every bind from
 * DateFormatter.isSensitiveControlEnabled, so a change there shows once the row is bound again.
 */
package com.valberen.securitypermission.appcontrolcenter.widget;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.preference.PreferenceViewHolder;

import com.coui.appcompat.preference.COUIPreference;
import com.oplus.securitypermission.R;

import permission.ui.DateFormatter;

import span.LinkClickSpan;

public class HomePageTitlePreference extends COUIPreference {

    /**
     * Reassigned on every bind to the link view of the current holder, so it always points at the
     * most recently bound row.
     */
    private TextView linkTextView;

    public HomePageTitlePreference(Context context) {
        this(context, null);
    }

    public HomePageTitlePreference(Context context, AttributeSet attrs) {
        // default preference style attribute
        this(context, attrs, R.attr.preferenceStyle);
    }

    public HomePageTitlePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public HomePageTitlePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The layout must contain a TextView with id listening_link, which bindLinkText looks up
        // on each bind.
        setLayoutResource(R.layout.layout_the_application_home_page_title);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        bindLinkText(holder);
    }

    private void bindLinkText(PreferenceViewHolder holder) {
        linkTextView = (TextView) holder.findViewById(R.id.listening_link);
        String linkText = getContext().getString(R.string.the_link_to_application_control_center);
        int messageResId = DateFormatter.isSensitiveControlEnabled(getContext()) ?
                R.string.click_access_the_application_control_center :
                R.string.click_access_the_application_control_center_low_level;
        // The chosen message is a format string with one slot for the link text: a message of the
        // form 'Tap %s to open' with link text 'here' gives 'Tap here to open'.
        String preText = String.format(getContext().getString(messageResId), linkText);

        SpannableStringBuilder spannableString = new SpannableStringBuilder(preText);
        // The span covers the first occurrence of the link text; in 'Tap here to open' that is
        // start 4 and end 8.
        int start = preText.indexOf(linkText);
        int end = start + linkText.length();

        spannableString.setSpan(new LinkClickSpan(getContext()) {
            @Override
            public void onClick(View widget) {
                onLinkClicked(HomePageTitlePreference.this);
            }
        },start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        linkTextView.setText(spannableString);
        // LinkMovementMethod passes touches on the text to the click span; without it the span's
        // onClick would not fire.
        linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps the link from being shaded while it is pressed.
        linkTextView.setHighlightColor(getContext().getColor(android.R.color.transparent));
    }

    private static void onLinkClicked(HomePageTitlePreference preference) {
        preference.showHelpDialog();
    }

    /**
     * Requires getContext() to be the Activity itself, with a navigation host under
     * fragment_container; any other context fails the cast.
     */
    private void showHelpDialog() {
        // navigate through the nav host of the hosting activity
        Navigation.findNavController((Activity) getContext(), R.id.fragment_container).navigate(R.id.action_help_dialog);
    }
}
