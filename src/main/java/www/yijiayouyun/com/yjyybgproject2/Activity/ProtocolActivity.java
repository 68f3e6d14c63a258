/*
 * Shows the service agreement dialog when created, with agree and reject buttons and two links
 * that open the user and privacy documents in WebActivity. Agreeing stores "is_agree" as "1" and
 * moves to ToolMainActivity. Rejecting asks for confirmation and then closes the task's
 * activities.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import www.yijiayouyun.com.yjyybgproject2.Dialog.ProtocolDialog;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;

public class ProtocolActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);
        // The dialog is a shared instance configured with an empty message and the two button
        // labels, then created for this activity.
        ProtocolDialog.getInstace().message("").sure("同意").cancle("拒绝").setOnTipItemClickListener(new ProtocolDialog.OnTipItemClickListener() {
            @Override
            public void cancleClick() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ProtocolActivity.this);
                builder.setMessage("如不同意将无法继续使用抖米");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProtocolDialog.getInstace().dismiss();
                        // finishAffinity closes this activity and every activity below it in the
                        // same task.
                        finishAffinity();
                    }
                });
                // The neutral button only closes the alert, which leaves the agreement dialog
                // open.
                builder.setNeutralButton("取消", null);
                builder.create().show();
            }

            @Override
            public void sureClick() {
                // Acceptance is saved in shared preferences under "is_agree".
                SPUtil.putString("is_agree", "1", ProtocolActivity.this);
                startActivity(new Intent(ProtocolActivity.this, ToolMainActivity.class));
                // Finishing keeps Back from returning to the agreement screen.
                finish();
            }

            @Override
            public void userClick() {
                Intent intent = new Intent(ProtocolActivity.this, WebActivity.class);
                intent.putExtra("load_url", "https://docs.backend.example/#tici_server_protocol");
                startActivity(intent);
            }

            @Override
            public void termsClick() {
                Intent intent = new Intent(ProtocolActivity.this, WebActivity.class);
                intent.putExtra("load_url", "https://docs.backend.example/#tici_private_protocol");
                startActivity(intent);
            }
        }).create(this);
    }


}
