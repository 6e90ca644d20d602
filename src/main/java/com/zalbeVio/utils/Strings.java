/*
 * Left-pads numbers from 0 to 9 with a zero to make two digits.
 */
package com.zalbeVio.utils;

public class Strings {

    /**
     * 5 gives "05", 12 gives "12".
     */
    public static String twoDigitString(int number) {
        // Negative and large numbers are unchanged: -5 stays "-5" and 100 stays "100".
        return number < 10 && number >= 0 ? "0" + number : String.valueOf(number);
    }
}
