/*
 * Runs as a started service that, once an hour, reads every row from FenveTixDB and uploads each
 * through NetworkManager.syncToServer. It deletes a row when the reply code is accepted.
 * onStartCommand launches a SyncThread, which sleeps before its first pass, so nothing is sent
 * until an hour after start. All SyncThreads share the db helper and the isRunning flag.
 */
package cn.brisatix.upay.db;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.brisatix.upay.bean.Data;
import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.network.NetworkManager;
import cn.brisatix.upay.util.LogUtil;

import java.util.Calendar;
import java.util.List;

public class SyncService extends Service {
	private final String TAG = getClass().getSimpleName();
	private FenveTixDB db;
	/**
	 * Volatile so that SyncThread sees the write made in onDestroy. The flag is checked only
	 * between passes, after the hour's sleep.
	 */
	private volatile boolean isRunning = true;

	@Override
	public void onCreate() {
		super.onCreate();
		db = new FenveTixDB(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				new SyncThread().start();
			}
		}).start();
		return super.onStartCommand(intent, flags, startId);
	}

	class SyncThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (isRunning) {
				try {
					LogUtil.e(TAG, "----同步线程运行SyncThread------" + Calendar.getInstance().getTime());
					// 3600000 ms is one hour. Any exception later in the pass, including one from
					// syncToServer, is caught below and the loop goes on.
					sleep(3600000);
					List<Data> list = db.query();
					int size = list.size();
					LogUtil.e(TAG, "----查询数据库：数据条数--" + size + "----" + Calendar.getInstance().getTime());
					if (size > 0) {
						loopSync(size, list);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	// 从列表末尾向前逐条上传，成功或重复的记录从本地删除
	private void loopSync(int i, List<Data> list) {
		// Recursion walks the indexes from size-1 down to 0, pausing 3 seconds before every step
		// including the last. For example, size 3 visits 2, 1 and 0, then -1 ends it.
		i--;
		LogUtil.e(TAG, "----数据索引:--" + i + "----");
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (0 <= i) {
			Data data = list.get(i);
			LogUtil.e(TAG, "----上传到服务器---");
			HttpResult result = NetworkManager.syncToServer(data);
			LogUtil.e(TAG, "----应答码---" + result.getCode() + "----");
			// Rows answered with any other code stay in the table for the next hourly pass.
			if (50003 == result.getCode() || 10000 == result.getCode()) {
				LogUtil.e(TAG, "----删除本条记录------");
				db.delete(data.getId());
			}
			loopSync(i, list);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
	}
}
