/*
 * Holds a channel's programme guide parsed from portal JSON, either a flat js array through
 * fromJSON or a paged js object through fromJSON2, which also records the page counters. Both pass
 * each entry to addProgramFromJSON. That method copies the fields into a Program, turns 24-hour
 * start and end times into 12-hour text, keeps the raw times in the _24 fields and fills in an
 * archive command when one is missing. The constructor stamps the creation time, which getCreated
 * returns.
 */
package com.zalvetec.stalkercurve;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelEPG implements Serializable {
    /**
     * Copied from currentPage by fromJSON2; stays 0 for guides built by fromJSON.
     */
    public int epgPageInc;

    /**
     * A non-static inner class, so each Program holds a reference to its ChannelEPG, and
     * serializing a Program also serializes the guide that contains it.
     */
    public class Program implements Serializable {
        public String name;
        public String descr;
        public String id;
        public int ch_id;
        public String time;
        public String time_to;
        public int duration;
        public String real_id;
        public String category;
        public int start_ts;
        public int stop_ts;
        public String t_time_24;
        public String t_time_to_24;
        public String t_time;
        public String t_time_to;
        public String cmd;
        public int open_archive;
        public int mark_archive;

        protected Program() {
        }
    }

    public Vector<Program> programs;
    public Date date;
    /**
     * Scratch field holding the latest conversion result, shared by all calls on this guide.
     */
    String results;
    public int currentPage;
    public int totalItems;
    public int maxPageItems;
    public int selectedItem;

    public ChannelEPG() {
        programs = new Vector<Program>();
        date = new Date();
    }

    public Vector<Program> getPrograms() {
        return programs;
    }

    public Date getCreated() {
        return date;
    }

    /**
     * Each guide has its own formatters, and SimpleDateFormat is not thread-safe, so one guide
     * must not parse from several threads at once; the 12-hour marker follows the default locale.
     */
    SimpleDateFormat time24HourParser = new SimpleDateFormat("HH:mm");
    SimpleDateFormat time12HourFormat = new SimpleDateFormat("hh:mm aa");

    /**
     * A missing key, or a ch_id, duration or timestamp that is not a number, throws before the
     * add, so a bad entry is dropped whole.
     */
    protected void addProgramFromJSON(JSONObject jsonObject) throws JSONException {
        Program program = new Program();
        program.name = jsonObject.getString("name");
        program.descr = jsonObject.getString("descr");
        program.id = jsonObject.getString("id");
        program.ch_id = Integer.parseInt(jsonObject.getString("ch_id"));
        program.time = jsonObject.getString("time");
        program.time_to = jsonObject.getString("time_to");
        program.duration = Integer.parseInt(jsonObject.getString("duration"));
        program.real_id = jsonObject.getString("real_id");
        program.category = jsonObject.getString("category");
        program.start_ts = Integer.parseInt(jsonObject.getString("start_timestamp"));
        program.stop_ts = Integer.parseInt(jsonObject.getString("stop_timestamp"));
        // The raw portal times stay in the _24 fields, while t_time and t_time_to may be rewritten
        // below.
        program.t_time_24 = jsonObject.getString("t_time");
        program.t_time_to_24 = jsonObject.getString("t_time_to");
        program.t_time = jsonObject.getString("t_time");
        program.t_time_to = jsonObject.getString("t_time_to");

            // Only times without an AM/PM marker are converted: "18:30" becomes "06:30 PM" and
            // "12:30" "12:30 PM" in an English locale.
            if(!program.t_time.contains("PM") && !program.t_time.contains("pm") && !program.t_time.contains("AM") && !program.t_time.contains("am")){
                program.t_time = convertTo12HourFormat(program.t_time);
            }

            if(!program.t_time_to.contains("PM") && !program.t_time_to.contains("pm") && !program.t_time_to.contains("AM") && !program.t_time_to.contains("am")){
                program.t_time_to = convertTo12HourFormat(program.t_time_to);
            }
        if(jsonObject.has("cmd")) {
            program.cmd = jsonObject.getString("cmd");
        }
        // open_archive and mark_archive stay 0 when their keys are absent.
        if(jsonObject.has("open")) {
            program.open_archive = jsonObject.getInt("open");
        }
        if(jsonObject.has("mark_archive")) {
            program.mark_archive = jsonObject.getInt("mark_archive");
        }
        // An entry marked for the archive that has no cmd gets a media path built from its id; for
        // example, id 42 gives "auto /media/42.mpg".
        if(program.mark_archive == 1 && program.cmd == null) {
            program.cmd = "auto /media/"+program.id+".mpg";
        }
        programs.add(program);
    }

    /**
     * Reads js as an array, and a failing entry is skipped without a trace; a missing js array
     * throws to the caller, and the page fields stay 0.
     */
    public static ChannelEPG fromJSON(JSONObject jsonObject) throws JSONException {
        ChannelEPG epg = new ChannelEPG();
        JSONArray listOfPrograms = jsonObject.getJSONArray("js");
        for (int i = 0; i < listOfPrograms.length(); i++) {
            try {
                epg.addProgramFromJSON(listOfPrograms.getJSONObject(i));
            } catch (Exception e) {
            }
        }
        return epg;
    }

    /**
     * Reads js as an object holding cur_page, selected_item, total_items, max_page_items and a
     * data array; a missing counter throws to the caller, while a bad entry is printed and
     * skipped.
     */
    public static ChannelEPG fromJSON2(JSONObject jsonObject) throws JSONException {
        ChannelEPG epg = new ChannelEPG();
        JSONObject listOfProgramsObj = jsonObject.getJSONObject("js");
        epg.currentPage = listOfProgramsObj.getInt("cur_page");
        epg.selectedItem = listOfProgramsObj.getInt("selected_item");
        epg.totalItems = listOfProgramsObj.getInt("total_items");
        epg.maxPageItems = listOfProgramsObj.getInt("max_page_items");
        JSONArray listOfPrograms = listOfProgramsObj.getJSONArray("data");
        for (int i = 0; i < listOfPrograms.length(); i++) {
            try {
                epg.addProgramFromJSON(listOfPrograms.getJSONObject(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        epg.epgPageInc = epg.currentPage;
        return epg;
    }

    /**
     * On a parse failure the time is kept as the portal gave it.
     */
    private String convertTo12HourFormat(String time_24) {
        try {
                // A lenient parse reads only the leading HH:mm and rolls hours over, so "25:10"
                // becomes 01:10 and is formatted as AM.
                Date dateCode12 = time24HourParser.parse(time_24);
                results = time12HourFormat.format(dateCode12);
        } catch (Exception e) {
            e.printStackTrace();
            results = time_24;
        }
      return results;
    }
}
