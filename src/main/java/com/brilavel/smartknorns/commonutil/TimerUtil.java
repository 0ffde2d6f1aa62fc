/*
 * Builds and parses timer strings, mostly in the fixed-width form yyyy-MM-dd-HH:mm:ss, whose
 * string order matches time order, so most comparisons here are plain compareTo calls. Repeat days
 * travel as digits 1 to 7 with 1 for Sunday, matching Calendar.DAY_OF_WEEK. getMiniRepeat turns a
 * seven-letter y/n mask into that form, and getRepart turns it into a label. getMinTime walks
 * timer records, expands each enabled open and close time into its next occurrence, and returns
 * the earliest one after now as a TimerModel with time, weekday and state. All methods are static
 * and share no state.
 */
package com.brilavel.smartknorns.commonutil;

import com.brilavel.smartknorns.database.model.TimerModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TimerUtil {

    /**
     * Takes a full datetime longer than 10 characters, such as yyyy-MM-dd-08:30:00, and returns
     * its clock part 08:30, which is the fourth dash field. Shorter input, such as a bare 08:30 or
     * an empty string, comes back unchanged. A trailing -y or -n state suffix does not change the
     * result.
     */
    public static String getTime(String time){
        if(time.length()>10) {
            String[] t = time.split("-")[3].split(":");
            if (t.length > 1) {
                time = t[0] + ":" + t[1];
            }
        }
        return  time;
    }

    /**
     * Builds a Chinese repeat label from a list of day digits, where 1 is Sunday through 7
     * Saturday, and each matched digit appends a day name and a comma. Matching uses contains, so
     * input order does not matter and each day appears at most once. A 0 or none switches to the
     * one-time prefix.
     */
    public static String getRepart(String repart){
        String result="重复:周";
        if(repart.contains("0")||repart.contains("none")){
            result="重复:仅一次:";
        }
        if(repart.contains("1")) {
            result+="日,";
        }
        if(repart.contains("2")) {
            result+="一,";
        }
        if(repart.contains("3")) {
            result+="二,";
        }
        if(repart.contains("4")) {
            result+="三,";
        }
        if(repart.contains("5")) {
            result+="四,";
        }
        if(repart.contains("6")) {
            result+="五,";
        }
        if(repart.contains("7")) {
            result+="六,";
        }
        // The full seven-day list replaces everything with the every-day label. Otherwise the last
        // character is cut, which drops the trailing comma, or for input 0 the colon that ends the
        // one-time prefix.
        if(repart.contains("1,2,3,4,5,6,7")) {
            result="重复:每天";
        }else{
            result=result.substring(0,result.length()-1);
        }
        return result;
    }

    /**
     * Sets the caller's Calendar to the given HH:mm and formats it. cal is mutated, and its
     * seconds are left as they were. For n equal to 7, cal keeps its date and rolls one day
     * forward when now is already past that clock time, e.g. at 09:00 a time of 08:30 moves to the
     * next day. Any other n first moves cal n days, with no rollover check.
     */
    public static String getAddTime(int n, String time, Calendar cal){
        SimpleDateFormat fmt= new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        Date cur=new Date(System.currentTimeMillis());
        String onTimeStr="";
        long curt=cur.getTime();
        if(n==7){
            // cur is today at the target hour and minute, used only to decide whether that moment
            // has already passed.
            cur.setHours(Integer.parseInt(getSetTime(time)[0]));
            cur.setMinutes(Integer.parseInt(getSetTime(time)[1]));
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(getSetTime(time)[0]));
            cal.set(Calendar.MINUTE, Integer.parseInt(getSetTime(time)[1]));
            long onl=cur.getTime();
            if(curt>onl){
                cal.add(Calendar.DATE, 1);
                onTimeStr=fmt.format(cal.getTime());
            }else{
                onTimeStr=fmt.format(cal.getTime());
            }
        }else{
            cal.add(Calendar.DATE, n);

            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(getSetTime(time)[0]));
            cal.set(Calendar.MINUTE, Integer.parseInt(getSetTime(time)[1]));
            onTimeStr=fmt.format(cal.getTime());
        }
        return onTimeStr;
    }

    /**
     * Returns yyyy-MM-dd-HH:mm:00 for a clock time given as HH:mm. For a repeat, the date is day n
     * (1 Sunday to 7 Saturday) of the current calendar week, even if that day has already passed.
     */
    public static String getDate(int n, String time, boolean isRepart){
        String resultDate="";
        if(isRepart) {
            String[] rpDays = getNearDate(n, "").split("-");
            resultDate = rpDays[0] + "-" + rpDays[1] + "-" + rpDays[2] + "-" + time + ":00";
        }else{
            SimpleDateFormat fmt= new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
            Date nowDate=new Date(System.currentTimeMillis());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(nowDate);
            String nowDateStr=fmt.format(nowDate);
            String nowTimeStr=nowDateStr.split("-")[3];
            // String order stands in for time order, so 08:30 is less than 09:00:00 and goes to
            // tomorrow. Within the current minute, the shorter HH:mm also compares lower than
            // HH:mm:ss, so a time equal to now's minute goes to tomorrow too.
            if(time.compareTo(nowTimeStr)<0){
                calendar.add(Calendar.DATE, 1);
                resultDate=fmt.format(calendar.getTime());
                resultDate = resultDate.split("-")[0] + "-" + resultDate.split("-")[1] + "-" + resultDate.split("-")[2] + "-" + time + ":00";
            }else{
                resultDate=nowDateStr.split("-")[0]+"-"+nowDateStr.split("-")[1]+"-"+nowDateStr.split("-")[2]+"-"+time+":00";
            }
        }
        return resultDate;
    }

    /**
     * Same output shape as getDate, always on today's date. The repeat branch takes today's date
     * directly, and for a one-time timer both branches build today's date because calendar is
     * never moved.
     */
    public static String getDateForLinkage(int n, String time, boolean isRepart){
        SimpleDateFormat fmt= new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        Date nowDate=new Date(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(nowDate);
        String nowDateStr=fmt.format(nowDate);//当前日期时间
        String resultDate="";
        if(isRepart){
            String[] rpDays = nowDateStr.split("-");
            resultDate=rpDays[0]+"-"+rpDays[1]+"-"+rpDays[2]+"-"+time+":00";
        }else {
            String nowTimeStr = nowDateStr.split("-")[3];//当前时间
            if (time.compareTo(nowTimeStr) < 0) {//设置时间在当前时间之前
                resultDate = fmt.format(calendar.getTime());
                resultDate = resultDate.split("-")[0] + "-" + resultDate.split("-")[1] + "-" + resultDate.split("-")[2] + "-" + time + ":00";
            } else {//设置时间在当前时间之后
                resultDate = nowDateStr.split("-")[0] + "-" + nowDateStr.split("-")[1] + "-" + nowDateStr.split("-")[2] + "-" + time + ":00";
            }
        }
        return resultDate;
    }

/**
 * Places an off time relative to its paired open time, which is given as a full datetime. A
 * repeating off time is today, pushed to tomorrow when its full string sorts before openTime. E.g.
 * with openTime ...-22:00:00 and time 06:00, today's 06:00:00 is earlier, so tomorrow 06:00:00 is
 * returned.
 */
public static String getDateForLinkageAfter(int n, String time, boolean isRepart,String openTime){
    SimpleDateFormat fmt= new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
    Date nowDate=new Date(System.currentTimeMillis());
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(nowDate);
    String nowDateStr=fmt.format(nowDate);//当前日期时间
    String resultDate="";

    if(isRepart){

        String[] rpDays = nowDateStr.split("-");
        resultDate=rpDays[0]+"-"+rpDays[1]+"-"+rpDays[2]+"-"+time+":00";
        if (resultDate.compareTo(openTime)<0){//重复日期比开定时早，顺延一天
            calendar.add(Calendar.DATE, 1);
            String[] nextDays = fmt.format(calendar.getTime()).split("-");
            resultDate=nextDays[0]+"-"+nextDays[1]+"-"+nextDays[2]+"-"+time+":00";
        }
    }else {
        String nowTimeStr = nowDateStr.split("-")[3];//当前时间
        // A one-time off stays today only if it is not before now and not before the open clock
        // time. getTime reduces openTime to HH:mm so that comparison is between strings of equal
        // length.
        if (time.compareTo(nowTimeStr) >= 0 && time.compareTo(getTime(openTime))>= 0 ) {//设置时间在当前时间之后并且比开定时晚off
            resultDate = nowDateStr.split("-")[0] + "-" + nowDateStr.split("-")[1] + "-" + nowDateStr.split("-")[2] + "-" + time + ":00";
        } else {//设置时间在当前时间之前,,设置时间比开定时早
            calendar   .add(Calendar.DATE, 1);
            resultDate = fmt.format(calendar.getTime());//获取明天时间
            resultDate = resultDate.split("-")[0] + "-" + resultDate.split("-")[1] + "-" + resultDate.split("-")[2] + "-" + time + ":00";
        }
    }
    return resultDate;
}

    /**
     * Four-argument form of getDate, with an identical repeat branch. A one-time timer stays on
     * today only when the time is not before now and not before openTime's HH:mm; otherwise it
     * moves to tomorrow.
     */
    public static String getDate(int n, String time, boolean isRepart,String openTime){
        String resultDate="";
        if(isRepart) {
            String[] rpDays = getNearDate(n, "").split("-");
            resultDate = rpDays[0] + "-" + rpDays[1] + "-" + rpDays[2] + "-" + time + ":00";
        }else{
            SimpleDateFormat fmt= new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
            Date nowDate=new Date(System.currentTimeMillis());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(nowDate);
            String nowDateStr=fmt.format(nowDate);
            String nowTimeStr=nowDateStr.split("-")[3];
            if(time.compareTo(nowTimeStr)>=0&&time.compareTo(getTime(openTime))>= 0 ){
                resultDate=nowDateStr.split("-")[0]+"-"+nowDateStr.split("-")[1]+"-"+nowDateStr.split("-")[2]+"-"+time+":00";
            }else{
                calendar   .add(Calendar.DATE, 1);
                resultDate=fmt.format(calendar.getTime());
                resultDate = resultDate.split("-")[0] + "-" + resultDate.split("-")[1] + "-" + resultDate.split("-")[2] + "-" + time + ":00";
            }
        }
        return resultDate;
    }

    /**
     * Splits HH:mm into hour and minute strings. Callers parseInt index 0 and 1, so a value
     * without a colon throws.
     */
    private static String[] getSetTime(String time){
        return time.split(":");
    }

    /**
     * 重复  1,2,3,4,5,6,7
     */
    public static String getMiniRepeat(String repeat){
        // Converts a seven-letter y/n mask, index 0 Monday through index 6 Sunday, into ascending
        // day digits with 1 for Sunday; index 6 is checked first so Sunday leads. Example: ynnnnny
        // gives 1,2. An all-n mask becomes 0. A value with neither y nor n, such as an already
        // converted 1,2, is returned unchanged, and a mask shorter than seven letters throws on
        // charAt.
        if(repeat.contains("y")||repeat.contains("n")){
            String result="";
            if((""+repeat.charAt(6)).equals("y")){
                result+="1,";
            }
            if((""+repeat.charAt(0)).equals("y")){
                result+="2,";
            }
            if((""+repeat.charAt(1)).equals("y")){
                result+="3,";
            }
            if((""+repeat.charAt(2)).equals("y")){
                result+="4,";
            }
            if((""+repeat.charAt(3)).equals("y")){
                result+="5,";
            }
            if((""+repeat.charAt(4)).equals("y")){
                result+="6,";
            }
            if((""+repeat.charAt(5)).equals("y")){
                result+="7,";
            }
            if(repeat.equals("nnnnnnn")){
                repeat="0";
            }else{
                result=result.substring(0,result.length()-1);
                repeat=result;
            }
        }
        return repeat;
    }

    /**
     * Returns the next timer event after now across all records, or null when no candidate was
     * collected. Each non-null record is split on #. Fields 1 and 2 gate whether the record
     * counts, 3 and 5 are the open and close datetimes, 4 and 6 are their y enable flags, and 7 is
     * the y/n repeat mask. Candidates are stored as the datetime plus -y for open or -n for close,
     * so the suffix carries the state.
     */
    public static TimerModel getMinTime(String[] timeList){
        TimerModel tm=null;
        try {
            List<String> minTimeList=new ArrayList<>();//时间集合
            String minTime = "";
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
            Date nowDate = new Date();
            String nowTime=fmt.format(nowDate);
            for (int i = 0; i < timeList.length; i++) {
                if(timeList[i]==null){
                    continue;
                }
                String[] timeArray = timeList[i].split("#");
                String openTime=timeArray[3];
                String closeTime=timeArray[5];
                //定时未工作直接跳过
                if(!timeArray[2].equals("n")&& !timeArray[1].equals("1023")) {
                    String repart = timeArray[7];
                    repart = getMiniRepeat(repart);
                    if(!repart.equals("0")) {
                        String reparts[] = repart.split(",");
                        for (int repartFlag = 0; repartFlag < reparts.length; repartFlag++) {
                            int repartDay = Integer.parseInt(reparts[repartFlag]);
                            // An open time still in the future is used as is. This check repeats
                            // for every repeat day, so the same string can be added several times,
                            // which leaves the minimum unchanged.
                            if (timeArray[4].equals("y") && openTime.compareTo(nowTime) > 0) {//enable & open
                                minTimeList.add(openTime + "-" + "y");
                            } else if (timeArray[4].equals("y")) {
                                // Otherwise the date of weekday repartDay in the current week is
                                // joined with the open clock time. If that lands before the
                                // original open time or before now, the date moves seven days
                                // ahead.
                                String repartWeekDay = getNearDate(repartDay, openTime);
                                Date date2 = fmt.parse(repartWeekDay);
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(date2);
                                String[] rpDays = repartWeekDay.split("-");
                                String nextOpenDay = rpDays[0] + "-" + rpDays[1] + "-" + rpDays[2] + "-" + openTime.split("-")[3] + "-" + "y";
                                if (repartWeekDay.compareTo(openTime) < 0 || nextOpenDay.compareTo(nowTime) < 0) {
                                    calendar.add(Calendar.DAY_OF_YEAR, 7);
                                    repartWeekDay = fmt.format(calendar.getTime());//顺延一周
                                }
                                rpDays = repartWeekDay.split("-");
                                nextOpenDay = rpDays[0] + "-" + rpDays[1] + "-" + rpDays[2] + "-" + openTime.split("-")[3] + "-" + "y";
                                minTimeList.add(nextOpenDay);
                            }
                            // Close times follow the same steps as open times, tagged -n instead
                            // of -y.
                            if (timeArray[6].equals("y") && closeTime.compareTo(nowTime) > 0) {//enable ,close
                                minTimeList.add(closeTime + "-" + "n");
                            } else if (timeArray[6].equals("y")) {
                                String repartWeekDay = getNearDate(repartDay, closeTime);
                                Date date2 = fmt.parse(repartWeekDay);
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(date2);
                                String[] rpDays = repartWeekDay.split("-");
                                String nextCloseDay = rpDays[0] + "-" + rpDays[1] + "-" + rpDays[2] + "-" + closeTime.split("-")[3] + "-" + "n";
                                if (repartWeekDay.compareTo(closeTime) < 0 || nextCloseDay.compareTo(nowTime) < 0) {
                                    calendar.add(Calendar.DAY_OF_YEAR, 7);
                                    repartWeekDay = fmt.format(calendar.getTime());//顺延一周
                                }
                                rpDays = repartWeekDay.split("-");
                                nextCloseDay = rpDays[0] + "-" + rpDays[1] + "-" + rpDays[2] + "-" + closeTime.split("-")[3] + "-" + "n";
                                minTimeList.add(nextCloseDay);
                            }
                        }
                    }else{
                        // A one-time record contributes its open or close time only while that
                        // time is still in the future.
                        if (timeArray[4].equals("y") && openTime.compareTo(nowTime) > 0) {//enable & open
                            minTimeList.add(openTime + "-" + "y");
                        }
                        if (timeArray[6].equals("y") && closeTime.compareTo(nowTime) > 0) {//enable ,close
                            minTimeList.add(closeTime + "-" + "n");
                        }
                    }
                }
            }
            // Fixed-width datetimes sort chronologically as strings, so after sorting, the first
            // entry above nowTime is the earliest future event. A candidate at the current second
            // still counts, because nowTime is a prefix of it and compares lower.
            Collections.sort(minTimeList);
            for (int i = 0; i < minTimeList.size(); i++) {
                if (nowTime.compareTo(minTimeList.get(i)) < 0) {
                    minTime = minTimeList.get(i);
                    break;
                }
            }
            if (minTimeList != null && minTimeList.size() > 0) {
                tm = new TimerModel();
                tm.setDataTime(minTime);
                tm.setTime(getTime(minTime));
                // The first ten characters of minTime are the date used for the weekday, and its
                // last character is the y or n state.
                String week = minTime.substring(0, 10);

                tm.setWeek(dayForWeek(week));
                String state = minTime.substring(minTime.length() - 1);
                tm.setState("y" .equals(state) ? "开启" : "关闭");
                return tm;
            }
        }catch(Exception e){

        }
        // Reached on an exception or an empty candidate list. tm is then null, or partly filled if
        // the failure came after it was created.
        return tm;
    }

    /**
     * 重复时间
     */
    private static String getNearDate(int n, String deviceTime){
        String s = "" ;
        try{
            Calendar c=Calendar.getInstance() ;
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-hh:mm:ss");

            // Moves today to weekday n of the calendar's current week, using Calendar numbering
            // from 1 Sunday to 7 Saturday and keeping the current time of day. The result can be
            // earlier or later than today, and the week's first day depends on the default locale.
            // Any failure returns an empty string.
            c.set(Calendar.DAY_OF_WEEK, n);
            s = df.format(c.getTime())  ;
        }catch (Exception e) {
        }
        return s ;
    }

    /**
     * Takes datetime----state and returns the milliseconds from now until that datetime, negative
     * if it has passed, joined to the state with three dashes. E.g. a target 90 seconds ahead with
     * state y gives about 90000---y. Input without the ---- separator leaves dt empty, so parsing
     * fails and the result is 0---n.
     */
    public static String getDelayTime(String timeList){
        long dalayTime = 0;
        String dt = "";
        String delayState = "n";
        try {
            String[] dts = timeList.split("----");
            if(dts.length>1){
                dt = dts[0];
                delayState = dts[1];
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
            Date dtTime = sdf.parse(dt);
            Date date = new Date();
            dalayTime = dtTime.getTime() - date.getTime();

        }catch (ParseException e) {
            e.printStackTrace();
        }

        return dalayTime+"---"+delayState;
    }

    /**
     * Parses a yyyy-MM-dd date and converts Calendar's DAY_OF_WEEK, where 1 is Sunday, to
     * Monday-first 1 to 7 with Sunday as 7, then looks up the label. An unparseable date leaves c
     * at now, so today's weekday is returned.
     */
    private static String dayForWeek(String pTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(format.parse(pTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int dayForWeek = 0;
        if(c.get(Calendar.DAY_OF_WEEK) == 1){
            dayForWeek = 7;
        }else{
            dayForWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
        }
        return getWeek(dayForWeek);
    }

    /**
     * Maps 1 Monday through 7 Sunday to a weekday label; any other value returns null.
     */
    private static String getWeek(int w){
        String s = null;
        switch (w){
            case 1:
                s = "周一";
                break;
            case 2:
                s = "周二";
                break;
            case 3:
                s = "周三";
                break;
            case 4:
                s = "周四";
                break;
            case 5:
                s = "周五";
                break;
            case 6:
                s = "周六";
                break;
            case 7:
                s = "周日";
                break;
        }
        return s;
    }

    /**
     * Parses dateYMDHMS with the given pattern, adds amount[0] days, amount[1] hours and amount[2]
     * minutes, and formats with the same pattern. Calendar carries overflow, so 23:50 plus 20
     * minutes becomes 00:10 the next day, and negative amounts subtract. A parse failure or an
     * array shorter than three returns an empty string.
     */
    public static String addDate(String dateYMDHMS, String format, int[] amount){
        String s = "";
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            calendar.setTime(sdf.parse(dateYMDHMS));
            calendar.add(Calendar.DAY_OF_YEAR, amount[0]);
            calendar.add(Calendar.HOUR_OF_DAY, amount[1]);
            calendar.add(Calendar.MINUTE,amount[2]);
            s = sdf.format(calendar.getTime());
        }catch (Exception e){
            e.printStackTrace();
        }
        return s;
    }

    //毫秒转为 天:时:分:秒
    public static String formatDuring(long mss) {
        // Each field takes the remainder left by the next larger unit. E.g. 90061000 ms is 1 day,
        // 1 hour, 1 minute and 1 second, giving 1:1:1:1 with no zero padding. Partial seconds are
        // dropped.
        long days = mss / (1000L * 60 * 60 * 24);
        long hours = (mss % (1000L * 60 * 60 * 24)) / (1000L * 60 * 60);
        long minutes = (mss % (1000L * 60 * 60)) / (1000L * 60);
        long seconds = (mss % (1000L * 60)) / 1000L;

        return days + ":" + hours + ":" + minutes + ":" +  seconds;
    }
}
