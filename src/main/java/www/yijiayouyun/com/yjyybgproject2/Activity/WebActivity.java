/*
 * Shows the page named by the "load_url" extra in a WebView with JavaScript enabled, and copies
 * each page title the WebView reports into the nav bar title.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.R;

//显示load_url的网页  标题显示在导航栏
public class WebActivity extends BaseActivity {
    private WebView web_view;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_web);
        super.onCreate(savedInstanceState);
        web_view = findViewById(R.id.web_view);
        web_view.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        web_view.setWebViewClient(new WebViewClient());
        web_view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Fires again for each page loaded, so the nav title follows navigation within the
                // WebView.
                tv_nav_title.setText(title);
            }
        });
        web_view.loadUrl(getIntent().getStringExtra("load_url"));
    }
}
