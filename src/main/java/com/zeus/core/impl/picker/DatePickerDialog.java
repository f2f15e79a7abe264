/*
 * Full-screen dialog that lets the user pick a date and time and writes the result as text into
 * the TextView it was given. The layout, style and view ids are all looked up by name at runtime
 * through getIdentifier, so those named resources must exist in the host package. onCreate seeds
 * the pickers from the TextView's current text if it parses as "yyyy-MM-dd HH:mm", and otherwise
 * from the present moment. The select button writes the picked values back in the same pattern, so
 * the next opening starts from the last choice.
 */
package com.zeus.core.impl.picker;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zeus.core.impl.ui.dialog.BaseDialog;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerDialog extends BaseDialog {
    /**
     * Serves as both the source of the initial value and the target of the result.
     */
    TextView dateText;

    /**
     * The style id is looked up by name in the caller's package; getIdentifier returns 0 when no
     * such style exists.
     */
    public DatePickerDialog(final Context context, final TextView dateText) {
        super(context, context.getResources().getIdentifier("ZeusFullscreenTransparentTheme", "style",
                context.getPackageName()), true);
        this.dateText = dateText;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ViewGroup dialogView = (ViewGroup) LayoutInflater.from(mContext)
                .inflate(mContext.getResources().getIdentifier("zeus_dialog_kefu_date_pick_layout", "layout",
                        mContext.getPackageName()), null, false);
        setContentView(dialogView);
        final Window window = getWindow();
        if (window != null) {
            // Clearing the decor padding and matching the parent size lets the dialog cover the
            // whole window.
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
        dialogView.findViewById(mContext.getResources()
                .getIdentifier("zeus_dialog_kefu_date_pick_close", "id", mContext.getPackageName()))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Leaves without touching dateText.
                        dismiss();
                        cancel();
                    }
                });

        final DatePicker datePicker = (DatePicker) dialogView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_kefu_date_picker", "id",
                mContext.getPackageName()));
        final TimePicker timePicker = (TimePicker) dialogView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_kefu_time_picker", "id",
                mContext.getPackageName()));
        timePicker.setIs24HourView(true);
        // Future dates cannot be picked; the limit is the moment the dialog is created.
        datePicker.setMaxDate(System.currentTimeMillis());
        datePicker.setFirstDayOfWeek(Calendar.MONDAY);
        final Calendar calendar = Calendar.getInstance(); //当前时间
        calendar.setTime(new Date());
        final String dateStr = dateText.getText().toString();
        // Text that does not match the pattern throws ParseException, which is printed and leaves
        // the calendar at the current time.
        if (!TextUtils.isEmpty(dateStr)) { //初始化时间
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            try {
                final Date date = sdf.parse(dateStr);
                if (date != null) {
                    calendar.setTime(date);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Calendar.MONTH is zero-based, as DatePicker.init expects; no change listener is
        // attached.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
        // setHour and setMinute exist from API 23; older versions use the deprecated setters,
        // which have the same effect.
        if (Build.VERSION.SDK_INT >= 23) {
            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(calendar.get(Calendar.MINUTE));
        } else {
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }
        dialogView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_kefu_date_pick_select", "id",
                mContext.getPackageName()))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int year = datePicker.getYear();
                        // getMonth is zero-based, so index 2 becomes month 3.
                        final int month = datePicker.getMonth() + 1;
                        final int day = datePicker.getDayOfMonth();
                        int hour = timePicker.getCurrentHour();
                        int minute = timePicker.getCurrentMinute();
                        // The deprecated getters are read first and replaced by the newer ones on
                        // API 23 and later.
                        if (Build.VERSION.SDK_INT >= 23) {
                            hour = timePicker.getHour();
                            minute = timePicker.getMinute();
                        }
                        // Month, day, hour and minute are padded to two digits, e.g. hour 9
                        // becomes "09", while the year goes through unpadded; the text matches the
                        // pattern parsed above.
                        final DecimalFormat format = new DecimalFormat("00");
                        //设置时间显示效果
                        dateText.setText(String.format(Locale.getDefault(), "%s-%s-%s %s:%s", year, format.format(month),
                                format.format(day), format.format(hour), format.format(minute)));
                        dismiss();
                        cancel();
                    }
                });
    }
}
