package it.selretra.app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class HolidayUtil {

    private static final String UNIVERSAL_FOLDER = "Universal";

    /**
     * Returns whole days until the next occurrence of the named holiday, or -1 when no holiday
     * file has a parseable entry for it. Universal is searched first with MM-dd dates, then CN, GB
     * and US with yyyy-MM-dd dates. The first match wins.
     */
    public static long daysUntilHoliday(Context context, String holidayName) {
        long currentMillSecond = 0;
        long holidayMillSecond = 0;
        long remainDay = 0;

        // Universal Holiday
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("MM-dd");
        String holidayFolder = UNIVERSAL_FOLDER;
        Map<String, String> holidayMap = loadHolidays(context, holidayFolder);
        holidayMillSecond = parseHolidayMillis(holidayName, holidayMap, dateFormat1);

        // Specific Holiday
        if (holidayMillSecond == 0) {
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
            holidayFolder = "CN";
            holidayMap = loadHolidays(context, holidayFolder);
            holidayMillSecond = parseHolidayMillis(holidayName, holidayMap, dateFormat2);
            if (holidayMillSecond == 0) {
                holidayFolder = "GB";
                holidayMap = loadHolidays(context, holidayFolder);
                holidayMillSecond = parseHolidayMillis(holidayName, holidayMap, dateFormat2);
                if (holidayMillSecond == 0) {
                    holidayFolder = "US";
                    holidayMap = loadHolidays(context, holidayFolder);
                    holidayMillSecond = parseHolidayMillis(holidayName, holidayMap, dateFormat2);
                }
            }
        }

        if (holidayMillSecond == 0) {
            return -1;
        }

        // Truncates to whole seconds. For example, 1700000000123 becomes 1700000000000.
        currentMillSecond = Calendar.getInstance().getTimeInMillis() / 1000 * 1000;
        Logger.logDebug("dd", "holidayMillSecond >>> " + holidayMillSecond);
        Logger.logDebug("dd", "currentMillSecond >>> " + currentMillSecond);
        if (currentMillSecond < holidayMillSecond) {
            // Integer division drops partial days, so a holiday 36 hours away gives 1.
            remainDay = (holidayMillSecond - currentMillSecond) / (1000 * 60 * 60 * 24);
        } else {
            // A date already passed is moved to the same month and day of the next year not past.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(holidayMillSecond);
            while (cal.getTimeInMillis() <= currentMillSecond) {
                cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
            }
            holidayMillSecond = cal.getTimeInMillis();
            remainDay = (holidayMillSecond - currentMillSecond) / (1000 * 60 * 60 * 24);
        }
        Logger.logDebug("dd", "holidayMillSecond >>> " + holidayMillSecond);
        Logger.logDebug("dd", "currentMillSecond >>> " + currentMillSecond);

        return remainDay;
    }

    /**
     * Month and day come from the parsed date, and the year too for yyyy-MM-dd entries; the rest
     * is taken from the current moment. Returns 0 for a null or empty map, an absent name or an
     * unparseable date.
     */
    private static long parseHolidayMillis(String holidayName, Map<String, String> holidayMap, SimpleDateFormat dateFormat) {
        if (holidayMap != null && holidayMap.size() > 0) {
            String holidayTime = holidayMap.get(holidayName);
            if (!TextUtils.isEmpty(holidayTime)) {
                try {
                    Date date = dateFormat.parse(holidayTime);
                    Calendar cal = Calendar.getInstance();
                    if (dateFormat.toPattern().startsWith("yyyy")) {
                        cal.set(Calendar.YEAR, date.getYear() + 1900);
                    }
                    cal.set(Calendar.MONTH, date.getMonth());
                    cal.set(Calendar.DATE, date.getDate());
                    return cal.getTimeInMillis();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Each line is "date<TAB>name", stored as name to date. A name listed for several years keeps
     * its first date that is not past. Reading stops at the first empty line. Returns null if the file cannot be opened. A
     * line without a tab throws inside the try, and the entries read before it are returned.
     */
    private static HashMap<String, String> loadHolidays(Context context, String holidayFolder) {
        AssetManager assetManager = context.getAssets();
        InputStream is = null;
        BufferedReader br = null;
        String line = null;
        HashMap<String, String> holidayMap = null;

        try {
            String fileName = String.format("holidays/%s.tsv", holidayFolder);
            is = assetManager.open(fileName);
            // 字节流转换为字符流（针对每行内容）
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String holidayAttr[] = null;

            // 赋值所有行读取的数据
            holidayMap = new HashMap<String, String>();
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            line = br.readLine();
            while (!TextUtils.isEmpty(line)) {
                holidayAttr = line.split("\t");
                // (MM-dd dates sort before any year, so a repeated one is replaced as before.)
                if (!holidayMap.containsKey(holidayAttr[1]) || holidayMap.get(holidayAttr[1]).compareTo(today) < 0) {
                    holidayMap.put(holidayAttr[1], holidayAttr[0]);
                }
                line = br.readLine();

                Logger.logDebug("dd", "name >>> " + holidayAttr[1]);
                Logger.logDebug("dd", "time >>> " + holidayAttr[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return holidayMap;
    }
}
