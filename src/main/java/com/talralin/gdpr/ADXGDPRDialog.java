package com.talralin.gdpr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The consent popup for users in the EEA or an unknown place. The choice is saved with
 * ADXGDPR.saveResultGDPR before the dialog is dismissed, because the dismiss listener reads the saved
 * state. It cannot be cancelled, so it closes only with a choice.
 */
public class ADXGDPRDialog extends Dialog {
    private final Activity mActivity;

    public ADXGDPRDialog(Activity activity) {
        super(activity);
        mActivity = activity;
        // Back presses and outside taps do nothing. Only the two buttons close the dialog, and
        // each saves a choice first.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // This is 16 dp in pixels: a density of 2.0 gives 32 px on every side.
        int padding = (int) (16 * mActivity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(mActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(mActivity);
        message.setText("We and our ad partners use your advertising ID to show ads that match your interests. "
                + "Do you agree to personalized ads?");
        layout.addView(message);

        TextView privacy = new TextView(mActivity);
        privacy.setText("Privacy policy");
        privacy.setTextColor(Color.BLUE);
        privacy.setPadding(0, padding, 0, padding);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This opens the policy in another activity and leaves the dialog up, so a choice
                // is still needed on return.
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ADXGDPR.getPrivacyURL())));
            }
        });
        layout.addView(privacy);

        layout.addView(choice("Agree", ADXGDPR.ADXConsentState.ADXConsentStateConfirm));
        layout.addView(choice("Disagree", ADXGDPR.ADXConsentState.ADXConsentStateDenied));
        setContentView(layout);
    }

    /**
     * Each press saves this button's own state, then dismisses; the order is save, then dismiss.
     */
    private Button choice(String text, final ADXGDPR.ADXConsentState state) {
        Button button = new Button(mActivity);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The application context is passed rather than the activity.
                ADXGDPR.saveResultGDPR(mActivity.getApplicationContext(), state);
                dismiss();
            }
        });
        return button;
    }
}
