/*
 * Holds process-wide static state that the screens read and write. It covers ad and scoring
 * switches, the current test's name and result-key prefix, the paper groups, and a cache of loaded
 * papers. Nothing here is synchronized or reset, so a value set by one screen stays until the
 * process ends.
 */
package com.examsnet.commonlibrary;

import android.view.View;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The values that the app's screens share while it runs.
 */
public class KConstants {
    public static boolean showads;
    public static boolean showInAds;
    public static boolean enableAllAds;
    public static boolean myapp;
    public static boolean realscore;
    public static char[] packer;
    /** Marks added for each right answer and taken off for each wrong one. */
    public static int positive;
    /**
     * Kept as a positive number and subtracted by TestBridge.saveResult. With positive 4 and
     * negative 1, a wrong answer scores -1.
     */
    public static int negative;
    /**
     * The prefix of a saved result's key; TestBridge appends the paper's name to it.
     */
    public static String PREV_RESULT_KEY;
    public static String CURRENT_TEST_NAME;
    public static View currentSelectedView;
    public static ArrayList<Group> GROUP_ITEMS = new ArrayList<>();
    /** Each paper's questions, by the paper's file name, once loaded. */
    public static HashMap<String, JSONArray> JSON_DATA_MAP = new HashMap<>();

    public static class Group {
        public String title;
        public ArrayList<Topic> topics;

        public Group(String title, ArrayList<Topic> topics) {
            this.title = title;
            this.topics = topics;
        }
    }

    public static class Topic {
        public String title;
        /** The paper's file name in the assets, or the address of a link entry. */
        public String fname;
        public String info;
        public String extra;

        public Topic(String title, String fname, String info, String extra) {
            this.title = title;
            this.fname = fname;
            this.info = info;
            this.extra = extra;
        }
    }
}
