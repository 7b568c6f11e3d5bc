package com.fenvetix.mpos.error;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenvetix.mpos.sdk.util.NoticeUi;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class NetworkErrorHandler {

  public static void showError(Context activity, Handler handler, Exception exception) {
    // Looper.prepare throws if this thread already has a Looper, so call this only from a worker
    // thread without one.
    Looper.prepare();
    if (exception instanceof IOException || exception instanceof ClientProtocolException)
      NoticeUi.showToast(activity, "连接服务器失败!", 1);
    else if (exception instanceof JSONException)
      NoticeUi.showToast(activity, "服务应答错误!", 1);
    else if (exception instanceof MposException) {
      // "U00010" goes to the handler as message -3. Every other MposException goes as message -2
      // carrying the exception.
      if (((MposException) exception).getErrorCode().equals("U00010")) {
        handler.sendEmptyMessage(-3);
      } else {
        Message msg = new Message();
        msg.what = -2;
        msg.obj = exception;
        handler.sendMessage(msg);
      }
    } else
      NoticeUi.showToast(activity, "当前网络不可用!", 1);
    // Looper.loop blocks until the looper is quit, so this method does not return before then.
    // It is quit once a long toast (3.5 s) has been shown and hidden, and the thread can end.
    new Handler().postDelayed(Looper.myLooper()::quitSafely, 5000);
    Looper.loop();
  }
}
