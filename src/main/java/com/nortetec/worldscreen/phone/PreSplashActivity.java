/*
 * Initializes push with this activity, then starts SplashActivity and finishes. A launching intent
 * with an ArticleId above 0 is redirected to SplashActivity with its extras intact. Any other
 * launch gets a new, empty intent.
 */
package com.nortetec.worldscreen.phone;

import android.content.Intent;
import android.os.Bundle;

import com.nortetec.worldscreen.phone.util.PushUtils;

/**
 * 项目初次打开时，进行一些必要的初始化以后，加载SplashActivity
 */
public class PreSplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushUtils.initPush(this);
        loadNextActivity();
    }

    @Override
    public void initView() {
    }

    @Override
    public void initData() {
    }

    private void loadNextActivity() {

        Intent intent = this.getIntent();
        // Reusing the launching intent, rather than building a new one, is what keeps its extras
        // for SplashActivity.
        if (intent != null
                && intent.getIntExtra("ArticleId", 0) > 0) {
            // 有推送消息的话要保存，传递到后面
            intent.setClass(this, SplashActivity.class);

        } else {
            intent = new Intent(this, SplashActivity.class);
        }

        startActivity(intent);
        finish();
    }
}
