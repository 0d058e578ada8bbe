/*
 * Formats the current local time as hours and minutes on a 12-hour clock without AM/PM, such as
 * "3:07".
 */
package com.lantetor.navexplorer.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeUtil {

    public static String getReadableTime() {

        Calendar c = Calendar.getInstance();

        SimpleDateFormat df = new SimpleDateFormat("h:mm");
        return df.format(c.getTime());
    }

}
