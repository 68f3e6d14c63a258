// Stand-in for SpringView's DefaultFooter (com.liaoinstan.springview): only the members this app calls.
package com.liaoinstan.springview.container;

import android.content.Context;
import android.view.View;

/** Supplies the pull-up distance SpringView needs before it loads more. */
public class DefaultFooter extends View {

    public DefaultFooter(Context context) {
        super(context);
    }

    /** Pull distance in pixels past which releasing loads more. */
    public int getDragLimitHeight(View rootView) {
        return DefaultHeader.defaultLimit(getContext());
    }
}
