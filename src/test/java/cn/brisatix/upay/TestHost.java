package cn.brisatix.upay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import zxing4wosai.CaptureActivity;

/** The tests' cashier app: it calls UpayTask as a host does and keeps what its callback gets. */
public class TestHost {
	public static final String STORE = "store001", APP = "app001", KEY = "key001secret";

	public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	public final UpayTask task = new UpayTask(activity);
	public final List<UpayResult> results = new CopyOnWriteArrayList<>();

	/** An order of the stand-in backend's merchant, or of none when store is false. */
	public static OrderInfo order(long amount, PayMethod method, boolean store) throws UpayException {
		OrderInfo info = new OrderInfo();
		if (store) {
			info.setMerchantId(STORE);
		}
		info.setAppId(APP);
		info.setSign(KEY);
		info.setOrderId("m-" + System.nanoTime());
		info.setOperId("op1");
		info.setAmount(amount);
		info.setSubject("tea");
		info.setPayMethod(method);
		return info;
	}

	/** Runs a checkout or a revoke and opens the cashier screen that UpayTask starts. */
	public MainActivity cashier(OrderInfo info, boolean checkout) throws InterruptedException {
		if (checkout) {
			task.checkout(info, results::add);
		} else {
			task.revoke(info, results::add);
		}
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	/** Opens the screen that from started for a result. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the result of the finished screen back to the one that started it, as Android does. */
	public static void returnResult(Activity to, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws a stroke on the pad of the signature screen. */
	public static void sign(Activity signature) {
		ViewGroup pad = signature.findViewById(R.id.layout);
		View view = pad.getChildAt(pad.getChildCount() - 1);
		long now = SystemClock.uptimeMillis();
		int[] strokes = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < strokes.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + i, strokes[i], 20 + 40 * i, 20 + 10 * i, 0));
		}
	}

	/** Runs the main looper until done holds; network answers and the order queries come on other threads. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Opens the scanner that pay started and shows its camera the buyer's code, or cancels it when code is null. */
	public static void scan(Activity pay, String code) throws WriterException {
		CaptureActivity capture = next(pay, CaptureActivity.class);
		if (code == null) {
			capture.onBackPressed();
		} else {
			Camera camera = ReflectionHelpers.getField(capture, "camera");
			shadowOf(camera).invokePreviewCallback(frame(code, camera.getParameters().getPreviewSize()));
		}
		returnResult(pay, capture);
	}

	/** An NV21 preview frame showing code as a QR code. */
	public static byte[] frame(String code, Camera.Size size) throws WriterException {
		BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.height, size.height);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (x < qr.getWidth() && qr.get(x, y) ? 0 : 255);
			}
		}
		return frame;
	}
}
