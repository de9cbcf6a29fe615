/*
 * Validates VINs and decodes their model year and manufacturer. checkVIN is a static check of
 * length, characters and check digit. lookup needs the singleton, which init builds once from the
 * application context. Building it fills a static prefix-to-make map by parsing a plist XML asset.
 * A parse failure is only printed, which leaves the map holding whatever pairs were read before
 * it.
 */
package com.belvovel.android.vin;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class VINLookup {

    /**
     * Immutable result of lookup, where year is a decimal string and is "0" when the VIN is too
     * short to decode.
     */
    public class VINDetail {
        final public String vin;
        final public String make;
        final public String year;

        public VINDetail(String vin, String make, String year) {
            this.vin = vin;
            this.make = make;
            this.year = year;
        }

    }

    /**
     * I, O and Q are missing from this list, so those letters and every lowercase letter fail
     * checkVIN.
     */
    private final static char[] VIN_ALPHABET = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
            'J', 'K', 'L', 'M', 'N',
            'P', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
    };
    /**
     * Paired index-by-index with VIN_ALPHABET, so the digit '5' counts 5 and 'A' (index 10) counts
     * 1.
     */
    private final static int[] VIN_CHARACTER_VALUES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
            1, 2, 3, 4, 5, 6, 7, 8,
            1, 2, 3, 4, 5,
            7, 9, 2, 3, 4, 5, 6, 7, 8, 9
    };
    /**
     * One weight per VIN position; index 8 weighs 0, so the check digit does not count towards its
     * own sum.
     */
    private final static int[] VIN_CHECK_WEIGHTS = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};
    /**
     * Zero-based indices: the year code is the 10th character and the cycle selector is the 7th.
     */
    private final static int VIN_YEAR_BASE_DIGIT = 9, VIN_YEAR_RANGE_DIGIT = 6;

    private static final int TAG_STRING = 2;
    private static final int TAG_KEY = 1;
    private static final String WMI_MAP_FILE = "wmi.plist";
    private final Context context;
    /**
     * Stays null until init runs, and instance() returns it unchanged.
     */
    private static VINLookup instance = null;
    private static HashMap wmiMap = null;

    private VINLookup(Context context) {
        // The singleton holds the application context rather than the context passed in.
        this.context = context.getApplicationContext();
        wmiMap = new HashMap();
        try {
            prepareWMIMap(wmiMap);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static VINLookup instance() {
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new VINLookup(context);
        }
    }

    public VINDetail lookup(String vin) {
        // The year code sits at index 9, so at least ten characters are needed before any
        // decoding, and shorter input gets placeholders.
        if (vin.length() <= VIN_YEAR_BASE_DIGIT) {
            return new VINDetail(vin, "Unknown Make", "0");
        }
        String year = Integer.toString(getVINYear(vin));
        // A three-character prefix wins over a two-character one, so for example "1HG" is tried
        // before "1H".
        String make = (String) wmiMap.get(vin.substring(0, 3));
        if (make == null) {
            make = (String) wmiMap.get(vin.substring(0, 2));
            if (make == null) {
                make = "Unknown Make";
            }
        }
        return new VINDetail(vin, make, year);
    }

    // Reads key/string pairs of the plist asset into the map (WMI prefix -> manufacturer).
    private void prepareWMIMap(HashMap map) throws XmlPullParserException, IOException {
        InputStream manufacturerStream = context.getAssets().open(WMI_MAP_FILE);

        InputStreamReader xmlReader = new InputStreamReader(manufacturerStream);
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(xmlReader);
            int evtype = parser.getEventType();
            // tag records whether the current element is a key or a string. Text is stored only
            // inside those elements, and every end tag resets tag, so text between elements is
            // ignored.
            int tag = 0;
            String key = "";
            String string = "";
            while (evtype != XmlPullParser.END_DOCUMENT) {
                switch (evtype) {
                    case XmlPullParser.START_TAG:
                        String tagname = parser.getName();
                        if (tagname.equals("key")) {
                            tag = TAG_KEY;
                        } else if (tagname.equals("string")) {
                            tag = TAG_STRING;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (tag == TAG_KEY) {
                            key = parser.getText();
                        } else if (tag == TAG_STRING) {
                            string = parser.getText();
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // A pair is stored when a string element closes, using the most recent
                        // key; both values are then cleared so the next pair starts fresh.
                        if (tag == TAG_STRING) {
                            map.put(key, string);
                            key = "";
                            string = "";
                        }
                        tag = 0;
                        break;
                }
                evtype = parser.next();
            }
        } finally {
            xmlReader.close();
        }
    }

    // Model year from the 10th character; a non-digit 7th character selects the later 30-year cycle.
    private static int getVINYear(String vin) {
        int year = 0;
        switch (vin.charAt(VIN_YEAR_BASE_DIGIT)) {
            case '1':
                year = 2001;
                break;
            case '2':
                year = 2002;
                break;
            case '3':
                year = 2003;
                break;
            case '4':
                year = 2004;
                break;
            case '5':
                year = 2005;
                break;
            case '6':
                year = 2006;
                break;
            case '7':
                year = 2007;
                break;
            case '8':
                year = 2008;
                break;
            case '9':
                year = 2009;
                break;
            case 'A':
                year = 1980;
                break;
            case 'B':
                year = 1981;
                break;
            case 'C':
                year = 1982;
                break;
            case 'D':
                year = 1983;
                break;
            case 'E':
                year = 1984;
                break;
            case 'F':
                year = 1985;
                break;
            case 'G':
                year = 1986;
                break;
            case 'H':
                year = 1987;
                break;
            case 'J':
                year = 1988;
                break;
            case 'K':
                year = 1989;
                break;
            case 'L':
                year = 1990;
                break;
            case 'M':
                year = 1991;
                break;
            case 'N':
                year = 1992;
                break;
            case 'P':
                year = 1993;
                break;
            case 'R':
                year = 1994;
                break;
            case 'S':
                year = 1995;
                break;
            case 'T':
                year = 1996;
                break;
            case 'V':
                year = 1997;
                break;
            case 'W':
                year = 1998;
                break;
            case 'X':
                year = 1999;
                break;
            case 'Y':
                year = 2000;
                break;
        }

        // Example: year code 'A' gives 1980, and with a letter at index 6 it becomes 2010. Codes
        // outside the switch, such as '0', leave year at 0 before this step.
        if (!Character.isDigit(vin.charAt(VIN_YEAR_RANGE_DIGIT))) {
            year += 30;
        }
        return year;
    }

    // Validates length, allowed characters (last two must be digits) and the check digit at position 9.
    public static boolean checkVIN(String vin) {
        boolean ret = false;
        int sum = 0;
        if (17 != vin.length()) {
            return ret;
        }
        for (int pos = 0; pos < 17; pos++) {
            int value;
            // This is a linear search, and value ends at 33 when the character is not in
            // VIN_ALPHABET.
            for (value = 0; value < 33; value++) {
                if (VIN_ALPHABET[value] == vin.charAt(pos)) {
                    break;
                }
            }
            if (value == 33 || (pos > 14 && value > 9)) {
                return ret;
            }
            // Example: 'A' at index 0 adds 1 × 8 = 8 to the sum.
            sum += VIN_CHARACTER_VALUES[value] * VIN_CHECK_WEIGHTS[pos];
        }
        sum = sum % 11;
        // A remainder of 10 is written as 'X'. Any other letter at index 8 has a numeric value of
        // 10 or more and so never matches the remainder.
        if ((sum == 10) && (vin.charAt(8) == 'X')) {
            return true;
        }
        ret = Character.getNumericValue(vin.charAt(8)) == sum;

        return ret;
    }
}
