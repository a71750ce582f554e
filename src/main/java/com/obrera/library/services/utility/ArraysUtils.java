/*
 * Null-tolerant conversions from collections to arrays, plus deep equality for float matrices.
 */
package com.obrera.library.services.utility;

import java.util.Arrays;
import java.util.Collection;

public class ArraysUtils {

    private ArraysUtils() {
    }

    public static boolean equals(float[][] a, float[][] b) {
        return Arrays.deepEquals(a, b);
    }

    public static String[] toArrayString(Collection<String> list) {
        return list == null ? new String[0] : list.toArray(new String[0]);
    }

    public static long[] toArrayLong(Collection<Long> list) {
        // A null collection gives an empty array; a null element throws NullPointerException on
        // unboxing.
        if (list == null) return new long[0];
        final long[] result = new long[list.size()];
        int i = 0;
        for (Long value : list) {
            result[i++] = value;
        }
        return result;
    }
}
