/*
 * Merges overlapping screen rectangles and offers small Rect predicates and a debug printer.
 * mergeRects first groups rectangles with the same left and right edges and joins runs whose
 * vertical spans overlap, then does the same on the result for rectangles with the same top and
 * bottom along the horizontal axis. Unmerged rectangles pass through as the same instances, while
 * merged ones are new Rects. The input list itself is not modified.
 */
package com.jalvibex.library.util;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RectangleUtils
{
    private static final Comparator<Rect> sRectComparatorByTop = new Comparator<Rect>()
    {
        @Override
        public int compare(Rect lhs, Rect rhs)
        {
            return NumberUtils.compare(lhs.top, rhs.top);
        }
    };

    private static final Comparator<Rect> sRectComparatorByLeft = new Comparator<Rect>()
    {
        @Override
        public int compare(Rect lhs, Rect rhs)
        {
            return NumberUtils.compare(lhs.left, rhs.left);
        }
    };

    /**
     * Output shows only when LogWrapper.debug is set, since it goes through LogWrapper.info.
     */
    public static void printRects(List<Rect> rects, String tag, String msg)
    {
        StringBuilder builder = new StringBuilder();
        builder
                .append(msg)
                .append(" rects:")
                .append(StringUtils.getLineSeparator());

        for (Rect rect : rects)
        {
            builder.append(rect).append(StringUtils.getLineSeparator());
        }

        LogWrapper.info(tag, builder.toString());
    }

    /**
     * A point counts as a line too.
     */
    public static boolean isLine(Rect rect)
    {
        return rect.top == rect.bottom || rect.left == rect.right;
    }

    /**
     * True when the rect overlaps the display area from 0 inclusive to width or height exclusive;
     * a rect that only touches 0 doesn't count.
     */
    public static boolean isOnScreen(DisplayMetrics displayMetrics, Rect rect)
    {
        return rect.right > 0
                && rect.bottom > 0
                && rect.left < displayMetrics.widthPixels
                && rect.top < displayMetrics.heightPixels;
    }

    public static boolean isPoint(Rect rect)
    {
        return rect.left == rect.right && rect.top == rect.bottom;
    }

    /**
     * Lists of zero or one rect are returned as the same list. The horizontal pass is skipped when
     * the vertical pass already left a single rect.
     */
    public static List<Rect> mergeRects(List<Rect> rects)
    {
        if (rects.size() > 1)
        {
            List<Rect> verticalMergeResult = mergeVertically(rects);
            if (verticalMergeResult.size() != 1)
            {
                verticalMergeResult = mergeHorizontally(verticalMergeResult);
            }

            return verticalMergeResult;
        }
        else
        {
            return rects;
        }
    }

    /**
     * Groups rects by a key built from left and right (see getKey), so a group holds rects
     * spanning the same columns. SparseArray walks groups in ascending key order, which sets the
     * output order.
     */
    private static List<Rect> mergeVertically(List<Rect> rects)
    {
        SparseArray<List<Rect>> map = new SparseArray<>();
        List<Rect> resultRects = new ArrayList<>();
        for (Rect rect : rects)
        {
            int key = getKey(rect.left, rect.right);
            List<Rect> existingList = map.get(key);

            if (existingList == null)
            {
                existingList = new ArrayList<>();
                map.put(key, existingList);
            }

            existingList.add(rect);
        }

        for (int i = 0; i < map.size(); i++)
        {
            List<Rect> rectList = map.valueAt(i);

            if (rectList.size() == 1)
            {
                resultRects.add(rectList.get(0));
                continue;
            }

            // Sorting by top lets one forward sweep find every run of overlapping spans. Example:
            // spans 0-10, 5-20 and 30-40 give a merged 0-20 rect and the 30-40 rect unchanged.
            Collections.sort(rectList, sRectComparatorByTop);

            int top = rectList.get(0).top;
            int bottom = rectList.get(0).bottom;
            int startIndex = 0;
            int currentIndex = 0;
            int right, left = 0;

            for (int j = 1; j < rectList.size(); j++)
            {
                Rect previousRect = rectList.get(j - 1);
                Rect currentRect = rectList.get(j);


                // Overlap is tested against the whole run merged so far.
                if (NumberUtils.areIntersected(currentRect.top, currentRect.bottom, top, bottom))
                {
                    // Taking the max keeps the run's span intact when a rect lies inside it.
                    bottom = Math.max(bottom, currentRect.bottom);
                    currentIndex = j;
                }
                else
                {
                    // When startIndex equals currentIndex, the closed run held one rect, which is
                    // the previous rect and is kept as is.
                    if (startIndex != currentIndex)
                    {
                        // The group shares one left/right key, so any member supplies the column
                        // edges.
                        left = currentRect.left;
                        right = currentRect.right;

                        Rect mergedRect = new Rect(left, top, right, bottom);
                        resultRects.add(mergedRect);
                    }
                    else
                    {
                        resultRects.add(previousRect);
                    }

                    top = currentRect.top;
                    bottom = currentRect.bottom;
                    currentIndex = startIndex = j;
                }
            }

            // Closes the final run, which the loop leaves open.
            if (startIndex != currentIndex)
            {
                left = rectList.get(0).left;
                right = rectList.get(0).right;

                Rect lastMergedRect = new Rect(left, top, right, bottom);
                resultRects.add(lastMergedRect);
            }
            else
            {
                resultRects.add(rectList.get(rectList.size() - 1));
            }
        }

        return resultRects;
    }

    /**
     * Mirror of mergeVertically with the axes swapped: it groups by top and bottom, sorts by left
     * and extends right.
     */
    private static List<Rect> mergeHorizontally(List<Rect> rects)
    {
        SparseArray<List<Rect>> map = new SparseArray<>();
        List<Rect> resultRects = new ArrayList<>();
        for (Rect rect : rects)
        {
            int key = getKey(rect.top, rect.bottom);
            List<Rect> existingList = map.get(key);

            if (existingList == null)
            {
                existingList = new ArrayList<>();
                map.put(key, existingList);
            }

            existingList.add(rect);
        }

        for (int i = 0; i < map.size(); i++)
        {
            List<Rect> rectList = map.valueAt(i);

            if (rectList.size() == 1)
            {
                resultRects.add(rectList.get(0));
                continue;
            }

            Collections.sort(rectList, sRectComparatorByLeft);

            int left = rectList.get(0).left;
            int right = rectList.get(0).right;
            int startIndex = 0;
            int currentIndex = 0;
            int top, bottom = 0;

            for (int j = 1; j < rectList.size(); j++)
            {
                Rect previousRect = rectList.get(j - 1);
                Rect currentRect = rectList.get(j);


                if (NumberUtils.areIntersected(currentRect.left, currentRect.right, left, right))
                {
                    right = Math.max(right, currentRect.right);
                    currentIndex = j;
                }
                else
                {
                    // Same run-closing rule as in mergeVertically; top and bottom come from any
                    // member of the group.
                    if (startIndex != currentIndex)
                    {
                        top = currentRect.top;
                        bottom = currentRect.bottom;

                        Rect mergedRect = new Rect(left, top, right, bottom);
                        resultRects.add(mergedRect);
                    }
                    else
                    {
                        resultRects.add(previousRect);
                    }

                    left = currentRect.left;
                    right = currentRect.right;
                    currentIndex = startIndex = j;
                }
            }

            if (startIndex != currentIndex)
            {
                top = rectList.get(0).top;
                bottom = rectList.get(0).bottom;

                Rect lastMergedRect = new Rect(left, top, right, bottom);
                resultRects.add(lastMergedRect);
            }
            else
            {
                resultRects.add(rectList.get(rectList.size() - 1));
            }
        }

        return resultRects;
    }

    /**
     * Example: left 10 and right 200 give 100000 * 200 + 10 = 20000010.
     */
    private static int getKey(int first, int second)
    {
        return 1000 * 100 * second + first;
    }

    private RectangleUtils()
    {
    }


}
