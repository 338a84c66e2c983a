/*
 * Builds a support form that collects a description, a TV manufacturer and a TV model, and sends
 * them, together with handset, OS release and app version details, to an email chooser. A
 * ViewFlipper switches between the form (child 0) and a manufacturer picker (child 1). Tapping the
 * manufacturer row runs markShownManufacturerInPicker to mirror the form's value into the picker,
 * and the picker's OK button runs showPickedManufacturerInForm to copy the choice back.
 * selectedManufacturerIndex is the state shared by the click handler, the "other" text watcher and
 * both transfer methods. init must run before any click, because it fills the two id arrays.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.ui.view.SupportPhoneDetailsListAdapter;

/**
 * Implementation of Contact Support screen.
 */
public class ContactSupportActivity extends Activity implements View.OnClickListener {
    private final static String EMAIL_GENERAL_APP = "support@vendor.example";
    /**
     * Also serves as the minimum length of the free-text "other" manufacturer before it counts as
     * a selection.
     */
    public static final int MIN_TVMODEL_CHAR_LENGTH = 2;

    /**
     * -1 means nothing is picked, 0 to 6 are the fixed labels and 7 is the free-text entry. It
     * starts at the int default 0 until markShownManufacturerInPicker sets it to -1 each time the
     * picker opens.
     */
    private int selectedManufacturerIndex;
    /**
     * Parallel arrays of eight ids: the same index gives a manufacturer label and its check mark
     * view, so selectedManufacturerIndex indexes both.
     */
    private int manufacturerLabelIDs[], manufacturerCheckIDs[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_support_activity);
        init();
    }

    private void init() {
        // On extra-large screens the window uses a slide-in-from-left animation.
        if (AmsApplication.isXLarge()) {
            getWindow().getAttributes().windowAnimations = R.style.AnimationSlideInLeft;
        }
        // Title
        Typeface tf =
                Typeface.createFromAsset(ContactSupportActivity.this.getAssets(),
                        "fonts/RobotoCondensed-Bold.ttf");
        if (tf != null) {
            TextView headline = (TextView) this.findViewById(R.id.contact_support_title);
            headline.setTypeface(tf);
        }
        // Set buttons listeners
        final EditText description =
                (EditText) ContactSupportActivity.this.findViewById(R.id.support_description_text);
        final TextView tvManufacturer =
                (TextView) this.findViewById(R.id.support_selected_manufacturer);
        final EditText tvModel = (EditText) this.findViewById(R.id.support_tvmodel_text);
        final Button sendButton = (Button) this.findViewById(R.id.support_send_button);

        // One watcher is shared by three views, so a change to any of them re-evaluates the Send
        // button from the current state of all of them.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send is enabled only when the model has at least 2 characters and a manufacturer
                // is shown; the description is never required. The watcher runs on description,
                // model and shown manufacturer changes.
                if ((tvModel.getText().length() < MIN_TVMODEL_CHAR_LENGTH)
                        || tvManufacturer.getText() == null
                        || tvManufacturer.getText().length() == 0) {
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setEnabled(true);
                }

            }
        };
        description.addTextChangedListener(textWatcher);
        tvModel.addTextChangedListener(textWatcher);
        // Watching the manufacturer TextView means the setText in showPickedManufacturerInForm
        // re-runs the check, so picking a manufacturer can enable Send without the model being
        // edited again.
        tvManufacturer.addTextChangedListener(textWatcher);

        final EditText otherManufacturerText =
                (EditText) ContactSupportActivity.this.findViewById(R.id.manufacturer_other);
        final View otherManufacturerCheck =
                ContactSupportActivity.this.findViewById(R.id.mark_7);
        otherManufacturerText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text under 2 characters hides the "other" mark and drops the selection only if
                // "other" was the one selected. For example, deleting down to "A" turns index 7
                // into -1, so a later OK leaves the form's manufacturer unchanged.
                if (otherManufacturerText.getText().length() < MIN_TVMODEL_CHAR_LENGTH) {
                    otherManufacturerCheck.setVisibility(View.GONE);
                    if (selectedManufacturerIndex == 7) {
                        selectedManufacturerIndex = -1;
                    }
                } else {
                    // At 2 or more characters the typed name takes over the selection: the
                    // previous label's mark is hidden and the index becomes 7. When "other" was
                    // already selected, mark_7 is hidden and then shown again.
                    if (selectedManufacturerIndex != -1) {
                        findViewById(manufacturerCheckIDs[selectedManufacturerIndex])
                                .setVisibility(View.GONE);
                    }
                    otherManufacturerCheck.setVisibility(View.VISIBLE);
                    selectedManufacturerIndex = 7;
                }

            }
        });

        sendButton.setOnClickListener(this);
        Button cancelButton = (Button) this.findViewById(R.id.support_cancel);
        cancelButton.setOnClickListener(this);

        ListView phoneDetailsList = (ListView) this.findViewById(R.id.phone_details_list);
        phoneDetailsList.setAdapter(new SupportPhoneDetailsListAdapter(this));

        // The manufacturer row opens the picker, and the OK button closes it again.
        this.findViewById(R.id.manufacturer_layout).setOnClickListener(this);
        this.findViewById(R.id.support_manufacturer_ok_button).setOnClickListener(this);

        // Only labels 0 to 6 get click listeners; entry 7 is selected by typing into the "other"
        // field instead.
        this.findViewById(R.id.label_0).setOnClickListener(this);
        this.findViewById(R.id.label_1).setOnClickListener(this);
        this.findViewById(R.id.label_2).setOnClickListener(this);
        this.findViewById(R.id.label_3).setOnClickListener(this);
        this.findViewById(R.id.label_4).setOnClickListener(this);
        this.findViewById(R.id.label_5).setOnClickListener(this);
        this.findViewById(R.id.label_6).setOnClickListener(this);

        this.manufacturerLabelIDs =
                new int[] {R.id.label_0, R.id.label_1, R.id.label_2, R.id.label_3, R.id.label_4,
                        R.id.label_5, R.id.label_6, R.id.label_7};
        this.manufacturerCheckIDs =
                new int[] {R.id.mark_0, R.id.mark_1, R.id.mark_2, R.id.mark_3, R.id.mark_4,
                        R.id.mark_5, R.id.mark_6, R.id.mark_7};

        // Keeps the soft keyboard hidden when the window first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.support_send_button:
                sendSupportTicket();
                break;
            case R.id.support_cancel:
                finish();
                break;
            case R.id.manufacturer_layout:
                // Marking runs before the flip, so the picker already reflects the form's current
                // value when it is shown; focus then moves to the picker screen's layout.
                markShownManufacturerInPicker();
                this.findViewById(R.id.screen_2_layout).requestFocus();
                ((ViewFlipper) ContactSupportActivity.this
                        .findViewById(R.id.contact_support_details_flipper))
                        .setDisplayedChild(1);
                break;
            case R.id.support_manufacturer_ok_button:
                // Copies the selection into the form first, which also triggers the Send-button
                // watcher, then flips back to the form.
                showPickedManufacturerInForm();
                ((ViewFlipper) this
                        .findViewById(R.id.contact_support_details_flipper))
                        .setDisplayedChild(0);
                break;
            case R.id.label_0:
            case R.id.label_1:
            case R.id.label_2:
            case R.id.label_3:
            case R.id.label_4:
            case R.id.label_5:
            case R.id.label_6:
                // Get id of the manufacturer. If the manufacturer has been selected, uncheck
                // it in ui. Check the newly selected one in ui.
                int id = v.getId();
                // getIndex returns -1 for an id it does not know, and the guard below then ignores
                // the click.
                int index = getIndex(id);
                if (index != -1) {
                    // The previous mark is hidden before the new one is shown, so only one is
                    // visible. For example, with index 2 selected, tapping label_4 hides mark_2,
                    // shows mark_4 and sets the index to 4. Text in the "other" field is left as
                    // it is.
                    if (selectedManufacturerIndex != -1) {
                        findViewById(manufacturerCheckIDs[selectedManufacturerIndex])
                                .setVisibility(View.GONE);
                    }
                    findViewById(manufacturerCheckIDs[index]).setVisibility(View.VISIBLE);
                    selectedManufacturerIndex = index;
                }
                break;
        }
    }

    private void sendSupportTicket() {
        // Builds a plain-text send intent. The body reads the three form fields straight from
        // their views at send time, with each entry separated by a blank line.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[] {EMAIL_GENERAL_APP});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "iMediaShare Support Request");

        StringBuilder emailBody = new StringBuilder();
        emailBody.append("Description: ").append(
                ((EditText) findViewById(R.id.support_description_text)).getText());
        emailBody.append("\n\n");
        emailBody.append("TV Manufacturer: ").append(
                ((TextView) findViewById(R.id.support_selected_manufacturer)).getText());
        emailBody.append("\n\n");
        emailBody.append("TV Model: ").append(
                ((EditText) findViewById(R.id.support_tvmodel_text)).getText());
        emailBody.append("\n\n");
        emailBody.append("Handset: ").append(Build.MODEL);
        emailBody.append("\n\n");
        emailBody.append("Software: ").append(Build.VERSION.RELEASE);
        emailBody.append("\n\n");

        emailBody.append("App Version: ");
        try {
            // Looks up this app's own package by its hard-coded name. If the lookup throws
            // NameNotFoundException, the "App Version: " label stays with no value after it.
            PackageInfo pInfo =
                    this.getPackageManager().getPackageInfo("com.rallerex.imspersonal.newsan",
                            0);
            emailBody.append(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        emailBody.append("\n\n");

        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody.toString());

        // The chooser lets the user pick any installed app that handles this send intent.
        startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }

    private void markShownManufacturerInPicker() {
        TextView tvManufacturer =
                (TextView) this.findViewById(R.id.support_selected_manufacturer);
        // Resets the index before matching, so a selection left over from an earlier visit to the
        // picker is not kept.
        selectedManufacturerIndex = -1;

        // Clear the "other" manufacturer edit text.
        EditText otherManufacturerText =
                (EditText) ContactSupportActivity.this.findViewById(R.id.manufacturer_other);
        // Clearing the field fires its watcher. The empty text hides mark_7, and the index is
        // already -1.
        otherManufacturerText.setText("");
        // With no manufacturer shown in the form, all eight marks are hidden and the index stays
        // -1.
        if (tvManufacturer.getText() == null || tvManufacturer.getText().length() == 0) {
            for (int i = 0; i < 8; i++) {
                findViewById(manufacturerCheckIDs[i]).setVisibility(View.GONE);
            }
        } else {
            // Labels are compared in order. At i == 7, if nothing has matched yet, the form's
            // value is treated as free text. For example, a form value matching no label is copied
            // into the "other" field, its mark is shown and the index becomes 7.
            for (int i = 0; i < 8; i++) {
                TextView tvManufacturerLabel =
                        (TextView) findViewById(manufacturerLabelIDs[i]);
                View manufacturerCheck = findViewById(manufacturerCheckIDs[i]);
                // If the selected manufacturer matches none of the labels, put it into the
                // "other" manufacturer text.
                if (i == 7 && selectedManufacturerIndex == -1) {
                    otherManufacturerText.setText(tvManufacturer.getText());
                    // Puts the cursor at the end of the copied text. That setText also fires the
                    // "other" watcher, which at 2 or more characters likewise selects index 7.
                    otherManufacturerText.setSelection(otherManufacturerText.getText().length());
                    manufacturerCheck.setVisibility(View.VISIBLE);
                    selectedManufacturerIndex = i;
                } else {
                    // Compared as strings: the watched text is editable, not a String.
                    if (tvManufacturer.getText().toString().equals(tvManufacturerLabel.getText().toString())) {
                        manufacturerCheck.setVisibility(View.VISIBLE);
                        selectedManufacturerIndex = i;
                    } else {
                        manufacturerCheck.setVisibility(View.GONE);
                    }
                }
            }
        }

    }

    /**
     * With index -1 the form's manufacturer is left unchanged. Index 7 copies the typed "other"
     * text, and any other index copies that label's text.
     */
    private void showPickedManufacturerInForm() {
        TextView tvManufacturer =
                (TextView) this.findViewById(R.id.support_selected_manufacturer);
        if (selectedManufacturerIndex != -1) {
            if (selectedManufacturerIndex == 7) {
                EditText otherManufacturerText =
                        (EditText) ContactSupportActivity.this.findViewById(R.id.manufacturer_other);
                tvManufacturer.setText(otherManufacturerText.getText());
            } else {
                tvManufacturer.setText(((TextView) findViewById(manufacturerLabelIDs[selectedManufacturerIndex]))
                        .getText());
            }
        }
    }

    private int getIndex(int labelID) {
        // Searches only the first seven ids, so label_7 never maps to an index here. Any id that
        // is not found returns -1.
        for (int index = 0; index < 7; index++)
            if (manufacturerLabelIDs[index] == labelID)
                return index;
        return -1;
    }

}
