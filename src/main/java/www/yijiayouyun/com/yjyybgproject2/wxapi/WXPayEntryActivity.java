/*
 * Handles WeChat SDK callbacks. A fresh launch and a re-delivered intent both go to the shared API
 * from WXUtils, which calls back onResp. A successful payment tagged "agent_pay" is announced by
 * broadcast, and the screen finishes after every response.
 */
package www.yijiayouyun.com.yjyybgproject2.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import www.yijiayouyun.com.yjyybgproject2.utils.WXUtils;

//微信支付结果回调
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXUtils.getApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent in step with the intent being handled.
        setIntent(intent);
        WXUtils.getApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    /**
     * The PayResp cast is reached only after the type check succeeds, because && stops at the
     * first false operand; failed or other payments just finish.
     */
    @Override
    public void onResp(BaseResp resp) {
        //代理费支付成功  通知ApplyAgentActivity
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && resp.errCode == BaseResp.ErrCode.ERR_OK
                && "agent_pay".equals(((PayResp) resp).extData)) {
            sendBroadcast(new Intent("broadcast_msg_agent_payresult_notification"));
        }
        finish();
    }
}
