/*
 * Stand-in for the Android support library's ArraySet, which no registry here serves: a plain set.
 */
package android.support.v4.util;

import java.util.HashSet;

/**
 * Lacks indexed access such as valueAt, unlike the support library's ArraySet.
 */
public class ArraySet<E> extends HashSet<E> {
}
