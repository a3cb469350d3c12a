/*
 * Fetches messages from a resource bundle loaded once when the class initializes and fills
 * numbered placeholders such as {0} with parameters. Unknown keys come back as the key itself,
 * with nothing replaced. The fixed-arity overloads wrap their strings in an array for the main
 * substitution method, and getChar takes a message's first character.
 */
package com.sap.hxe.dm.lang;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Simple util class to interface properties file
 */
public final class HXEResourceBundle {

    /**
     * Walks the message from one '{' to the next, copying the literal text between begin and end
     * into the buffer; for example "Copy {0} to {1}" with ["a","b"] gives "Copy a to b".
     */
    public static String getMsg(String key, Object[] params) {
        String msg = getMsg(key);

        if (params == null || params.length == 0) return msg;

        // A message equal to its key means the lookup failed, so no substitution is tried.
        if (msg.equals(key)) return key;

        StringBuffer sb = new StringBuffer("");

        int i = 0, begin = 0, end = msg.indexOf('{');
        // With no '{', or only one as the last character, the message is returned as is.
        if (!(end == -1 || end + 1 == msg.length())) {
            while (end >= 0 && end + 1 != msg.length()) {
                if (end > 0) {
                    // A backslash before '{' makes it literal; both the backslash and the '{' stay
                    // in the output.
                    if (msg.charAt(end - 1) != '\\') { //Dealing with escaping
                        if (Character.isDigit(msg.charAt(end + 1))) { // What if {X} is there, X is not a number 
                            i = end + 1;
                            // The length check stops the scan at a trailing digit run such as
                            // "{12", which then counts as not closed.
                            while (Character.isDigit(msg.charAt(i))) {
                                i++;
                                if ((i >= msg.length())) break;
                            }
                            // An unclosed digit run is skipped by moving end to the next '{' while
                            // begin stays put, so the skipped text is copied later; "a{1b {0}"
                            // with ["X"] gives "a{1b X".
                            if (i >= msg.length() || msg.charAt(i) != '}') {
                                end = msg.indexOf('{', i);
                                continue;
                            }
                            sb.append(msg.substring(begin, end));
                            String index = msg.substring(end + 1, i);
                            int ind = -1;
                            try {
                                // A digit run too long for an int fails to parse, leaving ind at
                                // -1.
                                ind = Integer.parseInt(index);
                            } catch (NumberFormatException nfe) {
                            	System.err.println("Place holder format error" + nfe.toString());
                            }
                            // Indexes outside the params array, or ones that fail to parse, become
                            // "<UNKNOWN FIELD>"; a null parameter is appended as "null".
                            if ((ind >= 0) && (ind < params.length)) sb.append(params[ind]);
                            else sb.append("<UNKNOWN FIELD>");
                            begin = i + 1;
                            end = msg.indexOf('{', begin);
                        } else {
                            sb.append(msg.substring(begin, end + 1));
                            begin = end + 1;
                            end = msg.indexOf('{', begin);
                        }
                    } else {
                        sb.append(msg.substring(begin, end + 1));
                        begin = end + 1;
                        end = msg.indexOf('{', begin);
                    }
                } else //end == 0
                {
                    // With '{' at index 0 there is no preceding character to check for escaping,
                    // and begin is still 0, so no text precedes the placeholder.
                    if (Character.isDigit(msg.charAt(end + 1))) { // What if {X} is there, X is not a number
                        i = end + 1;
                        while (i < msg.length() && Character.isDigit(msg.charAt(i))) i++;
                        if (i >= msg.length() || msg.charAt(i) != '}') {
                            end = msg.indexOf('{', i);
                            continue;
                        }
                        String index = msg.substring(end + 1, i);
                        int ind = -1;
                        try {
                            ind = Integer.parseInt(index);
                        } catch (NumberFormatException nfe) {
                        	System.err.println("Place holder format error" + nfe.toString());
                        }
                        if ((ind >= 0) && (ind < params.length)) sb.append(params[ind]);
                        else sb.append("<UNKNOWN FIELD>");
                        begin = i + 1;
                        end = msg.indexOf('{', begin);
                    } else {
                        sb.append(msg.substring(begin, end + 1));
                        begin = end + 1;
                        end = msg.indexOf('{', begin);
                    }
                }
            }

            // Appends the text after the last handled '{'; when the message ends in '}', begin
            // equals the length and nothing is added.
            if (begin <= msg.length()) sb.append(msg.substring(begin, msg.length()));

            return sb.toString();
        }

        return msg;

    }

    public static String getMsg(String key) {
        try {
            String retString = RB.getString(key);

            // Look for ''. Expand to '
            retString = retString.replaceAll("''", "'");
            return retString;
        } catch (MissingResourceException mre) {
            // A missing key, or a non-string value under it, yields the key itself.
            return key;
        } catch (ClassCastException cce) {
            return key;
        }
    }

    public static String getMsg(String key, String msgValue1) {
        String[] params = { msgValue1 };
        return getMsg(key, params);
    }

    public static String getMsg(String key, String msgValue1, String msgValue2) {
        String[] params = { msgValue1, msgValue2 };
        return getMsg(key, params);
    }

    public static String getMsg(String key, String msgValue1, String msgValue2, String msgValue3) {
        String[] params = { msgValue1, msgValue2, msgValue3 };
        return getMsg(key, params);
    }

    public static String getMsg(String key, String msgValue1, String msgValue2, String msgValue3,
            String msgValue4) {
        String[] params = { msgValue1, msgValue2, msgValue3, msgValue4 };
        return getMsg(key, params);
    }

    public static String getMsg(String key, String msgValue1, String msgValue2, String msgValue3,
            String msgValue4, String msgValue5) {
        String[] params = { msgValue1, msgValue2, msgValue3, msgValue4, msgValue5 };
        return getMsg(key, params);
    }

    /**
     * An empty message throws on index 0 and gives a space; an unknown key gives the key's first
     * character.
     */
    public static char getChar(String key) {
        try {
            char[] chars = getMsg(key).toCharArray();

            return chars[0];
        } catch (Exception e) {
            return ' ';
        }
    }

    /**
     * Loaded with the default locale when the class initializes; if the bundle cannot be found,
     * class initialization fails.
     */
    private static ResourceBundle RB = ResourceBundle.getBundle("com/sap/hxe/dm/lang/HXEResourceBundle");
}
