// Stand-in for SpringView's DefaultHeader (com.liaoinstan.springview): only the members this app calls.
package com.liaoinstan.springview.container;

import android.content.Context;
import android.view.View;

/** Supplies the pull-down distance SpringView needs before it refreshes. */
public class DefaultHeader extends View {

    public DefaultHeader(Context context) {
        super(context);
    }

    /** Pull distance in pixels past which releasing refreshes. */
    public int getDragLimitHeight(View rootView) {
        return defaultLimit(getContext());
    }

    public static int defaultLimit(Context context) {
        return (int) (60 * context.getResources().getDisplayMetrics().density);
    }
}
