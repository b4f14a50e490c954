/*
 * Result of a secure-area lookup: how the area is covered, and the view states that make it up.
 */
package com.jalvibex.library.privacy;

import java.util.List;

public class SecureViewsArea {
    public final SecureViewsAreaType    AreaType;
    public final List<ViewState>        States;

    public SecureViewsArea(SecureViewsAreaType areaType, List<ViewState> states) {
        AreaType = areaType;
        States   = states;
    }
}
