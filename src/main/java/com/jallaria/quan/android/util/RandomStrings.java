/*
 * Generates random strings of a requested length, optionally limited to letters, digits, a char
 * code range or a supplied character pool. Every public entry point leads to randomStringCore. It
 * draws candidate chars from one shared Random, rejects those that fail the letter or digit
 * filter, and keeps surrogate chars only as complete pairs.
 */
package com.jallaria.quan.android.util;

import java.util.Random;

public class RandomStrings {
    private static final Random random = new Random();

    public static String randomString(int count) {
        return randomStringOf(count, false, false);
    }

    public static String randomAscii(int count) {
        // The range 32 to 127 (exclusive) covers printable ASCII from space to tilde; with both
        // filters off, every drawn char is kept.
        return randomStringInRange(count, 32, 127, false, false);
    }

    public static String randomLetters(int count) {
        return randomStringOf(count, true, false);
    }

    public static String randomAlphanumeric(int count) {
        return randomStringOf(count, true, true);
    }

    public static String randomDigits(int count) {
        return randomStringOf(count, false, true);
    }

    public static String randomStringOf(int count, boolean letters, boolean numbers) {
        // A 0,0 range tells randomStringCore to choose its default range.
        return randomStringInRange(count, 0, 0, letters, numbers);
    }

    public static String randomStringInRange(int count, int start, int end, boolean letters, boolean numbers) {
        return randomStringCore(count, start, end, letters, numbers, null, random);
    }

    public static String randomStringInRangeFromChars(int count, int start, int end, boolean letters, boolean numbers, char[] chars) {
        return randomStringCore(count, start, end, letters, numbers, chars, random);
    }

    public static String randomStringCore(int count, int start, int end, boolean letters, boolean numbers, char[] chars, Random random) {
        if (count == 0) {
            return "";
        } else if (count < 0) {
            throw new IllegalArgumentException("Requested random string length " + count + " is less than 0.");
        }
        // no range given: printable ASCII for letters/digits, otherwise any char value
        if ((start == 0) && (end == 0)) {
            // With letters or digits requested, candidates run from space (32) up to 'z' (122).
            // With neither, they run from 0 to Integer.MAX_VALUE, which the char cast folds into
            // the full char range.
            end = 'z' + 1;
            start = ' ';
            if (!letters && !numbers) {
                start = 0;
                end = Integer.MAX_VALUE;
            }
        }

        char[] buffer = new char[count];
        // gap must be positive for nextInt, so a start that is not below end makes nextInt throw
        // IllegalArgumentException.
        int gap = end - start;

        // fill the buffer from the end; surrogates are only written as complete pairs
        while (count-- != 0) {
            char ch;
            if (chars == null) {
                ch = (char) (random.nextInt(gap) + start);
            } else {
                // With a pool, the drawn number plus start indexes into chars, so start and end
                // are array positions, not char codes.
                ch = chars[random.nextInt(gap) + start];
            }
            if ((letters && Character.isLetter(ch))
                    || (numbers && Character.isDigit(ch))
                    || (!letters && !numbers)) {
                if (ch >= Character.MIN_LOW_SURROGATE && ch <= Character.MAX_LOW_SURROGATE) {
                    // low surrogate: needs a high surrogate in front of it
                    if (count == 0) {
                        // At index 0 there is no slot left for the partner of the pair, so the
                        // draw is retried.
                        count++;
                    } else {
                        buffer[count] = ch;
                        count--;
                        // MIN_HIGH_SURROGATE plus up to 127 is a high surrogate, placed in the slot before.
                        buffer[count] = (char) (Character.MIN_HIGH_SURROGATE + random.nextInt(128));
                    }
                } else if (ch >= Character.MIN_HIGH_SURROGATE && ch <= 56191) {
                    // high surrogate: needs a low surrogate after it
                    if (count == 0) {
                        count++;
                    } else {
                        buffer[count] = (char) (Character.MIN_LOW_SURROGATE + random.nextInt(128));
                        count--;
                        buffer[count] = ch;
                    }
                } else if (ch >= 56192 && ch <= 56319) {
                    // private use high surrogate: skip it
                    count++;
                } else {
                    buffer[count] = ch;
                }
            } else {
                count++;
            }
        }
        return new String(buffer);
    }

    public static String randomStringFromString(int count, String string) {
        if (string == null) {
            return randomStringCore(count, 0, 0, false, false, null, random);
        }
        return randomStringFromChars(count, string.toCharArray());
    }

    public static String randomStringFromChars(int count, char[] chars) {
        if (chars == null) {
            return randomStringCore(count, 0, 0, false, false, null, random);
        }
        return randomStringInRangeFromChars(count, 0, chars.length, false, false, chars);
    }
}
