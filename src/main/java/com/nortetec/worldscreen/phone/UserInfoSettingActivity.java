/*
 * Edits one user-info field picked by the "info_type" extra, prefilled from "info_type_value".
 * Type 2 uses a two-row layout with a check mark on the chosen row; every other type uses a text
 * box with a tip line. The field result holds the current value across initView, the row taps and
 * save. Save rejects an empty value, and for type 3 a value CommonUtils.isMobileNum refuses, with
 * a toast; otherwise it returns the value as "info_detail" with RESULT_OK. Back returns
 * RESULT_CANCELED.
 */
package com.nortetec.worldscreen.phone;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.widget.HeaderButton;

public class UserInfoSettingActivity extends BaseActivity implements
		View.OnClickListener {

	private HeaderButton leftButton;
	private HeaderButton mRightButton;// 保存

	private RelativeLayout mManRL;
	private ImageView mManIv;
	private RelativeLayout mWomanRL;
	private ImageView mWomanIv;
	private TextView mTextView;
	private int mType;// nickname 1; sex2 ; tel3; address4; city5;

	private EditText mEditText;
	/**
	 * Replaced by the "info_type_value" extra in initView, which may be null when that extra is
	 * absent.
	 */
	private String result = "";

	@Override
	public void initView() {
		setHeaderBackgroundResource(R.drawable.header_gray_bg);
		setHeaderCenterViewText(getString(R.string.user_detail_info_title));
		leftButton = new HeaderButton(this, R.drawable.header_back_blue_selector);
		setHeaderLeftView(leftButton);
		mRightButton = new HeaderButton(this, getString(R.string.save));
		mRightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_header_right));
		setHeaderRightView(mRightButton);

		Intent intent = getIntent();
		LinearLayout content;
		if (intent != null) {
			// A missing type gives -1, which uses the text layout and keeps the default title.
			mType = intent.getIntExtra("info_type", -1);
			result = intent.getStringExtra("info_type_value");
		}
		
		//性别
		if (mType == 2) {
			content = (LinearLayout) LinearLayout.inflate(this,
					R.layout.activity_user_info_setting_sex, null);
			mManRL = (RelativeLayout) content
					.findViewById(R.id.user_info_setting_sex_man_rl);
			mManIv = (ImageView) content
					.findViewById(R.id.user_info_setting_sex_man_iv);
			mWomanRL = (RelativeLayout) content
					.findViewById(R.id.user_info_setting_sex_woman_rl);
			mWomanIv = (ImageView) content
					.findViewById(R.id.user_info_setting_sex_woman_iv);
			mManRL.setOnClickListener(this);
			mWomanRL.setOnClickListener(this);
			
			// Only the male string checks the male row; any other value, null included, checks the
			// female row.
			if (getString(R.string.male).equals(result)) {
				mManIv.setVisibility(View.VISIBLE);
				mWomanIv.setVisibility(View.INVISIBLE);
			} else {
				mManIv.setVisibility(View.INVISIBLE);
				mWomanIv.setVisibility(View.VISIBLE);
			}
		} else {
			content = (LinearLayout) LinearLayout.inflate(this,
					R.layout.activity_user_info_setting, null);
			mEditText = (EditText) content
					.findViewById(R.id.user_info_setting_et);
			mTextView = (TextView) content
					.findViewById(R.id.user_info_setting_tv);
			mEditText.setText(result);
			// Puts the cursor at the end, e.g. "abc" gives position 3; empty or null gives 0.
			mEditText.setSelection(TextUtils.isEmpty(result) ? 0 : result.length());
		}

		// Runs after the layout is chosen, overriding the default title and, for text types,
		// setting the tip under the box.
		switch (mType) {
		case 1:
			setHeaderCenterViewText(getString(R.string.user_center_nickname2));
			mTextView
					.setText(getString(R.string.user_info_setting_tips_nickname));
			break;

		case 2:
			setHeaderCenterViewText(getString(R.string.user_detail_info_sex2));
			break;

		case 3:
			setHeaderCenterViewText(getString(R.string.user_detail_info_tel2));
			mTextView.setText(getString(R.string.user_info_setting_tips_tel));
			break;

		case 4:
			setHeaderCenterViewText(getString(R.string.user_detail_info_address2));
			mTextView
					.setText(getString(R.string.user_info_setting_tips_address));
			break;

		case 5:
			setHeaderCenterViewText(getString(R.string.user_detail_info_city2));
			mTextView.setText(getString(R.string.user_info_setting_tips_city));
			break;
		default:
			break;
		}

		setContent(content);
	}

	@Override
	public void initData() {

	}

	@Override
	public void onClick(View v) {
		//判断左按钮
		if (leftButton.getId() == v.getId()) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else if (mRightButton.getId() == v.getId()) { //判断右按钮
			// For type 2 result already holds the value set by the row taps or the extra.
			if (mType != 2) {
				result = mEditText.getText().toString().trim();
			}
			setResultToFrom(result);
		} else { // 判断男女
			switch (v.getId()) {
			case R.id.user_info_setting_sex_man_rl:
				result = getString(R.string.male);
				mManIv.setVisibility(View.VISIBLE);
				mWomanIv.setVisibility(View.INVISIBLE);
				break;

			case R.id.user_info_setting_sex_woman_rl:
				result = getString(R.string.female);
				mManIv.setVisibility(View.INVISIBLE);
				mWomanIv.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	}

	private void setResultToFrom(String str) {
		Intent intent;
		String typeStr = "";

		// typeStr fills the toast messages; an unknown type leaves it empty.
		switch (mType) {
		case 1:
			typeStr = "昵称";
			break;

		case 2:
			typeStr = "性别";
			break;

		case 3:
			typeStr = "联系电话";
			break;

		case 4:
			typeStr = "地址";
			break;

		case 5:
			typeStr = "城市";
			break;
		default:
			break;
		}
		// 判空
		if (TextUtils.isEmpty(str)) {
			Toast.makeText(this,
					String.format(getString(R.string.user_info_setting_tips_rnot_null), typeStr),
					1000).show();
		} else if (mType == 3 && !CommonUtils.isMobileNum(str)) { // 判断电话号
			Toast.makeText(this, "请输入正确的" + typeStr, 1000).show();
		} else { // 都对
			intent = new Intent();
			// The caller reads the new value from "info_detail".
			intent.putExtra("info_detail", str);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

}
