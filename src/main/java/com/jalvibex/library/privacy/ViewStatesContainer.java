/*
 * Base for per-view and per-scroll-container records, holding their view-state timeline in a list
 * that starts empty.
 */
package com.jalvibex.library.privacy;

import java.util.ArrayList;
import java.util.List;

public class ViewStatesContainer {
    final List<ViewState> States = new ArrayList<>();
}
