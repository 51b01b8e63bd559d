/*
 * Shows the current profile's scan reminder: a switch for whether it is on and the time of the
 * next reminder, both read from per-profile settings. Turning the switch on schedules a reminder
 * two hours ahead, moved to 9:00 when that would land before 9:00 or at 17:00 or later, and asks
 * the host for the new-scan dialog. Turning it off cancels the reminder, and each change is
 * tracked. Until the tutorial has been marked seen for a profile, a tutorial dialog cutting a
 * circle around the host's bubble view follows the first layout, after the card flip time if the
 * fragment arrived animated. refreshAlarm lets the display be brought back in line with the stored
 * values.
 */
package com.brisavel.uvpatch.mainscreen.alarm;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.crashlytics.android.Crashlytics;
import com.kyleduo.switchbutton.SwitchButton;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UserActivity;
import com.brisavel.uvpatch.alarm.Alarm;
import com.brisavel.uvpatch.dialogs.StandardDialogNonSupport;
import com.brisavel.uvpatch.eventtracker.EventTracker;
import com.brisavel.uvpatch.eventtracker.PritatixTracker;
import com.brisavel.uvpatch.mainscreen.BaseHomeFragment;
import com.brisavel.uvpatch.mainscreen.popups.ArrowPositonLayoutChangeListener;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.utils.Utils;
import com.brisavel.uvpatch.widget.CustomTextView;
import com.brisavel.uvpatch.widget.CutOutCircleView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmFragment extends BaseHomeFragment {


    /**
     * Its checked state mirrors the stored alarm flag; refreshAlarm keeps the two in step without
     * firing the listener.
     */
    private SwitchButton alarmSwitch;
    private CustomTextView timeTV;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.view_alarm,container,false);

        this.alarmSwitch= (SwitchButton) v.findViewById(R.id.alarm_switch);
        this.timeTV=(CustomTextView) v.findViewById(R.id.time_TV);





        // Captured once; the switch listener and the tutorial task build their settings keys from
        // this instance and save its tutorial flag.
        final UserProfile userProfile = UserProfile.getCurrentUserProfile(getActivity());
        // Defaults to off when no flag has been stored for this profile.
        boolean alarmActivated = Utils.readBooleanSettings(Alarm.getBOOL_ALARM_KEY(userProfile), getActivity(), false);
        Utils.readLongSettings(Alarm.getLONG_NEXT_ALARM_KEY(userProfile), getActivity());
        // With no listener attached, applying the stored state neither schedules nor cancels
        // anything.
        alarmSwitch.setOnCheckedChangeListener(null);
        alarmSwitch.setChecked(alarmActivated);
        alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    PritatixTracker.trackEvent(v.getContext(), "/on");
                } else {
                    PritatixTracker.trackEvent(v.getContext(), "/off");
                }
                if (isChecked) {
                    // Now plus 1000 * 60 * 120 = 7,200,000 ms, two hours ahead.
                    long alarmTimeMillis = System.currentTimeMillis() + 1000 * 60 * 120;
                    // Example: at 16:30 the new time is 18:30, hour 18 >= 17, so it moves to 9:00
                    // the next day; at 05:00 it is 07:00, hour 7 < 9, so 9:00 that day; at 10:00
                    // it stays 12:00.
                    Calendar newAlarm = Calendar.getInstance();
                    newAlarm.setTimeInMillis(alarmTimeMillis);
                    if (newAlarm.get(Calendar.HOUR_OF_DAY) >= 17) {
                        Calendar newDate = Calendar.getInstance();
                        newDate.setTimeInMillis(newAlarm.getTimeInMillis());
                        // Adding to DAY_OF_YEAR rolls the month and year over, for example from 31
                        // December to 1 January.
                        newDate.add(Calendar.DAY_OF_YEAR, 1);
                        // Only the hour and minute are reset, so seconds and milliseconds carry
                        // over from the computed time.
                        newDate.set(Calendar.HOUR_OF_DAY, 9);
                        newDate.set(Calendar.MINUTE, 0);
                        alarmTimeMillis = newDate.getTimeInMillis();
                        Utils.setAlarmTo(alarmTimeMillis, getActivity(), userProfile);
                    } else if (newAlarm.get(Calendar.HOUR_OF_DAY) < 9) {
                        Calendar newDate = Calendar.getInstance();
                        newDate.setTimeInMillis(newAlarm.getTimeInMillis());
                        newDate.set(Calendar.HOUR_OF_DAY, 9);
                        newDate.set(Calendar.MINUTE, 0);
                        alarmTimeMillis = newDate.getTimeInMillis();
                        Utils.setAlarmTo(alarmTimeMillis, getActivity(), userProfile);
                    } else {
                        Utils.setAlarmTo(alarmTimeMillis, getActivity(), userProfile);
                    }
                    // The label shows the time actually scheduled, after any move to 9:00.
                    setAlarmContent(alarmTimeMillis);
                    showItsNewScanDialog(false);
                } else {
                    // The label is left unchanged and keeps showing the last scheduled time.
                    Utils.switchOffAlarm(getActivity(), userProfile);
                }
                // The event re-reads the current profile instead of using the captured one.
                new EventTracker(getActivity(), UserProfile.getCurrentUserProfile(getActivity())).sendEV12(isChecked ? "on" : "off");
            }
        });

        // Fills the time label from storage; the switch already matches the stored flag, so only
        // the text changes here.
        refreshAlarm(userProfile);

        if(!userProfile.hasSeenAlarmTutorial()) {
            // Requires an arguments bundle. When the fragment came in with the flip animation, the
            // dialog waits for the flip to finish.
            final boolean hasAnimated = getArguments().getBoolean(UserActivity.HAS_ANIMATED_FRAGMENT, false);
            v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removed at once so the dialog is scheduled for the first layout pass only.
                    v.removeOnLayoutChangeListener(this);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // show() throws IllegalStateException once the activity has saved its
                            // state. The error is logged and the flag stays unset, so the tutorial
                            // is offered again on a later visit.
                            try {
                                new StandardDialogNonSupport() {
                                    @Override
                                    public int getLayoutID() {
                                        return R.layout.alarm_tuto;
                                    }

                                    @Override
                                    public boolean setupView(View v) {
                                        Rect r = new Rect();
                                        getBaseHomeFragmentInterface().getBubbleParent().getGlobalVisibleRect(r);
                                        CutOutCircleView cutoutView = (CutOutCircleView) v.findViewById(R.id.cutout);
                                        cutoutView.setCutoutBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dialog_background));

                                        // Example: a bubble 100 px tall with top 300 gives
                                        // circleRadius (int)(50 * 1.2f) = 60, and setCutOutCircle
                                        // receives 80, 350 and 60.
                                        int circleRadius = (int) (r.height() / 2 * 1.2f);
                                        cutoutView.setCutOutCircle(circleRadius + 20, r.top + r.height() / 2, circleRadius);

                                        v.findViewById(R.id.arrow_ct_to_cb).addOnLayoutChangeListener(new ArrowPositonLayoutChangeListener(cutoutView, 0, 0, ArrowPositonLayoutChangeListener.ArrowPos.CENTER, ArrowPositonLayoutChangeListener.ArrowPos.TOP));
                                        v.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Dismisses even after the activity has saved its
                                                // state, where a plain dismiss would throw.
                                                dismissAllowingStateLoss();
                                            }
                                        });
                                        PritatixTracker.trackPage(v.getContext(), "/tutorial_never_forget_a_scan");
                                        return true;
                                    }
                                }.show(getFragmentManager(), "TUTO_ALARM");
                            }catch(IllegalStateException e){
                                e.printStackTrace();
                                Crashlytics.logException(e);
                                return;
                            }
                            // Reached only when show() returned normally. The flag is set when the
                            // dialog is shown, not when it is dismissed, and saved so later visits
                            // skip the tutorial.
                            userProfile.setHasSeenAlarmTutorial(true);
                            userProfile.saveProfile(getActivity());
                        }
                    },hasAnimated?getResources().getInteger(R.integer.card_flip_time_full):0);
                }
            });
        }

        PritatixTracker.trackPage(v.getContext(), "/notification_panel");
        return v;
    }

    /**
     * When the stored flag differs from the switch, the switch follows it without firing the
     * listener, so the time just stored (a scan's or a snooze's) is not replaced.
     */
    public void refreshAlarm(UserProfile userProfile ){
        long currentAlarm = Utils.readLongSettings(Alarm.getLONG_NEXT_ALARM_KEY(userProfile), getActivity());
        setAlarmContent(currentAlarm);
        boolean alarmActivated = Utils.readBooleanSettings(Alarm.getBOOL_ALARM_KEY(userProfile), getActivity(), false);

        if (alarmActivated != alarmSwitch.isChecked()) {
            alarmSwitch.setCheckedNoEvent(alarmActivated);
        }
    }


    /**
     * Uses the short time style of the default locale and time zone, so the same time may read
     * 9:00 AM or 09:00.
     */
    void setAlarmContent(long timeMillis) {
        Date dateAlarm = new Date(timeMillis);
        timeTV.setLocalisedText(SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(dateAlarm));
    }

    /**
     * Passed on to the host; true offers the snooze button.
     */
    public void showItsNewScanDialog(boolean showSnooze) {
        // Works only while attached, because the host reference is null otherwise.
        getBaseHomeFragmentInterface().showItsNewScanDialog(showSnooze);
    }
}
