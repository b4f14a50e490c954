package com.libraries.html;

import android.text.Html;

public class MGHtml {
    /** The plain text of an HTML fragment ("" for null), with its entities decoded. */
    public static String decodeText(String html) {
        return html == null ? "" : Html.fromHtml(html).toString();
    }
}
