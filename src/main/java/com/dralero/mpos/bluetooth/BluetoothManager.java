/*
 * Drives the Android Bluetooth adapter for the card reader: it switches the adapter on, runs timed
 * device discovery and opens the RFCOMM connection. discovery records its arguments and
 * MODE_DISCOVERY first, because when the adapter is off it only registers DiscoveryReceiver, which
 * repeats the call once the adapter reports STATE_ON; connect likewise records its address and
 * MODE_CONNECT for that receiver. A successful ConnectThread calls connected, which moves the
 * socket and the state listener to the BluetoothConnection singleton, and write sends through that
 * singleton.
 */
package com.dralero.mpos.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.dralero.mpos.util.LogUtil;
import com.dralero.protocol.PosSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BluetoothManager {
  private static BluetoothManager instance = null;
  public static int INDEX_MPOS = 0x01; // 安全模块的设备类型是MPOS
 
  BluetoothAdapter adapter;
  Context context; // 应用程序上下文
  List<String> deviceList = new ArrayList<String>();
  /**
   * States 0, 2, 3, 4 and 5 are also used by BluetoothConnection; 4 and 5 set isBlueLost and 3
   * clears it.
   */
  public static final int STATE_DISCONNECT = 4; // 已经断开连接
  public static final int STATE_CONNECT_LOST = 5; // 连接断开
  public static final int STATE_NONE = 0; // 初始化什么都没做
  public static final int STATE_CONNECTING = 2; // 尝试发起连接的时候
  public static final int STATE_CONNECTED = 3; // 已经连接上远程设备
  private int state = STATE_NONE;
  private final String TAG = "BluetoothController";
  public static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
  private ConnectedThread mConnectedThread;
  CardReaderListener stateListener;
  SearchListener searchListener;
  int mode = 0; // 标记当前模式是连接还是搜索 默认为0 也就是不是连接也不是搜索
  /**
   * DiscoveryReceiver reads these modes to decide whether to repeat discovery or connect once the
   * adapter is on.
   */
  final int MODE_DISCOVERY = 0x01;
  final int MODE_CONNECT = 0x02;
  int searchDuration = 0;
  private DiscoveryReceiver receiver;
  String address;
  ConnectThread connectThread;
  public static boolean isBlueLost = false;

  private BluetoothManager() {
    adapter = BluetoothAdapter.getDefaultAdapter();
    state = STATE_NONE;
  }

  public static BluetoothManager getInstance() {
    if (instance == null) {
      instance = new BluetoothManager();
    }
    return instance;
  }

  /**
   * 开启蓝牙
   * 
   * @return true 如果蓝牙已经打开
   */
  public boolean openBluetooth() {
    // Returns false when it had to ask for the adapter to be enabled, because enable() only starts
    // the switch and the adapter is not ready on return.
    boolean result = false;
    if (!adapter.isEnabled()) {
      // 要求打开系统蓝牙
      adapter.enable();
    } else {
      // 已经打开
      result = true;
    }
    return result;

  }

  /**
   * 开始搜索外围设备
   */
  public void discovery(Context ctx, int duration, SearchListener listener) {
    searchListener = listener;
    mode = MODE_DISCOVERY;
    context = ctx;
    searchDuration = duration;
    // When the adapter is off, only the receiver is registered; its STATE_ON broadcast calls
    // discovery again with the values saved above.
    if (!openBluetooth()) {
      // 1. 判断蓝牙是否打开 如果没有打开 则打开
      // 蓝牙没有打开 刚打开蓝牙等广播吧
      this.registerReceiver(context);
      return;
    }
    // 如果蓝牙是已经打开的状态 则直接进行搜索 ，只要注册/取消注册即可
    this.unregisterReceiver();
    this.registerReceiver(context);
    deviceList.clear();
    // startDiscovery returns at once; the timeout task started below ends the search after
    // duration seconds on its own thread.
    adapter.startDiscovery();
    // 到时后停止搜索
    new Thread(new DiscoveryTimeoutTask(this, duration, listener)).start();
  }

  /**
   * 连接到外围设备
   * 
   * @param address 蓝牙地址
   * @param listener 状态改变后的跟踪
   */
  public synchronized void connect(String address, CardReaderListener listener) {
    // 来连接蓝牙远程设备
    // 直接连接
    this.stateListener = listener;
    mode = MODE_CONNECT;
    this.address = address;
    LogUtil.info(TAG, "connect to: " + address);
    BluetoothDevice device = this.adapter.getRemoteDevice(address);
    if (device == null) {
      setState(BluetoothManager.STATE_DISCONNECT);
      return;
    } else {
      // An attempt still in progress is cancelled; closing its socket makes its blocking connect()
      // fail, so that thread then reports STATE_DISCONNECT.
      if (state == BluetoothManager.STATE_CONNECTING && connectThread != null) {
        connectThread.cancel();
        connectThread = null;
      }
      connectThread = new ConnectThread(this, device);
      connectThread.start();
      setState(BluetoothManager.STATE_CONNECTING);
    }
  }

  /**
   * Set the current state of the connection
   * 
   * @param newState An integer defining the current connection state
   */
  synchronized void setState(int newState) {
    // Runs under the manager lock, and the listener is called while that lock is held, on
    // whichever thread changed the state.
    if (newState == BluetoothManager.STATE_CONNECTED) {
      isBlueLost = false;
    }
    if (newState == BluetoothManager.STATE_DISCONNECT
        || newState == BluetoothManager.STATE_CONNECT_LOST) {
      isBlueLost = true;
    }
    this.state = newState;
    // 因为状态变化的回调函数在监听列表中 所以需要通知蓝牙外围的连接状态
    if (this.stateListener != null) {
      this.stateListener.onStateChange(newState);
    }

    LogUtil.info(TAG, "setState() " + state + " -> " + newState + ":" + state);
  }

  /**
   * Start the ConnectedThread to begin managing a Bluetooth connection
   * 
   * @param socket The BluetoothSocket on which the connection was made
   * @param device The BluetoothDevice that has been connected
   */
  public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
    LogUtil.info(TAG, "connected");
    // ConnectThread sets connectThread to null before calling this, so the cancel below does not
    // close the new socket. The listener is set before the socket because setSocket reports
    // STATE_CONNECTED through it; this manager's own state field is not changed here.
    if (connectThread != null) {
      connectThread.cancel();
      connectThread = null;
    }
    BluetoothConnection.getInstance().setListener(this.stateListener);
    BluetoothConnection.getInstance().setSocket(socket);

  }

  /**
   * 停止搜索
   */

  public synchronized void stopDiscovery() {
    // The receiver is unregistered only while a search is running.
    if (adapter.isDiscovering()) {
      adapter.cancelDiscovery();
      this.unregisterReceiver();
    }
  }

  /**
   * 关闭蓝牙
   */
  public void closeBluetooth() {
    stop();
    if (adapter.isEnabled()) {
      adapter.disable();
    }
  }

  /**
   * Registers through the context field, which discovery sets before calling this; nothing happens
   * while a receiver is already registered.
   */
  private void registerReceiver(Context ctx) {
    IntentFilter filter = new IntentFilter(); // 广播过滤器
    filter.addAction(BluetoothDevice.ACTION_FOUND);
    filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    if (receiver == null) {
      receiver = new DiscoveryReceiver(this);
      context.registerReceiver(receiver, filter);
    }
  }

  final void unregisterReceiver() {
    if (receiver != null) {
      context.unregisterReceiver(receiver);
      receiver = null;
    }
  }

  /**
   * Cancels a pending connect, stops BluetoothConnection, then reports STATE_NONE here as well, so
   * a listener shared with the connection can be told STATE_NONE twice.
   */
  public void stop() {
    LogUtil.info(TAG, "stop");
    if (connectThread != null) {
      connectThread.cancel();
      connectThread = null;

    }
    BluetoothConnection.getInstance().stop();
    setState(STATE_NONE);
  }

  /**
   * 返回当前状态
   * 
   * @return 当前状态
   */
  public int getState() {
    return state;
  }

  public void write(byte[] out) {
    // Create temporary object
    BluetoothConnection connection;
    // Synchronize a copy of the connection that connected() hands the socket to
    synchronized (this) {
      connection = BluetoothConnection.getInstance();
    }
    // Frames queued before this request, and the last response, are discarded before the bytes are
    // sent.
    if (PosSession.responseQueue != null) {
      PosSession.responseQueue.clear();
      PosSession.lastResponse = null;
    }
    // Perform the write unsynchronized
    connection.write(out);
  }

  /**
   * Same framing as BluetoothConnection.openRead and run by ConnectedThread, but here any read
   * failure reports STATE_CONNECT_LOST and frames are queued without logging.
   */
  public void openRead(InputStream inputStream) {
    LogUtil.debug(TAG, "BEGIN mConnectedThread");
    while (true) {
      try {
        // 有两个步骤 首先是解析出报文的长度 之后读出正确的字符数
        byte[] tempPacketStart = new byte[2]; // 保存报文开始的字节
        byte[] tempPacketLen = new byte[4];// 保存报文长度的字节
        while (true) {
          // 读取报文
          // 读取包头
          tempPacketStart = new byte[] { tempPacketStart[1], readFully(inputStream, 1)[0] };
          if ((byte) 0x55 == tempPacketStart[0] && (0xAA == (tempPacketStart[1] & 0xff))) {// 得到正确的包头
            // 得到包头数据 之后得到数据 长度是不够的
            tempPacketLen = readFully(inputStream, 4);
            // Little-endian length of the command plus data; the 3 added below covers the LRC,
            // 0xCC and 0x33, e.g. a field of 05 00 means 8 more bytes.
            int len = (tempPacketLen[3] << 8 & 0xff00) | (tempPacketLen[2] & 0xff);
            len += 3;// 是因为包长度不包括LRC 终止码和0xcc
            byte[] tempPacketBody = new byte[len];// 声明数据部分的空间
            byte[] tempPacketlistChecksum;// LRC 截止符 canle
            tempPacketlistChecksum = readFully(inputStream, len);
            // 检查包是否是以0xcc 0x33结束
            if (204 == (tempPacketlistChecksum[tempPacketlistChecksum.length - 2] & 0xff)
                && 51 == tempPacketlistChecksum[tempPacketlistChecksum.length - 1]) {
              // 数据正常 返回
              int totalLen =
                  tempPacketStart.length + tempPacketLen.length + tempPacketlistChecksum.length;
              byte[] data = new byte[totalLen];
              // 正确 将各部分拼接成完整报文
              System.arraycopy(tempPacketStart, 0, data, 0, 2);
              System.arraycopy(tempPacketLen, 0, data, 2, 4);
              System.arraycopy(tempPacketlistChecksum, 0, data, 6, tempPacketlistChecksum.length);
              PosSession.responseQueue.add(data);
              break;
            }
          }
        }
      } catch (IOException e) {
        // 远程设备异常断开连接
        if (LogUtil.getLevel() != Log.VERBOSE) {
          e.printStackTrace();
        }
        setState(STATE_CONNECT_LOST);
        break;
      }
    }
  }

  /**
   * Each read uses a buffer sized to the bytes still missing, so result fills in order and the
   * loop stops at exactly count; e.g. count 4 may arrive as 1 byte and then 3.
   */
  private byte[] readFully(InputStream inputStream, int count) throws IOException {
    byte[] result = new byte[count];
    byte[] tempBuffer = new byte[count];
    int totalSpilt = count;
    int offset = 0;
    while (totalSpilt != 0) {
      int realCount = inputStream.read(tempBuffer);
      if (realCount < 0) {
        throw new IOException("stream closed");
      }
      totalSpilt -= realCount;
      System.arraycopy(tempBuffer, 0, result, offset, realCount);
      offset += realCount;
      tempBuffer = new byte[totalSpilt];
    }
    return result;
  }
}
