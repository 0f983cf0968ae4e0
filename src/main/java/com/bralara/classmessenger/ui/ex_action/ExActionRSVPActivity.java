/*
 * Lets the user turn an RSVP deadline and its reminder on or off, pick the RSVP date, and return
 * the settings to the screen that opened it. One RSVPSettings object arrives in the launch intent
 * under the rsvp_settings key. The two switches, the date picker and the results from
 * ExActionRSVPReminderActivity all change that object in place, and Save sends it back with
 * RESULT_OK. The two reminder rows start the reminder screen with a type extra that is also the
 * request code, so onActivityResult knows which single field to copy back. setRSVPDate runs before
 * each launch and before saving, so the picker's current date is always in the object that leaves
 * this screen.
 */
package com.bralara.classmessenger.ui.ex_action;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.model.RSVPSettings;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.HelpUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ExActionRSVPActivity extends BaseActivity {
    private final String TAG = "ExActionRSVPActivity";

    /**
     * The one settings object that every handler reads and writes; it is passed out in intents
     * rather than rebuilt.
     */
    private RSVPSettings rsvpSettings;

    private LinearLayout sectionRSVP;
    private LinearLayout sectionReminder;
    private TextView howOften;
    private TextView timeOfDay;
    private DatePicker datePickerRSVP;
    private Switch switchReminder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);

        setContentView(R.layout.activity_ex_action_rsvp);
        customActionBar(R.layout.abs_message_settings);

        Switch switchRSVP = (Switch) findViewById(R.id.switchRSVP);
        sectionRSVP = (LinearLayout) findViewById(R.id.sectionRSVP);
        datePickerRSVP = (DatePicker) findViewById(R.id.datePickerRSVP);
        switchReminder = (Switch) findViewById(R.id.switchReminder);
        sectionReminder = (LinearLayout) findViewById(R.id.sectionReminder);
        howOften = (TextView) findViewById(R.id.textViewHowOften);
        timeOfDay = (TextView) findViewById(R.id.textViewTimeOfDay);

        // can't pick date in the past
        datePickerRSVP.setMinDate((Calendar.getInstance()).getTimeInMillis() - 1000);

        // can't pick date more than a year in the future
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, 1);
        datePickerRSVP.setMaxDate(cal.getTimeInMillis());

        // The caller must supply this extra, because the code below dereferences it without a null
        // check.
        rsvpSettings = getIntent().getParcelableExtra("com.bralara.classmessenger.rsvp_settings");

        // update UI with rsvpSettings
        if (rsvpSettings.RSVPEnabled) {
            sectionRSVP.setVisibility(View.VISIBLE);
            switchRSVP.setChecked(true);
            // Calendar.MONTH is zero-based, as DatePicker.updateDate expects, so the month is
            // passed through without conversion.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(rsvpSettings.RSVPDate);
            datePickerRSVP.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                      calendar.get(Calendar.DAY_OF_MONTH));
            // The reminder section is shown only when both RSVP and reminder are enabled;
            // otherwise the reminder switch keeps its layout default.
            if (rsvpSettings.remindEnabled) {
               sectionReminder.setVisibility(View.VISIBLE);
                switchReminder.setChecked(true);
            } else {
               sectionReminder.setVisibility(View.GONE);
            }
        } else {
            sectionReminder.setVisibility(View.GONE);
            sectionRSVP.setVisibility(View.GONE);
        }
        // Both labels are filled whether or not the flags are on, so remindTime has to be set here
        // even when reminders are off, since it is formatted unconditionally.
        howOften.setText(rsvpSettings.remindDay);
        // "h:mm a" gives 12-hour time with a marker, so 14:05 shows as "2:05 PM".
        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");
        timeOfDay.setText(formatter.format(rsvpSettings.remindTime));

        switchRSVP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The checked value is ignored and toggleRSVPSettings flips RSVPEnabled itself;
                // this stays in step because the switch was set from the same flag above.
                toggleRSVPSettings();
            }
        });

        switchReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The reminder switch passes its checked state straight through, so remindEnabled
                // always follows the switch.
                toggleReminderSettings(b);
            }
        });

        // clicking on "How often?" opens reminder activity
        View.OnClickListener howOftenClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker's date is stored first because the reminder screen builds remindTime
                // on the day of RSVPDate.
                setRSVPDate();
                Intent intent = new Intent(ExActionRSVPActivity.this, ExActionRSVPReminderActivity.class);
                intent.putExtra("com.bralara.classmessenger.rsvp_settings", rsvpSettings);
                // Type 2 opens the "how often" list, and the matching request code 2 makes
                // onActivityResult copy back remindDay.
                intent.putExtra("com.bralara.classmessenger.rsvp_reminder_type", 2);
                startActivityForResult(intent, 2);
                pushView();
            }
        };
        findViewById(R.id.sectionHowOften).setOnClickListener(howOftenClickListener);
        howOften.setClickable(true);
        howOften.setOnClickListener(howOftenClickListener);

        // clicking on "What time of day?" opens reminder activity
        View.OnClickListener timeOfDayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRSVPDate();
                Intent intent = new Intent(ExActionRSVPActivity.this, ExActionRSVPReminderActivity.class);
                intent.putExtra("com.bralara.classmessenger.rsvp_settings", rsvpSettings);
                // Type 1 opens the time picker, and the matching request code 1 makes
                // onActivityResult copy back remindTime.
                intent.putExtra("com.bralara.classmessenger.rsvp_reminder_type", 1);
                startActivityForResult(intent, 1);
                pushView();
            }
        };
        findViewById(R.id.sectionTimeOfDay).setOnClickListener(timeOfDayClickListener);
        timeOfDay.setClickable(true);
        timeOfDay.setOnClickListener(timeOfDayClickListener);
    }

    /**
     * get return result
     * @param requestCode 1 is for RSVP reminder time of day, 2 is for
     *                    RSVP reminder frequency
     * @param resultCode Activity.RESULT_OK, RESULT_CANCELED
     * @param data        result data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or backed-out results leave both the settings and the labels unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                RSVPSettings returnedRSVPSettings = data.getParcelableExtra("com.bralara.classmessenger.rsvp_settings");
                // Only remindDay is taken from the returned copy, so the RSVPDate and flags held
                // here stay the ones in use.
                rsvpSettings.remindDay = returnedRSVPSettings.remindDay;
                howOften.setText(rsvpSettings.remindDay);
            } else if (requestCode == 1) {
                RSVPSettings returnedRSVPSettings = data.getParcelableExtra("com.bralara.classmessenger.rsvp_settings");
                // Only remindTime is taken; the reminder screen has already put it on the RSVP
                // day.
                rsvpSettings.remindTime = returnedRSVPSettings.remindTime;
                SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");
                timeOfDay.setText(formatter.format(rsvpSettings.remindTime));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Cancel finishes without calling setResult, so the caller receives Android's default
        // RESULT_CANCELED and its settings stay as they were.
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                popView();
            }
        });

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The date is refreshed here because the user may change the picker without
                // opening either reminder screen.
                setRSVPDate();

                // verify date/time at least 15 min into the future
                // if not, don't save settings
                if (rsvpSettings.RSVPEnabled && rsvpSettings.remindEnabled) {
                    Calendar remindTimeCal = Calendar.getInstance();
                    remindTimeCal.setTime(rsvpSettings.remindTime);

                    Calendar RSVPDateCal = Calendar.getInstance();
                    RSVPDateCal.setTime(rsvpSettings.RSVPDate);

                    // Only the time of day from remindTime is kept, and its date is replaced with
                    // the RSVP day; for example, a 9:00 AM reminder with today as the RSVP date
                    // becomes today at 9:00.
                    remindTimeCal.set(Calendar.YEAR, RSVPDateCal.get(Calendar.YEAR));
                    remindTimeCal.set(Calendar.MONTH, RSVPDateCal.get(Calendar.MONTH));
                    remindTimeCal.set(Calendar.DAY_OF_MONTH, RSVPDateCal.get(Calendar.DAY_OF_MONTH));

                    Date remindTimeDate = remindTimeCal.getTime();

                    Calendar calendar = Calendar.getInstance();
                    // The cutoff is now plus 15 minutes; at 8:50 the cutoff is 9:05, so a 9:00
                    // reminder today fails the check and the screen stays open.
                    calendar.add(Calendar.MINUTE, 15);
                    Date cutoffDate = calendar.getTime();

                    if (remindTimeDate.before(cutoffDate)) {
                        HelpUtils.showToast("The RSVP date/time must be at least 15 minutes from now.", ExActionRSVPActivity.this);
                        return;
                    }
                }

                // This point is reached when the check passes or when either flag is off; in the
                // latter case no time is checked at all.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("com.bralara.classmessenger.rsvp_settings", rsvpSettings);
                setResult(RESULT_OK, returnIntent);
                finish();
                popView();
            }
        });

        return true;
    }

    /**
     * Does nothing while RSVP is disabled, which leaves the earlier RSVPDate in place. Only year,
     * month and day come from the picker, so the time of day in RSVPDate is the current clock
     * time.
     */
    private void setRSVPDate() {
        if (rsvpSettings.RSVPEnabled) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, datePickerRSVP.getYear());
            cal.set(Calendar.MONTH, datePickerRSVP.getMonth());
            cal.set(Calendar.DAY_OF_MONTH, datePickerRSVP.getDayOfMonth());
            rsvpSettings.RSVPDate = cal.getTime();
        }
    }

    /**
     * The direction is chosen from the flag before it is flipped at the end. Fading out hides the
     * section only when the animation ends, while fading in makes the section visible first so the
     * fade can be seen.
     */
    private void toggleRSVPSettings() {
        if (rsvpSettings.RSVPEnabled) {
            sectionRSVP.startAnimation(getFadeOutAnimation(sectionRSVP));
        } else {
            sectionRSVP.setVisibility(View.VISIBLE);
            sectionRSVP.setAnimation(getFadeInAnimation(sectionRSVP));
            // If the reminder flag is still on but its switch is unchecked, checking it fires the
            // reminder listener, which shows the reminder section again.
            if (rsvpSettings.remindEnabled) {
                switchReminder.setChecked(true);
            }
        }

        rsvpSettings.RSVPEnabled = !rsvpSettings.RSVPEnabled;
    }

    private void toggleReminderSettings(boolean checked) {
        // The flag is set before branching, so the branch below and the saved settings agree with
        // the switch.
        rsvpSettings.remindEnabled = checked;

        if (!rsvpSettings.remindEnabled) {
            sectionReminder.startAnimation(getFadeOutAnimation(sectionReminder));
        } else {
            sectionReminder.setVisibility(View.VISIBLE);
            sectionReminder.setAnimation(getFadeInAnimation(sectionReminder));
        }
    }

    // fade out animation unique to views, so need View input
    private Animation getFadeOutAnimation(final View animationView) {
        // Each call builds a new 300 ms fade bound to one view, so the RSVP and reminder sections
        // can fade independently.
        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(300); // in ms
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is set only after the fade, so the section disappears visibly and then
                // stops taking layout space.
                animationView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return fadeOut;
    }

    /* fade in animation unique to views so need view input */
    private Animation getFadeInAnimation(final View animationView) {
        // The caller makes the view visible before starting this fade, because an invisible view
        // would not show it.
        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(300); // in ms
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Ensures the view ends fully opaque once the fade has finished.
                animationView.setAlpha(1f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return fadeIn;
    }
}
