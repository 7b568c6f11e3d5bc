/*
 * Settings screen for choosing a printer. A toggle shows or hides the device list, which holds
 * every bonded or discovered device with a non-empty name, because the prefix is empty. The stored
 * printer name is shown at start, and choosing a device saves its address and name through
 * BlueToothManager. A scan starts in onViewCreated whether or not the list is visible, and again
 * each time the toggle is switched on or the refresh icon is tapped.
 */
package cn.brisatix.upay.setting;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brisatix.upay.BlueToothManager;
import cn.brisatix.upay.widget.togglebtn.ToggleButton;

public class PrinterSettingFragment extends BlueToothBaseFragment {
    private ToggleButton mToggle;
    private ListView mListView;
    private ImageView mImageView;
    private RelativeLayout mRlChosen;
    private TextView mTvChosen;
    private LinearLayout mlayout;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(mRes.getLayout("upay_fragment_setting_printer"),container,false);
        initView(view);
        return view;
    }
    /**
     * Rescans at once after a pairing timeout.
     */
    @Override
    void onPairFailed() {
        startSearch();
    }

    private void initView(View view){
        mToggle=(ToggleButton)view.findViewById(mRes.getId("tbPrinter"));
        mlayout=(LinearLayout)view.findViewById(mRes.getId("llBlueTooth"));
        // Switching off only hides the list and leaves any scan running; switching on shows the
        // list and starts a new scan.
        mToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean state) {
                if (!state) {

                    mlayout.setVisibility(View.GONE);
                } else {
                    mlayout.setVisibility(View.VISIBLE);
                    startSearch();

                }
            }
        });

        mRlChosen= (RelativeLayout) view.findViewById(mRes.getId("rlChosen"));
        mTvChosen=(TextView )view.findViewById(mRes.getId("tvChosen"));
        mImageView=(ImageView)view.findViewById(mRes.getId("imgRefresh"));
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
        // The list starts hidden until the toggle is switched on.
        mlayout.setVisibility(View.GONE);
        setDefaultMac();
    }

    /**
     * The chosen row is shown only if a printer name has been stored.
     */
    private void setDefaultMac(){
        String name =BlueToothManager.getPrinterName(getActivity());
        if(!TextUtils.isEmpty(name)){
            mRlChosen.setVisibility(View.VISIBLE);
            mTvChosen.setText(name);
        }else {
            mRlChosen.setVisibility(View.GONE);
        }

    }
    /**
     * Runs after onCreateView, so the views and mAdapter that startSearching uses already exist.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startSearch();
    }

    /**
     * Starts the loading animation, switches Bluetooth on if needed, then scans.
     */
    private void startSearch(){
        playAnim(mImageView);
        onBluetooth();
        startSearching();


    }

    /**
     * Saves the device as the printer and shows its name in the chosen row.
     */
    @Override
    void onBluetoothChosen(BluetoothDevice device) {
        mTvChosen.setText(device.getName());
        mRlChosen.setVisibility(View.VISIBLE);
        mTvChosen.setText(device.getName());
        BlueToothManager.setPrinterMac(getActivity(),device.getAddress(),device.getName());

    }

    /**
     * An empty prefix lets filterDevices accept any device with a non-empty name.
     */
    @Override
    String setBlueToothFilter() {
        return "";
    }

    /**
     * Stops the refresh animation once discovery ends, whether or not anything was found.
     */
    @Override
    void onSearchFinish() {
        mImageView.clearAnimation();
    }

}
