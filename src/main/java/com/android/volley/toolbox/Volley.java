package com.android.volley.toolbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.android.volley.RequestQueue;

import java.io.File;

/**
 * Helper class that is used to provide references to initialized RequestQueues.
 */


public class Volley {

    /**
     * 建立一个默认的缓存目录并初始化RequestQueue.
     * @param context 应用情景
     * @param stack 明确的HTTP堆栈，如果为null用默认的
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
        //文件存放的目录
        File cacheDir = new File(context.getCacheDir(), "volley");

        // Fallback user agent, kept when the package lookup throws NameNotFoundException, which is
        // ignored.
        String userAgent = "volley/0";
        try {
            String packageName = context.getPackageName();
            //获得包管理器
            PackageManager pm = context.getPackageManager();
            //获得包信息
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            //获得版本
            userAgent = packageName + "/" + info.versionCode;
        } catch (NameNotFoundException e) {
        }
        //如果没有给出HTTP栈 从sdk版本支持的情况下选取最好的栈
        if (stack == null) {
            // API 9 and above use HurlStack. Below that, AndroidHttpClient is created with
            // userAgent, which is used nowhere else.
            if (Build.VERSION.SDK_INT >= 9) {
                //内部默认实现的HTTP栈
                stack = new HurlStack();
            } else {
                //小于2.3的 HTTP栈
                stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
            }
        }
        //网络访问类
        BasicNetwork network = new BasicNetwork(stack);
        //请求缓存队列，指定存放的目录和网络访问类
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
        //开启请求队列的线程
        queue.start();
        //返回队列
        return queue;
    }

    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newRequestQueue(Context context) {
        // A null stack makes the other overload pick one by SDK level.
        return newRequestQueue(context, null);
    }
}
