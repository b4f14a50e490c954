/*
 * Finds and caches, through reflection, the mGlobal field of android.view.WindowManagerImpl and
 * the mViews field of the object it holds, so the touch collector can read the root views of the
 * process's windows. getViews accepts that field as a List, or as a View array that it copies into
 * a new list, and returns null for any other value.
 */
package com.jalvibex.library.events.touches;

import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TouchesReflectionHelper {
    private static Field sGlobalField; // android.view.WindowManagerImpl.mGlobal
    private static Field sViewsField; // mViews of the global window manager

    private TouchesReflectionHelper() { }

    /**
     * The lookup happens only on the first call. A missing class or field throws to the caller.
     */
    public static Field getGlobalField() throws ClassNotFoundException, NoSuchFieldException {
        if (sGlobalField == null) {
            Class<?> windowManagerImplClass = Class.forName("android.view.WindowManagerImpl");
            sGlobalField = windowManagerImplClass.getDeclaredField("mGlobal");
            sGlobalField.setAccessible(true);
        }

        return sGlobalField;
    }

    /**
     * Resolved from the first argument's class and reused afterwards, whatever object later calls
     * pass.
     */
    public static Field getViewsField(Object globalViewManager) throws NoSuchFieldException {
        if (sViewsField == null) {
            sViewsField = globalViewManager.getClass().getDeclaredField("mViews");
            sViewsField.setAccessible(true);
        }

        return sViewsField;
    }

    public static List<?> getViews(Object globalViewManager) throws NoSuchFieldException, IllegalAccessException {
        Object viewsValue = TouchesReflectionHelper.getViewsField(globalViewManager).get(globalViewManager);
        if (viewsValue instanceof List<?>) {
            return (List<?>)viewsValue;
        } else if (viewsValue instanceof View[]) {
            return new ArrayList<>(Arrays.asList((View[])viewsValue));
        } else {
            return null;
        }
    }
}
