/*
 * Wraps the WeChat open SDK for payment, login and web-page sharing. getApi creates one IWXAPI
 * from the application context on first use, and every request goes through it.
 * MyApplication.initSDK registers the app id on that same object. checkAppInstalled is a separate
 * package lookup.
 */
package www.yijiayouyun.com.yjyybgproject2.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;

public class WXUtils {
    //微信开放平台的AppID  发布时替换
    public static final String APP_ID = "wx0000000000000000";
    /**
     * Created by the first getApi call, which needs MyApplication's context to be set already.
     */
    private static IWXAPI api;

    public static IWXAPI getApi() {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(MyApplication.getContext(), APP_ID, true);
        }
        return api;
    }

    //调起微信支付  extData支付结果回调时原样带回
    public static void wxPay(JSONObject params, String extData) {
        PayReq req = new PayReq();
        // Each key is read as a string and copied unchanged; a missing key leaves that field null.
        req.appId = params.getString("appid");
        req.partnerId = params.getString("partnerid");
        req.prepayId = params.getString("prepayid");
        req.packageValue = params.getString("package");
        req.nonceStr = params.getString("noncestr");
        req.timeStamp = params.getString("timestamp");
        req.sign = params.getString("sign");
        req.extData = extData;
        getApi().sendReq(req);
    }

    public static void wxLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state value comes back with the login response, so the receiver can tell this
        // request apart.
        req.state = "wx_login";
        getApi().sendReq(req);
    }

    //scene 0好友  1朋友圈
    public static void shareWeb(String url, int scene, String title, String desc, Bitmap bitmap) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        if (bitmap != null) {
            // The thumbnail is scaled to 120 by 120 pixels into a new bitmap.
            msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, 120, 120, true));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The timestamp makes each transaction string distinct, so responses can be matched to
        // requests.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        // Only 1 selects the timeline; any other value, not just 0, shares to a chat.
        req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        getApi().sendReq(req);
    }

    public static boolean checkAppInstalled(Context context, String pkgName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // is the false case.
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
