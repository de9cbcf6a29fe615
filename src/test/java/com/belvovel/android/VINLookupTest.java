/*
 * Tests VIN validation and lookup: check digit, length and allowed letters; model year from the
 * tenth character, with the seventh choosing the later cycle; and make from a three-character
 * prefix, else a two-character one.
 */
package com.belvovel.android;

import com.belvovel.android.vin.VINLookup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VINLookupTest {

    @Test
    public void checkDigitLengthAndAlphabet() {
        assertTrue(VINLookup.checkVIN("1HGCM82633A004352"));
        // An X in the ninth position passes; the same VIN with 1 there fails on the next line.
        assertTrue(VINLookup.checkVIN("1M8GDM9AXKP042788"));
        assertFalse(VINLookup.checkVIN("1M8GDM9A1KP042788"));
        // Sixteen characters, one short.
        assertFalse(VINLookup.checkVIN("1HGCM82633A00435"));
        assertFalse(VINLookup.checkVIN("1HGCM82633I004352"));
        // A letter among the final characters makes it fail.
        assertFalse(VINLookup.checkVIN("1HGCM82633A0043A2"));
    }

    @Test
    public void yearFromTenthCharacterAndSeventhForTheLaterCycle() {
        // Lookup needs init with a context before instance() is used.
        VINLookup.init(RuntimeEnvironment.getApplication());
        // Tenth character K gives 1989 when the seventh is a digit (9) and 2019 below when it is a
        // letter (E); for the middle VIN, 3 with a digit seventh gives 2003.
        assertEquals("1989", VINLookup.instance().lookup("1M8GDM9AXKP042788").year);
        assertEquals("2003", VINLookup.instance().lookup("1HGCM82633A004352").year);
        assertEquals("2019", VINLookup.instance().lookup("5YJ3E1EA2KF317000").year);
    }

    @Test
    public void makeFromThreeThenTwoCharacterPrefix() {
        VINLookup.init(RuntimeEnvironment.getApplication());
        assertEquals("Tesla", VINLookup.instance().lookup("5YJ3E1EA2KF317000").make);
        assertEquals("Toyota", VINLookup.instance().lookup("JTNBB46K073012345").make);
        // Neither a three- nor a two-character prefix of this VIN is known, so the make falls back
        // to Unknown Make.
        assertEquals("Unknown Make", VINLookup.instance().lookup("1M8GDM9AXKP042788").make);
    }
}
