/*
 * Shows a settings screen with a store-name header and a radio group that swaps a POS settings
 * fragment and a printer settings fragment in one container. Layouts and view ids are looked up by
 * name through mRes, and isPad chooses the tablet or phone layout. The POS fragment is shown
 * first, and each radio change replaces the container's fragment with a new instance.
 */
package cn.brisatix.upay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.brisatix.upay.setting.PosSettingFragment;
import cn.brisatix.upay.setting.PrinterSettingFragment;

public class SettingsActivity extends BaseActivity{

	private RadioGroup mRadioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mRes.getLayout(isPad?"upay_activity_setting":"upay_activity_setting_phone"));
		initView();
	}

	private void initView(){
		TextView tvStoreName = (TextView) findViewById(mRes.getId("tvStoreName"));
		Intent intent = getIntent();
		if (null!=intent&&intent.hasExtra("store_name")) {
			String storeName = intent.getStringExtra("store_name");
			if (!TextUtils.isEmpty(storeName)) {
				tvStoreName.setText(storeName);
			}
		}
		mRadioGroup = (RadioGroup) findViewById(mRes.getId("radioGroup"));
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switchFragment(checkedId);
			}
		});
		findViewById(mRes.getId("btnBack")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		switchFragment(mRes.getId("rbPos"));
	}

	private void switchFragment(int checkedId){
		Fragment fragment;
		// Any id other than rbPos selects the printer fragment.
		if (checkedId == mRes.getId("rbPos")) {
			fragment = new PosSettingFragment();
		} else {
			fragment = new PrinterSettingFragment();
		}
		getSupportFragmentManager().beginTransaction().replace(mRes.getId("rl_fragment_container"), fragment).commit();
	}

}
