/*
 * Runs the registration screen. doRegister checks the form, requestRegister sends the request
 * through mDataEngineContext and keeps its id, and onMessage handles only the reply with that id.
 * On success the activity sets RESULT_OK, finishes and opens UserDetailInfoActivity with
 * is_from_register set. The activity registers as a message listener in onResume, so replies reach
 * it only after that.
 */
package com.nortetec.worldscreen.phone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.ErrorCode;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.widget.HeaderButton;

public class RegisterActivity extends BaseActivity implements
        View.OnClickListener, DataEngineContext.OnMessageListener {

    private HeaderButton leftButton;

    private EditText mEmail;

    private EditText mNickname;

    private EditText mPsw;

    private EditText mPswConfirm;

    private Button mBtnConfirm;

    /**
     * Id of the latest registration request. 0 means none has been sent, so no earlier request
     * needs cancelling.
     */
    private int mRequestRegId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDataEngineContext != null) {
            mDataEngineContext.registerReceiver(this, this);
        }
    }

    /**
     * Builds the header with a back button, then inflates the form and caches its fields for
     * doRegister and requestRegister.
     */
    @Override
    public void initView() {
        // headerBack
        setHeaderBackgroundResource(R.drawable.header_gray_bg);
        setHeaderCenterViewText("注册");
        leftButton = new HeaderButton(this, R.drawable.header_back_blue_selector);
        setHeaderLeftView(leftButton);

        LinearLayout content = (LinearLayout) LinearLayout.inflate(this,
                R.layout.activity_register, null);

        mEmail = (EditText) content.findViewById(R.id.email);
        mNickname = (EditText) content.findViewById(R.id.nickname);
        mPsw = (EditText) content.findViewById(R.id.psw);
        mPswConfirm = (EditText) content.findViewById(R.id.psw_confirm);
        mBtnConfirm = (Button) content.findViewById(R.id.reg);

        setContent(content);
    }

    @Override
    public void initData() {
        mBtnConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Hides the soft keyboard before finishing, so it does not stay open over the previous
        // screen.
        if (leftButton.getId() == v.getId()) {
            CommonUtils.toggleKeyboard(this, null, false);
            finish();
        } else if (v.getId() == R.id.reg) {
            doRegister();
        }
    }

    /**
     * The checks run in a fixed order and only the first failure shows a toast. For example, an
     * empty email together with mismatched passwords shows only the empty-field message. Only a
     * form that passes every check is sent.
     */
    private void doRegister() {
        String email = mEmail.getText().toString();
        String nickname = mNickname.getText().toString();
        String password = mPsw.getText().toString();
        String confirmPassword = mPswConfirm.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)
                || TextUtils.isEmpty(confirmPassword)) {
            showToast("邮箱和密码不能为空");
        } else if (TextUtils.isEmpty(nickname)) {
            showToast("昵称不能为空");
        } else if (!CommonUtils.validateEmail(email)) {
            showToast("邮箱格式不正确");
        } else if (!TextUtils.equals(password, confirmPassword)) {
            showToast("两次输入的密码不一致");
        } else {
            requestRegister();
        }
    }

    /**
     * Cancels any earlier request before sending a new one, so repeated taps leave only the latest
     * id to match in onMessage. The fields are read again here rather than passed in from
     * doRegister.
     */
    private void requestRegister() {
        if (mRequestRegId != 0) {
            mDataEngineContext.cancelRequest(mRequestRegId);
        }
        mRequestRegId = mDataEngineContext.requestRegister(mEmail.getText()
                .toString(), mPsw.getText().toString(), mNickname.getText()
                .toString());
    }

    /**
     * A reply is acted on only when arg1 is SUCCESS, an object is attached, and its id matches the
     * latest request. arg2 equal to 1 then means success.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 105:
                if (msg.arg1 == ErrorCode.SUCCESS) {
                    Object obj = msg.obj;
                    if (obj == null) {
                        return;
                    }
                    int requestId = msg.getData().getInt("id");
                    if (requestId == mRequestRegId) {
                        int result = msg.arg2;
                        if (result == 1) {
                            // finish() only marks the activity for closing, so the following lines
                            // still run and open the detail page. setResult comes before finish so
                            // the caller receives RESULT_OK.
                            setResult(RESULT_OK);
                            showToast("注册成功");
                            CommonUtils.toggleKeyboard(this, null, false);
                            finish();
                            // 跳进详细信息页面
                            Intent intent = new Intent(this, UserDetailInfoActivity.class);
                            intent.putExtra("is_from_register", true);
                            startActivity(intent);
                        } else {
                            showToast("注册失败");
                        }
                    }

                }
                break;
        }
    }

    /**
     * Posted through mUIHandler so the toast is created on that handler's thread, whatever thread
     * calls this method.
     */
    private void showToast(final String msg) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }
}
