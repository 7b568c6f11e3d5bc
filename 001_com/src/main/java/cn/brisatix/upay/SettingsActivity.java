package cn.brisatix.upay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.brisatix.upay.setting.OtherSettingFragment;
import cn.brisatix.upay.setting.PosSettingFragment;
import cn.brisatix.upay.setting.SettingFragment;
import cn.brisatix.upay.util.ResourceHelper;

/**
 * Shows the store name and switches between the POS and other-settings fragments through the radio
 * group.
 */
public class SettingsActivity extends FragmentActivity {

    private ResourceHelper res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res=new ResourceHelper(getPackageName());
        setContentView(res.getLayout("upay_activity_setting"));
        initViews();
    }

    private void initViews() {
        TextView tvStoreName=(TextView) findViewById(res.getId("tvStoreName"));
        Intent intent=getIntent();
        if (null!=intent&&intent.hasExtra("store_name")){
            String storeName=intent.getStringExtra("store_name");
            // An empty or missing name leaves the layout's own text in place.
            if(!TextUtils.isEmpty(storeName)) {
                tvStoreName.setText(storeName);
            }
        }
        radioGroup = (RadioGroup) findViewById(res.getId("radioGroup"));
        radioGroup.setOnCheckedChangeListener(new TabCheckedListener(this));
        findViewById(res.getId("btnBack")).setOnClickListener(new BackClickListener(this));
        // The POS fragment is shown first. This call does not check the rbPos button itself.
        showFragment(res.getId("rbPos"));
    }

    private RadioGroup radioGroup;

    /**
     * Any id other than rbPos shows the other-settings fragment. Every switch replaces the
     * fragment with a new instance and does not add it to the back stack, so Back leaves the
     * activity.
     */
    final void showFragment(int checkedId) {
        SettingFragment newFragment;
        if (checkedId == res.getId("rbPos")) {
            newFragment = new PosSettingFragment();
        }else{
            newFragment = new OtherSettingFragment();
        }
        getSupportFragmentManager().beginTransaction()
                .replace(res.getId("rl_fragment_container"), newFragment)
                .commit();
    }

}
