package com.brabevio.Hi4MusicStudio;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Compares two objects for equality, treating two nulls as equal.
     */
    static boolean equal(Object first, Object second) {
        return (first == second) || ((first != null) && first.equals(second));
    }
}
