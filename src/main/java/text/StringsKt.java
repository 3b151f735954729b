/*
 * Case-aware string helpers. indexOf finds a substring from a start position. replace,
 * substringAfter and substringBefore all search through indexOf with case sensitivity on, so they
 * end up in String.indexOf. substringAfterLast uses String.lastIndexOf directly, trim strips
 * blanks from both ends, and removePrefix drops a leading match. No helper keeps state, and each
 * returns its input or a new value.
 */
package text;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.IntProgression;

public abstract class StringsKt {
    /**
     * Without ignoreCase this is plain String.indexOf. With ignoreCase, a negative start is raised
     * to 0 and every position up to the string's length is tried with case-insensitive
     * regionMatches, which fails wherever other would run past the end. The result is -1 when the
     * start lies past the end or nothing matches.
     */
    public static final int indexOf(String string, String other, int startIndex, boolean ignoreCase) {
        Intrinsics.checkNotNullParameter(string, "<this>");
        if (!ignoreCase) {
            return string.indexOf(other, startIndex);
        }
        int index = startIndex < 0 ? 0 : startIndex;
        IntProgression intProgression = new IntProgression(index, string.length() > string.length() ? string.length() : string.length(), 1);
        int lastIndex = intProgression.getLast();
        if (index <= lastIndex) {
            // try every start position up to the end of the string
            while (true) {
                if (!ignoreCase ? other.regionMatches(0, string, index, other.length()) : other.regionMatches(ignoreCase, 0, string, index, other.length())) {
                    return index;
                }
                if (index == lastIndex) {
                    return -1;
                }
                index++;
            }
        } else {
            return -1;
        }
    }

    public static String replace(String string, String oldValue, String newValue) {
        Intrinsics.checkNotNullParameter(string, "<this>");
        int index = indexOf(string, oldValue, 0, false);
        if (index < 0) {
            return string;
        }
        int length = oldValue.length();
        // an empty oldValue still moves the search on by one character
        int step = length >= 1 ? length : 1;
        // capacity is the result size for exactly one replacement. A negative sum means the int
        // addition overflowed, and that case ends in OutOfMemoryError.
        int remaining = string.length() - length;
        int capacity = newValue.length() + remaining;
        if (capacity >= 0) {
            StringBuilder sb = new StringBuilder(capacity);
            int start = 0;
            // Example: replace("a.b.c", ".", "-") appends "a-" and finds the next dot at 3. It
            // then appends "b-", gets -1 and leaves the loop, and adds the tail "c" to give
            // "a-b-c".
            do {
                sb.append(string, start, index).append(newValue);
                start = index + length;
                // With an empty oldValue a match sits at every position, the end included.
                // Stopping at the end keeps the search from going past the string, so "ab" with ""
                // and "-" gives "-a-b-".
                if (index >= string.length()) {
                    break;
                }
                // The next search starts one step past this match, so matches never overlap and
                // any later hit is at least 1. That is why the loop test is index > 0, and -1 ends
                // it.
                index = indexOf(string, oldValue, index + step, false);
            } while (index > 0);
            sb.append(string, start, string.length());
            String result = sb.toString();
            Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
            return result;
        }
        throw new OutOfMemoryError();
    }

    /**
     * Returns an empty string, not str, when the delimiter is absent.
     */
    public static String substringAfter(String str, String delimiter) {
        int indexOf = indexOf(str, delimiter, 0, false);
        if (indexOf == -1) {
            return "";
        }
        String substring = str.substring(delimiter.length() + indexOf, str.length());
        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        return substring;
    }

    public static String substringAfterLast(String str, String delimiter, String missingDelimiterValue) {
        // The search runs backwards from the last character, so "a/b/c" with "/" finds index 3 and
        // gives "c".
        int lastIndexOf = str.lastIndexOf(delimiter, str.length() - 1);
        if (lastIndexOf == -1) {
            return missingDelimiterValue;
        }
        String substring = str.substring(delimiter.length() + lastIndexOf, str.length());
        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        return substring;
    }

    /**
     * Unlike substringAfter, an absent delimiter returns the whole input.
     */
    public static String substringBefore(String str, String delimiter) {
        int indexOf = indexOf(str, delimiter, 0, false);
        if (indexOf == -1) {
            return str;
        }
        String substring = str.substring(0, indexOf);
        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        return substring;
    }

    /**
     * A character counts as blank if Java calls it whitespace or a Unicode space character, so
     * no-break spaces go too. Example "  ab ": i stops at 2, length drops from 4 to 3, and
     * subSequence(2, 4) is "ab". An all-blank string leaves i past length and gives an empty
     * sequence.
     */
    public static CharSequence trim(String string) {
        Intrinsics.checkNotNullParameter(string, "<this>");
        int length = string.length() - 1;
        boolean startFound = false;
        int i = 0;
        // first skip leading blanks, then trailing ones
        while (i <= length) {
            char charAt = string.charAt(!startFound ? i : length);
            boolean isBlank = Character.isWhitespace(charAt) || Character.isSpaceChar(charAt);
            if (!startFound) {
                if (!isBlank) {
                    startFound = true;
                } else {
                    i++;
                }
            } else if (!isBlank) {
                break;
            } else {
                length--;
            }
        }
        return string.subSequence(i, length + 1);
    }

    /**
     * Returns str itself when it does not start with prefix.
     */
    public static String removePrefix(String str, String prefix) {
        if (!str.startsWith(prefix)) {
            return str;
        }
        String substring = str.substring(prefix.length());
        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        return substring;
    }
}
