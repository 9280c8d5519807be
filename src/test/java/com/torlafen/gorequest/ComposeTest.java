/*
 * Drives the compose screens through Harness: NewIssue starts for a topic at Harlow, then each
 * child screen is opened from its button and run through Harness.visit, which pauses NewIssue,
 * works in the child and resumes NewIssue. The assertions read NewIssue's button labels and the
 * fields the app keeps by key. AdditionalInfo's fields are found by the label text shown above
 * them. Two tests build AdditionalInfo alone to check saving across pause and resume and across a
 * screen rotation.
 */
package com.torlafen.gorequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Composing the issue in NewIssue, Comments, Contact and AdditionalInfo. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
    private static String label(NewIssue issue, int button) {
        return ((Button) issue.findViewById(button)).getText().toString();
    }

    /** The field AdditionalInfo shows under the label. */
    private static <T extends View> T field(AdditionalInfo screen, String label, Class<T> type) {
        // Finds the label, then returns the view right after it in the same parent, so each field
        // must follow its label in the layout.
        for (TextView t : Harness.views(TextView.class, Collections.singletonList(screen.findViewById(R.id.additionalextra)))) {
            if (t.getText().toString().equals(label)) {
                ViewGroup form = (ViewGroup) t.getParent();
                return type.cast(form.getChildAt(form.indexOfChild(t) + 1));
            }
        }
        throw new AssertionError("no field " + label);
    }

    @Test
    public void commentsContactAndExtraInfoFillTheDraft() throws Exception {
        ActivityController<NewIssue> c = Harness.newIssue(Harness.HARLOW, "Pothole");
        NewIssue issue = c.get();
        // The disclaimer shows the first time NewIssue opens; the neutral button dismisses it.
        assertEquals("Do not use this app to report emergencies.\nCall 911 instead.", Harness.alert());
        Harness.tapDialog(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Pothole", label(issue, R.id.issueButton));
        assertEquals("Add comments", label(issue, R.id.commentButton));
        assertEquals("Add contact information", label(issue, R.id.contactButton));
        // A trailing " *" marks a part the topic requires.
        assertEquals("Approximate size:, ... *", label(issue, R.id.additionalButton));
        Button extra = issue.findViewById(R.id.additionalButton);
        // The button is enabled only after the picklists have loaded, which may already have
        // happened, so either state is accepted.
        assertEquals(!Harness.app().isWaitingForPicklists(), extra.isEnabled());
        Harness.waitFor(extra::isEnabled);

        issue.findViewById(R.id.commentButton).performClick();
        // Setting the text is enough; the screen saves it when visit pauses it.
        Harness.visit(c, Comments.class, s -> ((EditText) s.findViewById(R.id.commentField)).setText("Deep hole by the curb"));
        issue.findViewById(R.id.contactButton).performClick();
        Harness.visit(c, Contact.class, s -> {
            ((EditText) s.findViewById(R.id.nameField)).setText("Lee Park");
            ((EditText) s.findViewById(R.id.phoneField)).setText("620.555.0142");
        });
        extra.performClick();
        Harness.visit(c, AdditionalInfo.class, s -> {
            Spinner size = field(s, "Approximate size: *", Spinner.class);
            // Position 0 is the placeholder, so position 2 is the second real choice.
            assertEquals("(Please Select)", size.getItemAtPosition(0));
            size.setSelection(2);
            field(s, "Lane (if known):", EditText.class).setText("Northbound");
        });

        assertEquals("Deep hole by the curb", label(issue, R.id.commentButton));
        // "620.555.0142" is shown normalised as "(620) 555-0142".
        assertEquals("Name: Lee Park, Phone: (620) 555-0142", label(issue, R.id.contactButton));
        // The chosen spinner text is kept under the field's key, not under its label.
        assertEquals("Dinner plate to car tire", Harness.app().getAdditionalField("PotholeSize"));
        assertEquals("Northbound", Harness.app().getAdditionalField("Lane"));
        // The disclaimer must not appear again after the child screens return.
        assertNull("the disclaimer shows once", Harness.alert());
    }

    @Test
    public void multiPickDateAndTimeFieldsAreSavedAndShownAgain() throws Exception {
        ActivityController<NewIssue> c = Harness.newIssue(Harness.HARLOW, "Fallen Tree");
        Button extra = c.get().findViewById(R.id.additionalButton);
        Harness.waitFor(extra::isEnabled);
        extra.performClick();
        Harness.visit(c, AdditionalInfo.class, s -> {
            ListView blocking = field(s, "Blocking:", ListView.class);
            blocking.performItemClick(null, 0, 0);
            // Rows 0 and 2 are checked; the saved value joins them in row order with "|".
            blocking.performItemClick(null, 2, 2);
            field(s, "Date noticed: *", TextView.class).performClick();
            Harness.idle();
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // The month here is zero-based, so 2 is March, saved as "3/7/2024".
            date.updateDate(2024, 2, 7);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Harness.idle();
            field(s, "Time noticed:", TextView.class).performClick();
            Harness.idle();
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // Hour 0 with minute 5 is saved in twelve-hour form as "12:05AM".
            time.updateTime(0, 5);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Harness.idle();
        });
        assertEquals("Street|Alley", Harness.app().getAdditionalField("Blocking"));
        assertEquals("3/7/2024", Harness.app().getAdditionalField("DateNoticed"));
        assertEquals("12:05AM", Harness.app().getAdditionalField("TimeNoticed"));

        extra.performClick();
        Harness.visit(c, AdditionalInfo.class, s -> {
            // Reopening restores both checked rows and the chosen date from the saved fields.
            assertEquals(2, field(s, "Blocking:", ListView.class).getCheckedItemCount());
            assertEquals("3/7/2024", field(s, "Date noticed: *", TextView.class).getText().toString());
        });
        // Opening and leaving again without changes keeps the value unchanged.
        assertEquals("Street|Alley", Harness.app().getAdditionalField("Blocking"));
    }

    @Test
    public void extraInfoLeftAndResumedSavesWhatIsTypedLast() throws Exception {
        Harness.newIssue(Harness.HARLOW, "Pothole");
        Harness.waitFor(() -> !Harness.app().isWaitingForPicklists());
        // Built directly, with no opener, after the topic is set and the picklists are in.
        ActivityController<AdditionalInfo> c = Robolectric.buildActivity(AdditionalInfo.class).setup();
        field(c.get(), "Lane (if known):", EditText.class).setText("Northbound");
        for (int i = 0; i < 4; i++) {
            // Several leave-and-return cycles must not let an older value win at the final pause.
            c.pause().resume();   // the user leaves the app and comes back
        }
        field(c.get(), "Lane (if known):", EditText.class).setText("Southbound");
        c.pause();
        // The last text typed before the pause is the one saved.
        assertEquals("Southbound", Harness.app().getAdditionalField("Lane"));
    }

    @Test
    public void dateChosenAfterTheScreenTurnsIsShownAndSaved() throws Exception {
        Harness.newIssue(Harness.HARLOW, "Fallen Tree");
        Harness.waitFor(() -> !Harness.app().isWaitingForPicklists());
        ActivityController<AdditionalInfo> c = Robolectric.buildActivity(AdditionalInfo.class).setup();
        field(c.get(), "Date noticed: *", TextView.class).performClick();
        Harness.idle();
        // The picker's answer must land in the recreated screen's field, not in the destroyed one.
        c.recreate();   // the device turns while the picker is open
        Harness.idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, 2, 7);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertEquals("3/7/2024", field(c.get(), "Date noticed: *", TextView.class).getText().toString());
        c.pause();
        assertEquals("3/7/2024", Harness.app().getAdditionalField("DateNoticed"));
    }

    @Test
    public void contactMarksRequiredPartsAndNormalisesPhones() throws Exception {
        ActivityController<NewIssue> c = Harness.newIssue(Harness.HARLOW, "Code Violation");
        NewIssue issue = c.get();
        // This topic requires contact details, so the button is starred before anything is
        // entered.
        assertEquals("Add contact information *", label(issue, R.id.contactButton));
        issue.findViewById(R.id.contactButton).performClick();
        Harness.visit(c, Contact.class, s -> {
            assertEquals("Your name *", ((EditText) s.findViewById(R.id.nameField)).getHint().toString());
            assertEquals("Email address for notifications *", ((EditText) s.findViewById(R.id.emailField)).getHint().toString());
            assertEquals("Phone # if we need to contact you", ((EditText) s.findViewById(R.id.phoneField)).getHint().toString());
            assertEquals(View.VISIBLE, s.findViewById(R.id.reqfld).getVisibility());
            ((EditText) s.findViewById(R.id.nameField)).setText("Lee");
            ((EditText) s.findViewById(R.id.phoneField)).setText("555 0142");
        });
        // Seven digits are shown as "555-0142"; the email, marked required, was left empty, and
        // the star remains.
        assertEquals("Name: Lee, Phone: 555-0142 *", label(issue, R.id.contactButton));
        issue.findViewById(R.id.contactButton).performClick();
        Harness.visit(c, Contact.class, s -> ((EditText) s.findViewById(R.id.phoneField)).setText("+44 20 7946"));
        // A number with a country code is kept as typed.
        assertEquals("+44 20 7946", Harness.app().getLastPhone());
    }
}
