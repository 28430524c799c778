package com.ixnonix.app.utils;

import android.util.Patterns;

public class ValidatorUtil {

    /**
     * Utility to check if the given input is a valid email
     *
     * @param email email to validate
     * @return true if the input is valid email
     */
    public static boolean isValidEmail(String email) {
        // Throws NullPointerException on null input.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * @param string to validate
     * @param charcters count of charcters
     * @return Boolean value
     */
    public static boolean hasMoreThenCharacters(String string, int charcters) {
        // Strictly greater: a length equal to the count returns false.
        if (string.length() > charcters) {
            return true;
        }
        return false;
    }

    public static boolean isEmpty(String s) {
        // Null and zero length count as empty; whitespace does not.
        return ((s == null) || s.length() == 0);
    }

}
