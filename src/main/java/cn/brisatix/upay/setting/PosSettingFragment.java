/*
 * Settings screen for choosing the card reader: it lists Bluetooth devices whose names start with
 * "L", shows the stored choice and saves a newly chosen device's address and name through
 * BlueToothManager. The first scan starts one second after the view is built. A pairing timeout
 * triggers another scan after the same delay.
 */
package cn.brisatix.upay.setting;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brisatix.upay.BlueToothManager;

public class PosSettingFragment  extends BlueToothBaseFragment {
    private ListView mListView;
    private ImageView mImageView;
    private View mSpace;
    private RelativeLayout mRlChosen;
    private TextView mTvChosen;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view=inflater.inflate(mRes.getLayout("upay_fragment_setting_pos"),container,false);
        initView(view);
        return view;
    }

    /**
     * mAdapter is set here, before any scan, because startSearching and the receiver both notify
     * it.
     */
    private void initView(View view){
        mRlChosen=(RelativeLayout)view.findViewById(mRes.getId("rlChosen"));

        mTvChosen= (TextView) view.findViewById(mRes.getId("tvChosen"));
        mImageView= (ImageView) view.findViewById(mRes.getId("imgRefresh"));
        mSpace=view.findViewById(mRes.getId("space"));
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSearch();
            }
        });
        mListView=(ListView)view.findViewById(mRes.getId("lvDevices"));
        mAdapter=new DevicesAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(onItemClickListener);
        setDefaultMac();
        // Waits one second and skips the scan if the fragment is no longer attached by then.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                if (isAdded()) startSearch();
            }
        }, 1000);
    }

    /**
     * The chosen row and its spacer are shown only when a reader name has been stored; with no
     * name, both are gone.
     */
    private void setDefaultMac(){
        String name =BlueToothManager.getMposName(getActivity());
        if(!TextUtils.isEmpty(name)){
            mRlChosen.setVisibility(View.VISIBLE);
            mSpace.setVisibility(View.VISIBLE);
            mTvChosen.setText(name);
        }else {
            mRlChosen.setVisibility(View.GONE);
            mSpace.setVisibility(View.GONE);
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Starts the loading animation, switches Bluetooth on if needed, then scans; onSearchFinish
     * stops the animation.
     */
    private void startSearch(){
        playAnim(mImageView);
        onBluetooth();
        startSearching();

    }

    /**
     * Saves the device as the reader and shows its name in the chosen row.
     */
    @Override
    void onBluetoothChosen(BluetoothDevice device) {
        mTvChosen.setText(device.getName());
        mRlChosen.setVisibility(View.VISIBLE);
        BlueToothManager.setMposMac(getActivity(),device.getAddress(),device.getName());

    }

    @Override
    String setBlueToothFilter() {
        return "L";
    }

    @Override
    void onSearchFinish() {
        mImageView.clearAnimation();
    }

    /**
     * Rescans one second later, again only if the fragment is still attached.
     */
    @Override
    void onPairFailed() {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                if (isAdded()) startSearch();
            }
        }, 1000);
    }
}
