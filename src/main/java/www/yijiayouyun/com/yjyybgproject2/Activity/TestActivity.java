/*
 * Displays the activity_test layout and looks up five TextView buttons from it without attaching
 * any listeners; onResume and onPause only forward to BaseActivity.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.R;

public class TestActivity extends BaseActivity {

    private TextView kaiping_btn;
    private  TextView chaping_btn;
    private TextView banner_btn;
    private TextView jilishipin_btn;
    private TextView xinxiliu_btn;
    private int count=0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout is set before super.onCreate, as in the other screens, so BaseActivity's
        // setup runs with the views already attached.
        setContentView(R.layout.activity_test);
        super.onCreate(savedInstanceState);
        kaiping_btn=findViewById(R.id.kaiping_btn);
        chaping_btn=findViewById(R.id.chaping_btn);
        banner_btn=findViewById(R.id.banner_btn);
        jilishipin_btn=findViewById(R.id.jilishipin_btn);
        xinxiliu_btn=findViewById(R.id.xinxiliu_btn);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

}
