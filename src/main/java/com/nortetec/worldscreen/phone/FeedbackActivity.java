/*
 * Feedback form with an email field, pre-filled with the logged-in user's name, and a content
 * field. The right header button checks both fields and sends at most one request at a time.
 * onMessage matches the reply by id, shows a toast, and closes the screen only when the server
 * message equals the expected success text. Destroying the screen cancels any pending request and
 * unregisters the listener.
 */
package com.nortetec.worldscreen.phone;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.ErrorCode;
import com.nortetec.worldscreen.phone.engine.res.PostFeedbackRes;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.widget.HeaderButton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @comment 意见反馈
 */
public class FeedbackActivity extends BaseActivity implements
        DataEngineContext.OnMessageListener, View.OnClickListener {

    /**
     * Obtained in initData. onResume and onDestroy check it for null.
     */
    private DataEngineContext mDataEngineContext;

    private HeaderButton mLeftButton;
    private HeaderButton mRightButton;
    private EditText mSubjectEditText;
    private EditText mContentEditText;

    /**
     * 0 means no request is pending. Every matching reply, successful or not, sets it back to 0.
     */
    private int mRequestFeedbackId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView() {
        setHeaderBackgroundResource(R.drawable.header_gray_bg);
        setHeaderCenterViewText(getString(R.string.setting_feedback));
        mLeftButton = new HeaderButton(this, R.drawable.header_back_blue_selector);
        setHeaderLeftView(mLeftButton);
        mRightButton = new HeaderButton(this, getString(R.string.feedback_send));
        mRightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_header_right));
        setHeaderRightView(mRightButton);

        LinearLayout mainLayout = (LinearLayout)LinearLayout.inflate(this, R.layout.activity_feedback, null);
        mSubjectEditText = (EditText)mainLayout.findViewById(R.id.subject);
        mContentEditText = (EditText)mainLayout.findViewById(R.id.content);

        mLeftButton.setOnClickListener(this);
        mRightButton.setOnClickListener(this);
        setContent(mainLayout);
    }

    @Override
    public void initData() {
        this.mDataEngineContext = DataEngineContext.getInstance(this);
        if (mDataEngineContext.getUserInfo() != null) {
            // The pre-filled name must still pass the email check in doFeedback, so a name that is
            // not an email has to be edited first.
            mSubjectEditText.setText(mDataEngineContext.getUserInfo().UserName);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDataEngineContext != null) {
            mDataEngineContext.registerReceiver(this, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDataEngineContext != null) {
            if (mRequestFeedbackId != 0) {
                mDataEngineContext.cancelRequest(mRequestFeedbackId);
                mRequestFeedbackId = 0;
            }
            mDataEngineContext.unregisterReceiver(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (mLeftButton.getId() == v.getId()) {
        	// Hides the keyboard before leaving or sending.
        	CommonUtils.toggleKeyboard(this, null, false);
            finish();
        } else if (mRightButton.getId() == v.getId()) {
        	CommonUtils.toggleKeyboard(this, null, false);
            doFeedback();
        }
    }

    private void doFeedback() {
        String userNameStr = mSubjectEditText.getText().toString();
        // The subject field holds the email address, checked with CommonUtils.validateEmail. A
        // failed check shows a toast and sends nothing.
        if (CommonUtils.validateEmail(userNameStr) == false) {
            postToast("请先输入有效邮箱后再提交");
            return;
        }

        String feedbackMsg = mContentEditText.getText().toString();
        if (TextUtils.isEmpty(feedbackMsg)) {
            postToast("请先输入反馈意见后再提交");
            return;
        }

        // Taps while a request is pending do nothing, which blocks duplicate submissions.
        if (mRequestFeedbackId == 0) {
            mRequestFeedbackId = mDataEngineContext.requestFeedback(-1, userNameStr, feedbackMsg);
        }
    }

    private boolean isEmail(String strEmail) {
        String strPattern = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";

        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(strEmail);
        return m.matches();

    }

    private void postToast(final String msg) {
    	// Posting through the edit box's handler runs the toast on the UI thread from any caller.
    	mSubjectEditText.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(FeedbackActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads one byte at a time until -1 and decodes with the platform default charset. The stream
     * is not closed here.
     */
    public static String inputStream2String(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = -1;
        while ((i = is.read()) != -1) {
            baos.write(i);
        }
        return baos.toString();
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 101:
                // A reply counts as successful only when arg1 is SUCCESS and obj is present; otherwise a
                // failure toast is shown, and a matching id is reset so the user can send again.
                boolean success = msg.arg1 == ErrorCode.SUCCESS && msg.obj != null;
                if (success == false) {
                    if (msg.getData().getInt("id") == mRequestFeedbackId) {
                        mRequestFeedbackId = 0;
                    }
                    postToast(getString(R.string.setting_feedback_send_failed));
                    return;
                }
                // Only a reply to the current request can succeed, and only if its message equals
                // the expected text exactly; any other text counts as a failure.
                if (msg.getData().getInt("id") == mRequestFeedbackId) {
                    mRequestFeedbackId = 0;
                    PostFeedbackRes feedback = (PostFeedbackRes) msg.obj;
                    if (feedback != null) {
                        String msgStr = feedback.getMessage();
                        if (msgStr != null && "提交成功".compareTo(msgStr) == 0) {
                            postToast(getString(R.string.setting_feedback_send_success));
                            // The toast is posted before finish, so it still appears after the
                            // screen closes.
                            finish();
                        } else {
                            postToast(getString(R.string.setting_feedback_send_failed));
                        }
                    } else {
                        postToast(getString(R.string.setting_feedback_send_failed));
                    }
                }
                break;
        }
    }
}
