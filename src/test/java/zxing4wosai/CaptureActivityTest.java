package zxing4wosai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    private static CaptureActivity open() {
        Intent intent = new Intent().putExtra("amount", 1250L).putExtra("arg_scan_landscape", false)
                .putExtra("arg_paytype", 0);
        return Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
    }

    @Test
    public void decodesAQrCodeFromAPreviewFrame() throws Exception {
        CaptureActivity activity = open();
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("281234567890123456", BarcodeFormat.QR_CODE, 300, 300);
        // NV21: the luminance plane, then the chroma half-plane (grey).
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean dark = x < code.getWidth() && y < code.getHeight() && code.get(x, y);
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertFalse(activity.isFinishing()); // a frame without a code is skipped
        shadowOf(camera).invokePreviewCallback(frame);

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(200, shadow.getResultCode());
        assertEquals(200, shadow.getResultIntent().getIntExtra("arg_result_scan_code", 0));
        assertEquals("281234567890123456", shadow.getResultIntent().getStringExtra("arg_scan_result"));
    }

    @Test
    public void backCancelsTheScan() {
        CaptureActivity activity = open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(400, shadowOf(activity).getResultCode());
        assertEquals(400, shadowOf(activity).getResultIntent().getIntExtra("arg_result_scan_code", 0));
    }
}
