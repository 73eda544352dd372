/*
 * Formats a date relative to the current clock and puts the result into a caller-supplied
 * String.format template. The year is compared first and the day of year only when the years
 * match, so a time earlier today prints as HH:mm, another day this year as MM-dd HH:mm, and any
 * other year as yyyy-MM-dd HH:mm.
 */
package com.example.zyghfeedback.assist;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 动态时间格式：今天只显示时分，今年显示月日时分，更早显示年月日时分，再套进给定的文字（如 "最后更新： %s"）
 */
public class DynamicTimeFormat extends SimpleDateFormat {

    private final String mFormat;

    public DynamicTimeFormat(String format) {
        super("yyyy-MM-dd HH:mm", Locale.CHINA);
        mFormat = format;
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        String pattern;
        if (now.get(Calendar.YEAR) != time.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd HH:mm";
        } else if (now.get(Calendar.DAY_OF_YEAR) != time.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM-dd HH:mm";
        } else {
            pattern = "HH:mm";
        }
        // A new formatter with the chosen pattern is built on each call, and mFormat must hold one
        // %s; for example, the template 最后更新： %s with a time today at 09:05 appends 最后更新： 09:05.
        toAppendTo.append(String.format(mFormat, new SimpleDateFormat(pattern, Locale.CHINA).format(date)));
        return toAppendTo;
    }
}
