/*
 * Checks byte arrays against the UTCTime and GeneralizedTime text layouts: digit fields, month,
 * day and hour ranges, minutes and seconds up to 59, an optional fraction, and either 'Z' or a +/-
 * hour or hour-minute offset. Two-digit fields are read by ASCII offset. validMonthDayHour checks
 * the day against the month's length, taking a two- or four-digit year depending on the field
 * offset. A day beyond the month's end passes only when the allow_non_der_time override is set.
 * All methods are static and keep no state.
 */
package com.fennorix.bc.asn1;

import com.fennorix.bc.util.Properties;

class ASN1TimeFormat {

    private ASN1TimeFormat() {}

    static boolean isValidUTCTime(byte[] b) {
        boolean ret = false;
        int length = b.length;

        // The four accepted lengths: 11 is YYMMDDhhmmZ, 13 adds seconds before Z, 15 is YYMMDDhhmm
        // followed by a +hhmm offset, and 17 has both seconds and the offset.
        if (length == 11 || length == 13 || length == 15 || length == 17) {
            if (!isDigits(b, 0, 10)) return false;
            if (!validMonthDayHour(b, 2)) return false;
            if (twoDigit(b, 8) > 59) return false;
            switch (length) {
                case 11:
                    ret = b[10] == 'Z';
                    break;
                case 13:
                    ret = validSeconds(b, 10) && b[12] == 'Z';
                    break;
                case 15:
                    ret = isZoneOffsetHHMM(b, 10);
                    break;
                case 17:
                    ret = validSeconds(b, 10) && isZoneOffsetHHMM(b, 12);
                    break;
            }
        }
        return ret;
    }

    /**
     * Exactly YYMMDDhhmmss, with no zone designator at all.
     */
    static boolean isZoneLessUTCTime(byte[] utcTime) {
        return utcTime.length == 12
                && isDigits(utcTime, 0, 10)
                && validMonthDayHour(utcTime, 2)
                && twoDigit(utcTime, 8) <= 59
                && validSeconds(utcTime, 10);
    }

    static boolean isValidGeneralizedTime(byte[] val) {
        boolean ret = false;
        int length = val.length;

        // YYYYMMDDHH, optionally followed by minutes, seconds, a fraction and a zone
        if (length >= 10 && isDigits(val, 0, 10) && validMonthDayHour(val, 4)) {
            int minLength = 10;
            // Minutes and seconds are optional, and minLength marks the end of the prefix parsed
            // so far; for example "2024013112" stops at 10 and is accepted.
            if (twoDigitsAt(val, 10)) {
                if (twoDigit(val, 10) > 59) return false;
                minLength = 12;
                if (twoDigitsAt(val, 12)) {
                    if (twoDigit(val, 12) > 59) return false;
                    minLength = 14;
                }
            }
            // A fraction may follow the last time unit, with '.' or ',' and at least one digit.
            // For example "20240131123045.5Z" moves minLength from 14 to 16, then 'Z' at index 16
            // closes the string at length 17.
            if (minLength < length && (val[minLength] == '.' || val[minLength] == ',')) {
                int s = ++minLength;
				while ((minLength < length) && isDigit(val[minLength])) {
                    ++minLength;
                }
                if (minLength == s) return false;
            }
            // A string with no zone is accepted as a local time.
            if (minLength == length) {
                ret = true;
            } else if (val[minLength] == 'Z') {
                // 'Z' must be the final byte.
                ret = (minLength + 1 == length);
            } else if (isZoneOffsetHHMM(val, minLength)
                    || isZoneOffsetHH(val, minLength)) {
                ret = true;
            }
        }
        return ret;
    }

    private static boolean validMonthDayHour(byte[] v, int f) {
        boolean ret = true;

        int mm = twoDigit(v, f);
        int dd = twoDigit(v, f + 2);
        int hh = twoDigit(v, f + 4);
        // Hours need no lower bound because the fields are already known to be digits.
        if (mm < 1 || mm > 12 || dd < 1 || hh > 23) {
            ret = false;
        } else {
            int maxDay = daysInMonth(mm, yearAt(v, f));
            // For example, day 30 in month 02 exceeds 29 even in a leap year.
            if (dd > maxDay) {
                ret = Properties.isOverrideSet("com.fennorix.bc.asn1.allow_non_der_time");
            }
        }

        return ret;
    }

    private static int yearAt(byte v[], int f) {
        int y;
        // Offset 2 means the UTCTime layout: 50-99 map to 19xx and 00-49 to 20xx, so "49" becomes
        // 2049.
        if (f == 2) {
            //YY year
            y = twoDigit(v, 0);
            if (y >= 50) {
                y += 1900;
            } else {
                y += 2000;
            }
        } else {
            //yyyy year
            y = twoDigit(v, 0) * 100
                    + twoDigit(v, 2);
        }
        return y;
    }

    private static int daysInMonth(int m, int y) {
        int ret;
        switch (m) {
            case 2:
                ret = isLeapYear(y) ? 29 : 28;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                ret = 30;
                break;
            default:
                ret = 31;
        }
        return ret;
    }

    private static boolean isLeapYear(int y) {
		// Gregorian rule: 2000 is a leap year, 1900 is not.
		return (y % 4 == 0) && ((y % 100 != 0) || (y % 400 == 0));
    }

    private static boolean validSeconds(byte[] t, int f) {
        return twoDigitsAt(t, f) && twoDigit(t, f) <= 59;
    }

    private static boolean isZoneOffsetHH(byte t[], int f) {
        return f + 3 == t.length
                && (t[f] == '+' || t[f] == '-')
                && twoDigitsAt(t, f + 1)
                && twoDigit(t, f + 1) <= 14;
    }

    private static boolean isZoneOffsetHHMM(byte t[], int f) {
        return f + 5 == t.length
                && (t[f] == '+' || t[f] == '-')
                && isDigits(t, f + 1, 4)
                && twoDigit(t, f + 1) <= 14
                && twoDigit(t, f + 3) <= 59;
    }

    private static boolean twoDigitsAt(byte b[], int f) {
        // Bounds are checked first, so a short array yields false rather than an index exception.
        return f + 2 <= b.length && isDigit(b[f]) && isDigit(b[f + 1]);
    }

    private static boolean isDigits(byte b[], int f, int num) {
		if (f + num <= b.length) {
			for (int i = 0; i < num; i++) {
				if (!isDigit(b[f+i])) {
					return false;
				}
			}
			return true;
		}
		return false;
    }

    private static boolean isDigit(byte b) {
        // Only the ASCII characters '0' through '9' count as digits.
        return b >= 48 && b <= 57;
    }

    private static int twoDigit(byte[] b, int f) {
        // Assumes both bytes are digits, which every caller checks first; for example "07" yields
        // 7.
        return (b[f] - 48) * 10 + (b[f + 1] - 48);
    }
}
