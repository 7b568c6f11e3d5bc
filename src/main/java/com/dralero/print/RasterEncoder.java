/*
 * Converts an Android Bitmap into ESC/POS bit-image commands, one command for each 8-pixel-high
 * strip. encodeBitmap calls splitIntoStrips, which first calls scaleBitmap. It then encodes each
 * strip column by column into the static buffer, which is replaced for every strip. The returned
 * list keeps the strips top to bottom, and ReceiptPrinter joins them with concat before sending.
 */
package com.dralero.print;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.dralero.mpos.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class RasterEncoder {
    
    private static int printerWidth = 384;//打印纸的宽度
    private static int whiteColor = 0xFFFFFFFF; // 白色
    private static int blackColor = 0xFF000000; // 黑色
    private static int scaleWidth = 192; // 缩放后的宽度

    private static ByteArrayOutputStream buffer;
    
    public static ArrayList<byte[]> encodeBitmap(Bitmap bitmap){
    	
    	// 对图片进行分割
    	Bitmap[] bitmaps = splitIntoStrips(bitmap);
    	
    	// 存储将要返回的byte数组的list
    	ArrayList<byte[]> byteList = new ArrayList<>();
    	
    	// 依次进行编码
    	for (int j = 0; j < bitmaps.length; j++) {
    		System.out.println("piece" + bitmaps.length + ";;" + j);
    		
    		// 声明一个字节输出流
    		buffer = new ByteArrayOutputStream();
    		
    		// 依次获取图片的宽度和每条的高度
    		int width = bitmaps[j].getWidth(); 
    		int height = bitmaps[j].getHeight(); 
    		
            // ESC * 位图指令头，列数为条的宽度
            buffer.write(0x1b);
            buffer.write(0x2a);
            // Mode 0 is the 8-dot single-density form of ESC *, which matches the one byte per
            // column written below.
            buffer.write(0x00);//mode
            // nL, nH give the strip's width in columns, 192 for a scaled image; the loop writes
            // one byte per pixel column.
            buffer.write(width & 0xff);
            buffer.write(width >> 8);

            // 每列8个点打包成一个字节，超出条高度的点按白色处理
            for (int x = 0; x < width; x++) {
                // Packs the top 8 rows of column x into one byte, with row 0 in the most
                // significant bit: a column dark only in rows 0 and 2 gives 0x80 + 0x20 = 0xA0.
                int value = 0;
                for (int y = 0; y < 8; y++) {
                    // Rows at or past the strip's height occur only in a short last strip; they
                    // read as white and add no bit.
                    int color = (y < height) ? bitmaps[j].getPixel(x, y) : 0xFFFFFF;
                    color = color & 0xFFFFFF;
                    // Alpha is dropped and the packed RGB integer is compared, so red dominates:
                    // 0x7FFFFF counts as dark and sets a bit, while 0x810000 counts as light.
                    if (color > 0x808080) {
                        value += 0;
                    } else {
                        value += (0x80 >> y);
                    }
                }
                buffer.write(value);
            }
            byteList.add(buffer.toByteArray());
            try {
				buffer.flush();
				buffer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        


        return byteList;
    }

    /**
     * 缩放后按8像素的高度把图片切成若干条
     */
    private static Bitmap[] splitIntoStrips(Bitmap bitmap) {
        // 压缩
        bitmap = scaleBitmap(bitmap);
        int h = bitmap.getHeight();
        int w = bitmap.getWidth();
        
        int num = 0;
        
        // Ceiling of h/8: h = 64 gives 8 strips, and h = 20 gives 3.
        if(h % 8 == 0){
        	num = h / 8;
        }else{
        	num = h / 8 + 1;
        }
        
        LogUtil.debug("piece", num+"=="+h+"=="+w);
        
        Bitmap[] piece = new Bitmap[num];
        
        for (int i = 0; i < num; i++) {
        	
        	//把不能被八整除的分割成一块
        	if((i + 1) * 8 > h){
        		// The last strip keeps the leftover rows; with h = 20, i = 2 gives a 4-row strip
        		// starting at y = 16.
        		piece[i] = Bitmap.createBitmap(bitmap, 0, i * 8, w, h - (i * 8));
        	}else{
        		piece[i] = Bitmap.createBitmap(bitmap, 0, i * 8, w, 8);
        	}
        	
		}
        
        return piece;
    }

    /**
     * 宽度不小于scaleWidth时，缩放到scaleWidth宽、scaleWidth/3高
     */
    private static Bitmap scaleBitmap(Bitmap origin) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        if (width < scaleWidth) {
            return origin;
        }
        // These locals shadow the static scaleWidth, so the field is read as
        // RasterEncoder.scaleWidth.
        float scaleWidth = 1.f;
        float scaleHeight = 1.f;
        if (width >= RasterEncoder.scaleWidth) { 
            scaleWidth = ((float) RasterEncoder.scaleWidth) / width;
            // Height is set to 64 rows whatever the aspect ratio: 400x300 becomes 192x64, which
            // splitIntoStrips cuts into exactly 8 strips. Images narrower than 192 keep their
            // size.
            scaleHeight = ((float) (RasterEncoder.scaleWidth / 3)) / height;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
    }

 }
