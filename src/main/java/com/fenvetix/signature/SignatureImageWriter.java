/*
 * Composes the uploaded signature slip: a white ARGB canvas the size of the signature_upload_bg
 * drawable receives that background, the label texts as one column, and the signature bitmap
 * centred below them. The result is written to filePath as a JPEG, and saveImage returns the file
 * if it exists afterwards, or null if closing the stream fails.
 */
package com.fenvetix.signature;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import com.fenvetix.mpos.sdk.util.ResourceLookup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class SignatureImageWriter {

    private Map<Integer, String> labels = null;
    private String filePath;

    private Bitmap signatureBitmap;
    private Context context;

    public SignatureImageWriter(Context context, Map<Integer, String> labels, Bitmap signatureBitmap, String filePath) {
        this.context = context;
        this.labels = labels;
        this.signatureBitmap = signatureBitmap;
        this.filePath = filePath;
    }

    public File saveImage() {
        Resources resources = context.getResources();
        InputStream is = resources.openRawResource(ResourceLookup.getResourceId(context, "drawable", "signature_upload_bg"));

        Bitmap bgBitmap = new BitmapDrawable(resources, is).getBitmap();
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap target = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        target.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas();
        canvas.setBitmap(target);
        canvas.drawBitmap(bgBitmap, 0.0F, 0.0F, null);

        Paint mPaint = new Paint();
        mPaint.setTextSize(32);
        mPaint.setTextSize(32);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.rgb(102, 102, 102));
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(3);

        // Fixed layout on the background: the first baseline is at (320, 218) and each further
        // label sits 88 px lower.
        int startX = 320;
        int startY = 218;
        int interval = 88;

        // The extra last iteration places the signature 25 px below the next free row; with 11
        // labels the last baseline is 218 + 10*88 = 1098, so the signature top is 1186 + 25 =
        // 1211. Labels are looked up by key i, so keys must run 0 to size-1.
        for (int i = 0; i < labels.size() + 1; i++) {
            if (i < labels.size()) {
                canvas.drawText(labels.get(i), startX, startY, mPaint);
                startY += interval;

            } else {
                // Horizontal centring; a signature wider than the background gives a negative x.
                int posX = (bgBitmap.getWidth() - signatureBitmap.getWidth()) / 2;

                canvas.drawBitmap(signatureBitmap, posX, startY + 25, null);
            }
        }
        File imgFile = new File(filePath);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imgFile);
            // Quality 30 on the 0 to 100 JPEG scale keeps the uploaded file small.
            target.compress(Bitmap.CompressFormat.JPEG, 30, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // The slip bitmap is recycled even when the stream could not be opened; nothing reads
            // it after this point.
            target.recycle();

            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                return null;
            }
        }

        // If the stream never opened and no older file exists at this path, null is returned.
        if (imgFile.exists())
            return imgFile;
        else
            return null;
    }
}
