/*
 * Holds the one socket link to the card reader. setSocket gives a connected socket to a new
 * IoThread and reports STATE_CONNECTED, write hands outgoing bytes to that thread, and openRead
 * cuts the incoming stream into frames that it queues on PosSession.responseQueue. Every state
 * change goes through setState, which updates isBlueLost and notifies the listener, so setListener
 * has to be called before setSocket for the connected event to reach anyone.
 */
package com.dralero.mpos.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.LogUtil;
import com.dralero.protocol.PosSession;

import java.io.IOException;
import java.io.InputStream;

public class BluetoothConnection {
  // 获取当前的socket
  // 获取当前的连接状态
  private static BluetoothConnection instance = new BluetoothConnection();

  public int getState() {
    return state;
  }

  private BluetoothSocket socket;
  private int state = 0;
  private CardReaderListener listener;
  /**
   * Set by stop() and cleared by setSocket; while it is true, a read failure in openRead ends
   * reading without reporting STATE_CONNECT_LOST.
   */
  boolean stopped = false;
  private IoThread ioThread;
  public static boolean isBlueLost = false;
  String logTag = "BluetoothIO";
  public static BluetoothConnection getInstance() {
    if (instance == null) {
      instance = new BluetoothConnection();
    }
    return instance;
  }

  private BluetoothConnection() {

  }

  public BluetoothSocket getSocket() {
    return this.socket;
  }

  public void setListener(CardReaderListener listener) {
    this.listener = listener;
  }

  /**
   * Cancels any earlier IO thread before starting a new one, so one thread serves the link; a null
   * socket throws and changes nothing.
   */
  public void setSocket(BluetoothSocket socket) {
    if (socket != null) {
      this.socket = socket;
      stopped = false;
      if (ioThread != null) {
        ioThread.cancel();
      }
      ioThread = null;
      ioThread = new IoThread(this, socket);
      ioThread.start();
      setState(BluetoothManager.STATE_CONNECTED);
    } else {
      throw new NullPointerException();
    }
  }

  public void write(byte[] out) {
    IoThread thread;
    synchronized (this) {
      thread = this.ioThread;
    }
    thread.write(out);
  }

  public void openRead(InputStream inputStream) {
    LogUtil.debug(logTag, "BEGIN mConnectedThread");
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
            // Bytes 2 and 3 hold the length, low byte first; e.g. 05 00 gives 5, and adding 3 for
            // the LRC and terminator means 8 more bytes are read.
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
              LogUtil.info(logTag, HexUtil.bytesToHex(data));
              PosSession.responseQueue.add(data);
              // Leaves only the inner loop, so the next frame starts with fresh buffers; a frame
              // that does not end in 0xCC 0x33 is dropped and the header search goes on.
              break;
            }
          }
        }
      } catch (IOException e) {
        // 远程设备异常断开连接
        if (LogUtil.getLevel() != Log.VERBOSE) {
          e.printStackTrace();
        }
        if (!stopped) {
          this.setState(BluetoothManager.STATE_CONNECT_LOST);
        }
        break;
      }
    }
  }

  /**
   * Blocks until exactly count bytes arrive; end of stream throws IOException, which openRead
   * treats as a lost connection.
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

      if (realCount <= (result.length - offset)) {
        System.arraycopy(tempBuffer, 0, result, offset, realCount);
        offset += realCount;
        // The buffer shrinks to the bytes still missing; e.g. count 4 with a first read of 3
        // leaves a one-byte buffer.
        tempBuffer = new byte[totalSpilt];
      }
    }
    return result;
  }

  public void stop() {
    // 关闭当前的连接
    LogUtil.info(logTag, "stop");
    stopped = true;
    if (ioThread != null) {
      ioThread.cancel();
      ioThread = null;
    }
    setState(BluetoothManager.STATE_NONE);
  }

  final void setState(int state) {
    LogUtil.info(getClass(), "state" + state);
    if (state == BluetoothManager.STATE_CONNECTED) {
      isBlueLost = false;
    }
    if (state == BluetoothManager.STATE_DISCONNECT || state == BluetoothManager.STATE_CONNECT_LOST) {
      isBlueLost = true;
    }
    this.state = state;
    if (listener != null) {
      listener.onStateChange(state);
    }

  }
}
