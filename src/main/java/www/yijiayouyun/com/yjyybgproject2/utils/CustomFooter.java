/*
 * Uses the library's default SpringView footer but reports a drag limit height of -50.
 */
package www.yijiayouyun.com.yjyybgproject2.utils;

import android.content.Context;
import android.view.View;

import com.liaoinstan.springview.container.DefaultFooter;

public class CustomFooter extends DefaultFooter {

    public CustomFooter(Context context) {
        super(context);
    }

    @Override
    public int getDragLimitHeight(View rootView) {
        return -50;
    }

}
