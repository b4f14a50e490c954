/*
 * Static helpers: a set that holds its members weakly, null-or-empty checks for collections and
 * arrays, and copying an array into a growable list.
 */
package com.jalvibex.library.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class CollectionUtils {
    private CollectionUtils() {}

    /**
     * Members are the keys of a WeakHashMap, so a member that nothing else references can drop out
     * of the set.
     */
    public static <T> Set<T> newWeakHashSet() {
        return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static <T> boolean isNullOrEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    /**
     * A list that can grow, unlike Arrays.asList.
     */
    public static <T> List<T> toModifiableList(T[] array) {
        // The ArrayList copies the elements, so changing the list leaves the array as it was; a
        // null array throws NullPointerException.
        return new ArrayList<>(Arrays.asList(array));
    }
}
