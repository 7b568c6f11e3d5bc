/*
 * Base fragment for choosing a Bluetooth device. It scans, lists the bonded and discovered devices
 * whose names start with a prefix set by the subclass, pairs an unpaired device when tapped and
 * hands the final choice to the subclass. onCreate fixes the prefix and registers a broadcast
 * receiver, so the subclass must set mAdapter before startSearching runs or a found-device
 * broadcast arrives. Pairing calls createBond by reflection while a worker thread polls the bonded
 * set and posts the result to a handler. The handler dismisses the progress dialog and then calls
 * onBluetoothChosen or onPairFailed.
 */
package cn.brisatix.upay.setting;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.brisatix.upay.util.ResManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public  abstract   class  BlueToothBaseFragment  extends Fragment{

    /**
     * The default adapter is taken when the fragment is constructed, and every scan, bond check
     * and enable call goes through it.
     */
    protected BluetoothAdapter bluetoothAdapter =BluetoothAdapter.getDefaultAdapter();
    /**
     * Rows in insertion order: after each startSearching the bonded matches come first, then
     * discovered matches as they arrive.
     */
    protected ArrayList<BluetoothDevice> mList=new ArrayList<>();
    protected DevicesAdapter mAdapter;
    /**
     * Name prefix returned by setBlueToothFilter; being static, it is shared by every instance and
     * holds the value from whichever fragment ran onCreate last.
     */
    static String BLUETOOTH_FILTER;
    /**
     * A new dialog is created for each pairing attempt, and the handler dismisses the most recent
     * one.
     */
    private ProgressDialog mPairDialog;
    protected ResManager mRes;

   /**
    * ResManager needs the activity, so it is built here rather than at field init; the prefix is
    * set before the receiver is registered because filterDevices reads it for every found device.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       mRes=new ResManager(getActivity().getPackageName());
      BLUETOOTH_FILTER=setBlueToothFilter();
      registBlueToothReceiver();


   }
    /**
     * Returns the device-name prefix to match; an empty string accepts any device with a non-empty
     * name.
     */
    abstract String setBlueToothFilter();


      /**
       * Turns Bluetooth on without asking the user; enable only begins the switch, so the radio
       * may still be starting when a scan follows right after.
       */
      protected void onBluetooth() {

        if (!bluetoothAdapter.isEnabled()) {

            bluetoothAdapter.enable();

        }
    }

    /**
     * Asks the system, through its confirmation dialog, to make this device visible to others for
     * 300 seconds.
     */
    protected void makeDiscoverable() {
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);

        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);

        startActivity(discoverableIntent);
    }

   /**
    * Subscribes to five broadcasts, but onReceive acts only on device found and discovery
    * finished; the registration lasts until onDestroy.
    */
   private void registBlueToothReceiver(){
       IntentFilter intentFilter=new IntentFilter(BluetoothDevice.ACTION_FOUND);
       intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
       intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
       intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
       intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
       getActivity().registerReceiver(myReceiver, intentFilter);
   }

    /**
     * Cancelling first restarts any scan already running; the list is rebuilt from the bonded set
     * so known devices appear at once, and the receiver appends discovered ones.
     */
    protected void startSearching(){
        bluetoothAdapter.cancelDiscovery();
        bluetoothAdapter.startDiscovery();
        mList.clear();
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        if(null!=bondedDevices&&bondedDevices.size()>0){
            for(BluetoothDevice d:bondedDevices){
                if (filterDevices(d.getName())){
                    mList.add(d);
                }
            }
        }
        mAdapter.notifyDataSetChanged();

    }

    /**
     * BluetoothDevice equality is by address, so a device reported twice, or one already listed as
     * bonded, is added only once.
     */
    private BroadcastReceiver myReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
           if(BluetoothDevice.ACTION_FOUND.equals(action)){
               BluetoothDevice device =intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
               // getName can be null for a device that has not reported a name; filterDevices
               // rejects it, so such devices are never listed.
               if (filterDevices(device.getName())&&mList.indexOf(device)==-1){
                   mList.add(device);
               }
               mAdapter.notifyDataSetChanged();
           }else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
              onSearchFinish();
           }
        }
    };
    abstract void onSearchFinish();

    protected void playAnim(ImageView imageView){
        Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(),mRes.getAnim("brisatix_img_loading"));
        operatingAnim.setInterpolator(new DecelerateInterpolator());
        imageView.startAnimation(operatingAnim);
    }

    /**
     * An unpaired device starts pairing, and the choice waits for the pair handler; a bonded
     * device is chosen at once.
     */
    protected AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BluetoothDevice item = mAdapter.getItem(position);
            if (!isPaired(item)) {
                pairDevice(item);

            } else {
                onBluetoothChosen(item);
            }
            mAdapter.notifyDataSetChanged();
        }
    };
     abstract void onBluetoothChosen(BluetoothDevice device);
    /**
     * The dialog and poll thread start before createBond, so even if the reflective call throws,
     * the thread times out after 10 seconds and the failure path runs.
     */
    private void pairDevice(BluetoothDevice device){
            showPairProgress(device);
            // start bonding through reflection on createBond
            try {
                Method method = device.getClass().getMethod("createBond");
                method.invoke(device);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
    private void showPairProgress(BluetoothDevice device){
        mPairDialog=new ProgressDialog(getActivity());
        mPairDialog.setCanceledOnTouchOutside(false);
        mPairDialog.setTitle("蓝牙配对");
        mPairDialog.setMessage("正在与蓝牙设备"+device.getName()+"配对中");
        mPairDialog.show();
        new PairThread(device).start();
    }
     // polls the bonded devices until the device is paired or 10 seconds have passed
     class PairThread extends Thread{
        private BluetoothDevice device;
        private boolean isPaired=false;
        /**
         * The start time is taken when the thread object is built, just before start, so the limit
         * counts from when the dialog appears.
         */
        private long start=System.currentTimeMillis();
         PairThread(BluetoothDevice d){
            device=d;
        }
        @Override
        public void run() {
            super.run();
            // Loops without sleeping and re-reads the bonded set on each pass; a bond found at 3
            // seconds sends message 0 with the device, while no bond by 10000 ms sends message 1
            // and returns.
            while (!isPaired){
                long end =System.currentTimeMillis();
                long time = end - start;
                if (time>1000*10){
                    mPairHandle.sendEmptyMessage(1);
                    isPaired=true;
                    return;
                }
                isPaired=isPaired(device);
                if (isPaired){
                    Message message = mPairHandle.obtainMessage();
                    message.what=0;
                    message.obj=device;
                    mPairHandle.sendMessage(message);
                }
            }

        }
    }
     abstract void onPairFailed();
    /**
     * The Handler takes the looper of the thread that constructs the fragment, so PairThread's
     * messages are handled there rather than on the worker thread.
     */
    private Handler mPairHandle=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The screen was left while pairing, so there is no page to show the result on.
            if (!isAdded()) {
                return false;
            }
            // what 0 is a confirmed bond with the device in obj; every other value is treated as
            // the timeout, and only 1 is ever sent.
            switch (msg.what){
                case 0:
                    mPairDialog.dismiss();
                    onBluetoothChosen((BluetoothDevice) msg.obj);
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    mPairDialog.dismiss();
                    // The toast tells the user pairing may have failed and to pair in the Android
                    // system Bluetooth settings.
                    Toast.makeText(getActivity(), "配对可能失败,请到android系统蓝牙设置进行配对",Toast.LENGTH_LONG).show();
                    onPairFailed();

            }
            return false;
        }
    });
     /**
      * Compares MAC addresses against the current bonded set; a null or empty set counts as not
      * paired.
      */
     private boolean isPaired(BluetoothDevice device){
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        if (null != bondedDevices&&bondedDevices.size()>0){
            for(BluetoothDevice d:bondedDevices){
                if(d.getAddress().equals(device.getAddress())){
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * With prefix "L", "LX-01" passes while "MX-01" and an unnamed device do not; with prefix ""
     * every named device passes.
     */
    private boolean filterDevices(String name){
            return !TextUtils.isEmpty(name)&&name.startsWith(BLUETOOTH_FILTER);

    }
     /**
      * Reads mList directly, so changes show after notifyDataSetChanged.
      */
     class DevicesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public BluetoothDevice getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are reused, and the holder keeps the two text views so findViewById runs
            // once per row view.
            if(null==convertView){
                holder=new ViewHolder();
                convertView=getActivity().getLayoutInflater().inflate(mRes.getLayout("upay_item_bluetooth"),null);
                holder.name= (TextView) convertView.findViewById(mRes.getId("name"));
                holder.state= (TextView) convertView.findViewById(mRes.getId("state"));
                convertView.setTag(holder);
            }else {
                holder= (ViewHolder) convertView.getTag();
            }
            BluetoothDevice item = getItem(position);
            holder.name.setText(item.getName());
            // Bond state is read again on every bind, so a row updates after pairing once the list
            // is notified.
            holder.state.setText(isBonded(item.getAddress())?"已配对":"未配对");
            return convertView;
        }

        class ViewHolder{
            TextView name,state;
        }
    }
    private boolean isBonded(String mac){
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        if (null != bondedDevices&&bondedDevices.size()>0){
            ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<>(bondedDevices);
            for(BluetoothDevice d:bluetoothDevices){
                if(d.getAddress().equals(mac)){
                    return true;
                }
            }
        }
        return false;
    }

   /**
    * Unregisters the receiver that onCreate registered.
    */
   @Override
   public void onDestroy() {
       super.onDestroy();
       if(null!=myReceiver){
           getActivity().unregisterReceiver(myReceiver);
       }
   }
}
