/*
 * Builds a form of extra request fields from the app's parameter list and writes the entered
 * values back to the app when the screen pauses. On each resume, setContent reads the JSON
 * parameters and adds a label plus one input per parameter: a text box, a spinner, a multi-choice
 * list, or a tappable date or time field. Each input is tagged with its parameter name and type
 * and kept in allFields; onPause walks that set and stores one string per field. Date and time
 * fields open static dialog fragments, which reach the tapped field through the shared static
 * curField.
 */
package com.torlafen.gorequest;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdditionalInfo extends AppCompatActivity  {

    /**
     * The field whose picker dialog is open, set on each tap just before the dialog is shown. It
     * is static because the picker fragments are static nested classes and have no reference to
     * this activity; the fragment reads its starting value from it and writes the chosen value
     * back to it.
     */
    private static TextView curField;
    private GORequestApp ad;
    /**
     * Tag put on every input view, so that onPause can tell which parameter a view belongs to and
     * how to read its value.
     */
    public class AViewInfo {
        public String objectName;
        public int  displayType;
        /**
         * Pick values without the "(Please Select)" entry, so for a spinner the list index is the
         * selected position minus one.
         */
        public String pickList[];

        public AViewInfo(String inName, int inType) {
            objectName = inName;
            displayType = inType;
        }
        public AViewInfo(String inName, int inType, String[] inPick) {
            objectName = inName;
            displayType = inType;
            pickList = inPick;
        }
    }

    private LinearLayout extraLayout;
    /**
     * Input views of the current form; onPause reads and saves each one, and setContent empties it
     * before rebuilding.
     */
    private Set<View> allFields;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ad = (GORequestApp) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.additionalinfo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab =  getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        extraLayout = (LinearLayout) findViewById(R.id.additionalextra);
        allFields = new HashSet<>();
        // Keeps the soft keyboard hidden when the screen opens, even if a text field would
        // otherwise take focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The form is rebuilt on every resume from the values the app stores, so edits saved in
        // onPause show again on return.
        setContent();

    }

    @Override
    public void onDestroy() {
        ad.GOLog("AdditionalInfo: onDestroy");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        ad.GOLog("AdditionalInfo: onPause");
        try {
            for (View view : allFields) {
                // Every view in allFields has an AViewInfo tag, and its displayType decides which
                // widget class the view is cast to.
                AViewInfo info = (AViewInfo) view.getTag();
                String value = "";
                switch (info.displayType) {
                    case 0: //string
                        value = ((EditText) view).getText().toString();
                        break;
                    case 1: // picklist
                        int pos = ((Spinner) view).getSelectedItemPosition();
                        // Position 0 is the "(Please Select)" entry, so it saves as empty; for
                        // pick ["Low","High"], position 2 saves pickList[1], "High".
                        if (pos == 0) {
                            value = ""; // pick initial value
                        }
                        else
                            value = info.pickList[pos-1];
                        break;
                    case 2: // multi-picklist
                        // Keys are the checked row positions, which are also pickList indexes;
                        // valueAt is false for rows that were unchecked later.
                        SparseBooleanArray checked = ((ListView) view).getCheckedItemPositions();
                        StringBuilder bValue = new StringBuilder("");
                        for (int i = 0; i < checked.size(); i++) {
                            if (checked.valueAt(i)) {
                                String curValue = info.pickList[checked.keyAt(i)];
                                // Values are joined with "|", the same separator setContent splits
                                // on; checking A and C of [A,B,C] saves "A|C".
                                if (bValue.length() > 0)
                                    bValue.append("|");
                                bValue.append(curValue);
                            }
                        }
                        value = bValue.toString();
                        break;
                    case 3: // date
                    case 4: // time
                        value = ((TextView) view).getText().toString();
                        break;
                }
                // Each field is saved under its parameter name, and getAdditionalField reads it
                // back under that name when the form is rebuilt.
                ad.setAdditionalField(info.objectName, value);
            }
        }
        catch (Exception e) {
            // An exception stops saving the remaining fields, but super.onPause still runs.
            ad.GOLog("AdditionalInfo: onPause: exception: "+ e.toString());
        }
        super.onPause();
    }

    /**
     * Builds the whole form into a new vertical layout and swaps it into extraLayout. A parameter
     * that throws is skipped without stopping the others. For example, one with no "o" key fails
     * at getString before its label is added, so nothing of it shows.
     */
    private void setContent() {
        String[] curPick;
        LinearLayout lLayout = new LinearLayout(this);
        lLayout.setOrientation(LinearLayout.VERTICAL);
        lLayout.setBackgroundColor(Color.WHITE);
        lLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        JSONArray allParameters;
        try {
            allParameters = ad.getAdditionalParameters();
            allFields.clear();   // the fields of an earlier resume are replaced below
        }
        catch (Exception e) {
            // If the parameters can't be read, the form and allFields from the previous build are
            // left as they are.
            return;
        }
        for (int i=0; i<allParameters.length(); i++) {
            try {
                JSONObject curObj = allParameters.getJSONObject(i);
                String objName = curObj.optString("o", "");
                // Parameters the app treats as special get no field on this form.
                if (ad.isSpecialParm(objName))
                    continue;
                TextView tView = new TextView(this);
                tView.setBackgroundColor(Color.WHITE);
                StringBuilder label = new StringBuilder(curObj.optString("l", ""));
                // An "r" value of 1 adds " *" to the label; "Priority" becomes "Priority *".
                if (curObj.optInt("r", 0) == 1) {
                    label.append(" *");
                }
                tView.setText(label.toString());
                String curValue = ad.getAdditionalField(curObj.getString("o"));
                LinearLayout.LayoutParams lp  = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = 5;
                tView.setLayoutParams(lp);
                tView.setTextColor(getResources().getColor(R.color.label_color));
                lLayout.addView(tView);
                // Key "d" selects the widget: 0 text (also the default), 1 single pick, 2 multi
                // pick, 3 date, 4 time. Any other value leaves only the label.
                final int displayType = curObj.optInt("d", 0);
                switch (displayType) {
                    case 0: {
                        final EditText eView = new EditText(this);
                        eView.setTag(new AViewInfo(objName, displayType));
                        allFields.add(eView);
                        eView.setText(curValue);
                        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.bottomMargin = 10;
                        lp.leftMargin = 5;
                        lp.rightMargin = 5;
                        eView.setLayoutParams(lp);
                        eView.setLines(1);
                        eView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
                        ad.setBorderColor(eView);
                        lLayout.addView(eView);
                        break;
                    }
                    case 1: {
                        final Spinner sView = new Spinner(this);
                        allFields.add(sView);
                        curPick = ad.getPickList(curObj.optString("p", ""));
                        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.bottomMargin = 10;
                        sView.setLayoutParams(lp);
                        sView.setTag(new AViewInfo(objName, displayType, curPick));
                        // The list shown is one longer than the pick list, with "(Please Select)"
                        // in front, so every pick index shifts by one.
                        String[] newArray = new String[curPick.length + 1];
                        newArray[0] = "(Please Select)";
                        System.arraycopy(curPick, 0, newArray, 1, curPick.length);
                        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.simple_spinner_item, newArray);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        sView.setAdapter(adapter);
                        // An empty stored value, or one not found in the pick list, leaves the
                        // spinner on the "(Please Select)" entry.
                        if (curValue.length() > 0) {
                            for (int pi = 0; pi < curPick.length; pi++) {
                                if (curValue.equals(curPick[pi])) {
                                    // The false argument skips the selection animation.
                                    sView.setSelection(pi + 1, false);
                                    break;
                                }
                            }
                        }
                        else
                            sView.setSelection(0,false);
                        lLayout.addView(sView);

                        break;
                    }
                    case 2: {
                        final ListView lmView = new ListView(this);
                        allFields.add(lmView);
                        curPick = ad.getPickList(curObj.optString("p", ""));
                        float lh = getListItemHeight();
                        // The cast applies to the row height alone, which is then multiplied by
                        // the row count; a 72.0 px row and 3 picks give 216 px. This makes the
                        // list tall enough to lay out every row, inside the outer scroll view.
                        int totalHeight = (int) lh * curPick.length;
                        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totalHeight);
                        lmView.setHorizontalScrollBarEnabled(false);
                        lp.bottomMargin = 10;
                        lp.leftMargin = 5;
                        lp.rightMargin = 5;
                        lmView.setLayoutParams(lp);
                        lmView.setTag(new AViewInfo(objName, displayType, curPick));
                        lmView.setAdapter(new ArrayAdapter<String>(this,R.layout.additional_multiple_row, curPick));
                        lmView.setDividerHeight(0);
                        lmView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        // The "|" is escaped because split takes a regular expression; "A|C" gives
                        // ["A","C"], and an empty value gives [""], which checks a row only if a
                        // pick is empty.
                        String[] eachValue = curValue.split("\\|");
                        for (int vi=0; vi<eachValue.length; vi++) {
                            for (int pi = 0; pi < curPick.length; pi++) {
                                if (eachValue[vi].equals(curPick[pi])) {
                                    lmView.setItemChecked(pi, true);
                                    break;
                                }
                            }
                        }
                        lLayout.addView(lmView);
                        break;
                    }
                    case 3:
                    case 4:
                    {
                        TextView tView1 = new TextView(this);
                        tView1.setTag(new AViewInfo(objName, displayType));
                        allFields.add(tView1);
                        // A picker left open while the screen was rebuilt (say, turned) writes
                        // into this form's field for the same parameter.
                        if (curField != null && ((AViewInfo) curField.getTag()).objectName.equals(objName))
                            curField = tView1;
                        tView1.setText(curValue);
                        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.bottomMargin = 10;
                        lp.leftMargin = 5;
                        lp.rightMargin = 5;
                        tView1.setLayoutParams(lp);
                        tView1.setLines(1);
                        tView1.setPadding(10,10,10,10);
                        ad.setBorderColor(tView1);
                        // Type 3 opens a date picker and type 4 a time picker; both write their
                        // result as text into the tapped field.
                        if (displayType == 3) {
                            tView1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Stores the tapped field before the dialog is created,
                                    // because the fragment reads curField in onCreateDialog.
                                    curField = (TextView)v;
                                    DialogFragment newFragment = new DatePickerFragment();
                                    newFragment.show(getSupportFragmentManager(), "datePicker");
                                }
                            });
                        }
                        else {
                            tView1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    curField = (TextView) v;
                                    DialogFragment newFragment = new TimePickerFragment();
                                    newFragment.show(getSupportFragmentManager(), "timePicker");
                                }
                            });
                        }
                        lLayout.addView(tView1);
                        break;
                    }
                }

            }
            catch (Exception e) {
            }
        }
        // remove any previous content from 'extraLayout'
        final ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        scrollView.setFillViewport(true);
        scrollView.addView(lLayout);
        // The new scroll view replaces the previous build, so a resume never stacks a second form.
        if (extraLayout.getChildCount() > 0)
            extraLayout.removeAllViews();
        extraLayout.addView(scrollView);
        // Posted so that it runs after layout, putting the rebuilt form back at its top.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });
    }

    /**
     * Returns the theme's preferred list row height in pixels, using the display metrics to
     * convert the dimension.
     */
    private float getListItemHeight()
    {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);
        TypedValue.coerceToString(value.type, value.data);
        // convert to pixels
        DisplayMetrics metrics = getBaseContext().getResources().getDisplayMetrics();
        float ret = value.getDimension(metrics);
        return ret;
    }

    /**
     * Time dialog that starts from curField's current text and writes the chosen time back to
     * curField in "h:mmAM/PM" form.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            String cur = curField.getText().toString();

            Calendar c = Calendar.getInstance();
            // Parses text such as "3:05PM". Text that fails to parse, empty text included, leaves
            // the calendar at the current time.
            SimpleDateFormat sdf = new SimpleDateFormat("h:mma");
            try {
                c.setTime(sdf.parse(cur));
            } catch (Exception e) {
            }

            // Use the current time as the default values for the picker

            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * Converts 24-hour input to a 12-hour clock: 13:05 gives "1:05PM", 0:30 gives "12:30AM",
         * and 12:00 becomes 0, then 12, giving "12:00PM".
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            String ampm = "AM";
            if (hourOfDay >= 12) {
                ampm = "PM";
                hourOfDay -= 12;
            }
            if (hourOfDay == 0)
                hourOfDay = 12;
            curField.setText(String.format("%d:%02d%s", hourOfDay, minute, ampm));
        }
    }

    /**
     * Date dialog that starts from curField's text and writes the chosen date back to curField as
     * month/day/year.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            String cur = curField.getText().toString();
            // Text that fails to parse, empty text included, leaves the calendar at today's date.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            Calendar c = Calendar.getInstance();
            try {
                c.setTime(sdf.parse(cur));
            } catch (Exception e) {
            }

            // Use the current date as the default values for the picker
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker's month is zero-based, so 1 is added; month 2, day 5 gives text beginning
            // "3/5/", with no zero padding.
            String newValue = String.format("%d/%d/%d", month+1,day,year);
            curField.setText(newValue);
        }
    }

}
