/*
 * Holds one day entry of a program guide, read from a JSON object: the strings under the keys
 * f_human and f_mysql and the integer under today.
 */
package com.zalvetec.stalkercurve;

import org.json.JSONObject;

public class DayOfWeek {


    public String f_human;
    public String f_mysql;
    public int today;

    public String getF_human() {
        return f_human;
    }

    public void setF_human(String f_human) {
        this.f_human = f_human;
    }

    public String getF_mysql() {
        return f_mysql;
    }

    public void setF_mysql(String f_mysql) {
        this.f_mysql = f_mysql;
    }

    public int getToday() {
        return today;
    }

    public void setToday(int today) {
        this.today = today;
    }

    /**
     * Keys are read in order. If one is missing or has the wrong type, the exception is printed
     * and the fields read so far stay set; for example, a missing "today" leaves today at 0.
     */
    public static DayOfWeek DayOfWeekFromJSON(JSONObject jsonObject) {
        DayOfWeek dayOfWeek = new DayOfWeek();
        try {
            dayOfWeek.f_human = jsonObject.getString("f_human");
            dayOfWeek.f_mysql = jsonObject.getString("f_mysql");
            dayOfWeek.today = jsonObject.getInt("today");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return dayOfWeek;
    }
}
