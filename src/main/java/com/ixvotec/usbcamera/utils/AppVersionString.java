/*
 * Parses a dotted version string such as "1.2.3 (45)" into major, minor, fix and build integers
 * once, in the constructor, then compares two parsed versions part by part. The comparison methods
 * read the other instance only through its getters. Any part missing from the string stays 0, so
 * "1.2" and "1.2.0 (0)" compare as equal.
 */
package com.ixvotec.usbcamera.utils;

public class AppVersionString {

    /**
     * Each part starts at 0 and keeps that value when the string does not contain it.
     */
    private int majorVerInt = 0;
    private int minorVerInt = 0;
    private int fixVerInt = 0;
    private int buildNumber = 0;

    private String _appVerStr = null;

    public  AppVersionString(String versionString) {
        _appVerStr = versionString;
        int start_idx = 0;
        int end_idx = 0;
        int parenthesis_idx = 0;

        start_idx = _appVerStr.indexOf("."); // first verion digit
        // Without any "." the constructor stops here, so a string like "5" gives 0.0.0 rather than
        // major 5.
        if (-1 >= start_idx) {
            // No version separator, nothing to parse
            return;
        }

        // Pick out the major version digit
        majorVerInt = Integer.parseInt(_appVerStr.substring(0, start_idx));

        start_idx++;
        // The minor part ends at the first match found in this order: a later ".", then a space,
        // then "(", else the string end. For example, "2.7 (12)" has no second ".", so the space
        // ends the minor part at "7".
        end_idx = _appVerStr.indexOf(".", start_idx); // second version digit
        if(-1 >= end_idx) {
            // could be separated by a space first?
            end_idx = _appVerStr.indexOf(" ", start_idx);
        }
        if(-1 >= end_idx) {
            // could be separated by a build number instead
            end_idx = _appVerStr.indexOf("(", start_idx);
        }
        if(-1 >= end_idx) {
            // just take the rest of the string
            end_idx = _appVerStr.length();
        }
        // Pick out the minor version digit
        minorVerInt = Integer.parseInt(_appVerStr.substring(start_idx, end_idx));

        int space_idx = _appVerStr.indexOf(" ", start_idx);
        parenthesis_idx = _appVerStr.indexOf("(", start_idx);
        // A fix part is read only when the minor part ended at ".". It runs to whichever of the
        // next space or "(" comes first, else to the end. For "1.2.3 (45)", minor ends at index 3,
        // the space is at 5 and "(" is at 6, so fix is substring(4,5) = "3".
        if(end_idx < _appVerStr.length() && _appVerStr.charAt(end_idx) == '.') {
            // a fix version follows minor's "."; a space or "(" after minor means there is none
            if(-1 == space_idx) { space_idx = parenthesis_idx; }
            else if (parenthesis_idx >= 0 && space_idx > parenthesis_idx) { space_idx = parenthesis_idx; }
            // Pick out the fix version if there was extra
            int fix_end_idx = space_idx; // string terminator
            if(-1 >= fix_end_idx) { fix_end_idx = _appVerStr.length(); }
            fixVerInt = Integer.parseInt(_appVerStr.substring(end_idx+1, fix_end_idx));
        }
        // The build number is the text between "(" and the next ")". In "1.2.3 (45)" that is
        // substring(7,9) = "45".
        if (parenthesis_idx > 0) {
            // close parenthesis
            end_idx = _appVerStr.indexOf(")", parenthesis_idx+1);
             // Pick out the build number if there was one
            buildNumber = Integer.parseInt(_appVerStr.substring(parenthesis_idx+1, end_idx));
        }
    }

    public int majorVersion() {
        return majorVerInt;
    }

    public int minorVersion() {
        return  minorVerInt;
    }

    public int fixVersion() {
        return fixVerInt;
    }

    public int buildNumber() {
        return buildNumber;
    }

    /**
     * Returns true at the first part that is smaller, provided every higher-order part is not
     * larger. For example, 1.2.3 against 1.3.0 is true at the minor check, since 2 < 3 and major 1
     * <= 1.
     */
    public boolean isLessThan(AppVersionString otherAppVerStr) {
        if (majorVerInt < otherAppVerStr.majorVersion()) {
                return true;
        }
        if (minorVerInt < otherAppVerStr.minorVersion()) {
            if (majorVerInt <= otherAppVerStr.majorVersion())
                return true;
        }
        if (fixVerInt < otherAppVerStr.fixVersion()) {
            if (majorVerInt <= otherAppVerStr.majorVersion()) {
                if (minorVerInt <= otherAppVerStr.minorVersion()) {
                    return true;
                }
            }
        }
        if (buildNumber < otherAppVerStr.buildNumber()) {
            if (majorVerInt <= otherAppVerStr.majorVersion()
                    && minorVerInt <= otherAppVerStr.minorVersion()
                    && fixVerInt <= otherAppVerStr.fixVersion()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Mirrors isLessThan with the comparisons reversed: a larger part wins only if every
     * higher-order part is at least as large.
     */
    public boolean isGreaterThan(AppVersionString otherAppVerStr) {
        if (majorVerInt > otherAppVerStr.majorVersion()) {
            return true;
        }
        if (minorVerInt > otherAppVerStr.minorVersion()) {
            if (majorVerInt >= otherAppVerStr.majorVersion())
                return true;
        }
        if (fixVerInt > otherAppVerStr.fixVersion()) {
            if (majorVerInt >= otherAppVerStr.majorVersion()
                    && minorVerInt >= otherAppVerStr.minorVersion()) {
                return true;
            }
        }
        if (buildNumber > otherAppVerStr.buildNumber()) {
            if (majorVerInt >= otherAppVerStr.majorVersion()
                    && minorVerInt >= otherAppVerStr.minorVersion()
                    && fixVerInt >= otherAppVerStr.fixVersion()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the four parsed numbers are compared, not the original strings.
     */
    public boolean isEqualTo(AppVersionString otherAppVerStr) {
        if (majorVerInt != otherAppVerStr.majorVersion()) {
            return false;
        }
        if (minorVerInt != otherAppVerStr.minorVersion()) {
            return false;
        }
        if (fixVerInt != otherAppVerStr.fixVersion()) {
            return false;
        }
        if (buildNumber != otherAppVerStr.buildNumber()) {
            return false;
        }

        return true;
    }

}
