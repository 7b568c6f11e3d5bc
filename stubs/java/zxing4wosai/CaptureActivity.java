/*
 * Stand-in for zxing4wosai.CaptureActivity, the code scanner that no registry serves. It shows the
 * camera preview, decodes each preview frame (NV21) with zxing core and returns the first code it
 * reads: result code 200 with arg_scan_result (the text) and arg_result_scan_code 200; the back key
 * returns 400 (arg_result_scan_code 400). Extras: amount (cents) and arg_paytype (0 Alipay,
 * 1 WeChat) are shown under the preview, arg_scan_landscape turns the screen to landscape.
 */
package zxing4wosai;

import java.io.IOException;
import java.util.Locale;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    private SurfaceHolder holder;
    private boolean landscape;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        landscape = intent.getBooleanExtra("arg_scan_landscape", false);
        setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        long amount = intent.getLongExtra("amount", 0);
        String payType = intent.getIntExtra("arg_paytype", 0) == 1 ? "微信" : "支付宝";

        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        TextView hint = new TextView(this);
        hint.setText(String.format(Locale.US, "请扫描顾客的%s付款码\n¥%d.%02d", payType, amount / 100, amount % 100));
        hint.setTextColor(Color.WHITE);
        hint.setBackgroundColor(Color.argb(160, 0, 0, 0));
        hint.setGravity(Gravity.CENTER);
        FrameLayout root = new FrameLayout(this);
        root.addView(preview);
        root.addView(hint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        // The back camera's sensor lies sideways: turn the preview upright in portrait.
        camera.setDisplayOrientation(landscape ? 0 : 90);
        camera.setPreviewCallback(this);
        if (holder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            return;
        }
        camera.startPreview();
    }

    /** Decodes the frame's luminance (its first width x height bytes); a frame without a code is skipped. */
    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
            frameCamera.setPreviewCallback(null); // one code a scan
            finishWith(200, text);
        } catch (ReaderException e) {
            reader.reset();
        }
    }

    @Override
    public void onBackPressed() {
        finishWith(400, null);
    }

    private void finishWith(int code, String text) {
        Intent data = new Intent();
        data.putExtra("arg_result_scan_code", code);
        data.putExtra("arg_scan_result", text);
        setResult(code, data);
        finish();
    }
}
