/*
 * Turns a byte-keyed receipt field map and an optional signature bitmap into one byte stream and
 * writes it to the BluetoothConnection singleton. print either builds a full receipt through
 * printReceipt or, when there is no field map, sends only the rasterized image. printReceipt
 * collects segments from TextCommandEncoder, LabelValueLine, EscPosCommands and RasterEncoder in a
 * list and joins them with concat. It writes them once, then blocks the calling thread for two
 * seconds before calling the PrintCallback. Field text comes from the map, labels from the labels
 * table, and the chip-card lines from the static AppState fields.
 */
package com.dralero.print;

import android.content.Context;
import android.graphics.Bitmap;

import com.dralero.mpos.bluetooth.BluetoothConnection;
import com.fenvetix.mpos.sdk.util.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public  class ReceiptPrinter {
	
	
	// 打印结束的回调
	private PrintCallback callback;
	public int printCount = 0;

	// 打印显示的标签
	private Map<Byte, String> labels;
	
    CommandEncoder encoder ;
	
	Context context;
	
	/**
	 * callback must be non-null, because printReceipt always ends by calling it.
	 */
	public ReceiptPrinter(PrintCallback callback,final Context context) {
		super();
		this.callback = callback;
		this.context = context;
		encoder = new TextCommandEncoder();
		initLabels();
	}

	private void initLabels(){
    	// Keys are receipt field ids. A label ending in a newline puts the value on the next line,
    	// and one ending in a newline plus two spaces also indents it; key 0x02 prints its label
    	// line, then two spaces and the value.
    	labels = new HashMap<>();
    	labels.put((byte) 0x01, "商户名(MERCHANT NAME):\n");
        labels.put((byte) 0x02, "商户编号(MERCHANT NO):\n  ");
        labels.put((byte) 0x03, "终端号(TERMIANL NO):\n  ");
        labels.put((byte) 0x0a, "操作员号(OPERATOR NO):");
        labels.put((byte) 0x0b, "卡号(CARD NO):\n");
        labels.put((byte) 0x0c, "卡类型(CARD TYPE):");
        labels.put((byte) 0x0d, "有效期(EXP DATE):");
        labels.put((byte) 0x0e, "交易类型(TRANS TYPE):\n");
        labels.put((byte) 0x07, "批次号(BATCH NO):");
        labels.put((byte) 0x05, "凭证号(VOUCHER NO):");
        labels.put((byte) 0x10, "授权码(AUTH NO):");
        labels.put((byte) 0x11, "参考号(REFER NO):");
        labels.put((byte) 0x09, "日期/时间(DATE/TIME):\n  ");
        labels.put((byte) 0x13, "交易金额(AMOUNT):\n");
    }
	
	/**
	 * Works in two passes: it sums the lengths to size the result exactly, then copies each array
	 * at the running offset. An empty list gives an empty array, and a null element throws.
	 */
	public static byte[] concat(List<byte[]> bytes) {
		int length = 0;
		for (byte[] b : bytes) {
			length += b.length;
		}

		byte[] result = new byte[length];
		int offset = 0;
		for (byte[] b : bytes) {
			System.arraycopy(b, 0, result, offset, b.length);
			offset += b.length;
        }
		return result;
	}
	
    // 延时后回调打印结束
    private void finishAfterDelay() {
        // Runs on the caller's thread, so printReceipt returns only after the 2000 ms pause; an
        // interrupt skips onPrintFinished.
        try {
			Thread.sleep(2000);
			callback.onPrintFinished();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Non-null params print the full receipt and later fire the callback. Null params send only
	 * the raster of img, which must then be non-null; paperType is ignored and the callback is
	 * never fired.
	 */
	public void print(Map<Byte, String> params, Bitmap img, int paperType) {
		if (params != null) {
			printReceipt(params, img, paperType);
		} else {
            ArrayList<byte[]> byteArrayList = RasterEncoder.encodeBitmap(img);
            byte[] content = concat(byteArrayList);
			BluetoothConnection.getInstance().write(content);
		}	
	}

	/**
	 * Fields print in the map's own iteration order, so the layout follows whatever order the
	 * caller's map type gives. The map must hold key 0x0e, because it is read for every field
	 * outside the first group and the skipped keys, and again for the amount.
	 */
	private void printReceipt(Map<Byte, String> receipt, Bitmap signImage,int paperType) {
        List<byte[]> bytesList = new ArrayList<>();
        bytesList.add(EscPosCommands.EMPHASIS_STYLE_FIRST);
        bytesList.add(EscPosCommands.EMPHASIS_STYLE_SECOND);
        bytesList.add(EscPosCommands.lineSpacing(0x19));
        bytesList.add(encoder.encodeStyled("\nPOS签购单\n", true, Alignment.CENTER, FontSize.HEIGHT_WIDTH_DOUBLE));

        LabelValueLine line = null;

        // Keys 0x12, 0x3b and 0x14 are skipped here because they print at fixed places after the
        // loop; 0x10 is also skipped when field 0x0e contains 消费撤销.
        for (Map.Entry<Byte, String> entry : receipt.entrySet()) {
            // Keys 0x01, 0x0e, 0x13 and 0x0b print their label alone in the plain style. The code
            // then switches back to the emphasis pair and falls through to print the value in
            // double size below.
            if (entry.getKey() == 0x01 || entry.getKey() == 0x0e || entry.getKey() == 0x13 || entry.getKey() == 0x0b) {
                bytesList.add(EscPosCommands.PLAIN_STYLE_FIRST);
                bytesList.add(EscPosCommands.PLAIN_STYLE_SECOND);
                bytesList.add(encoder.encodePlain(labels.get(entry.getKey())));
                bytesList.add(EscPosCommands.EMPHASIS_STYLE_FIRST);
                bytesList.add(EscPosCommands.EMPHASIS_STYLE_SECOND);
            } else if(entry.getKey() == 0x12 || entry.getKey() == 0x3b || entry.getKey() == 0x14 || (receipt.get((byte) 0x0e).contains("消费撤销") && entry.getKey() == 0x10)){
            	// 撤销小票不打印授权码
            	continue;
    		} else {
    			// All other keys print label and value on one plain LabelValueLine and skip the
    			// double-size code; a key missing from labels prints the text null as its label.
    			bytesList.add(EscPosCommands.PLAIN_STYLE_FIRST);
                bytesList.add(EscPosCommands.PLAIN_STYLE_SECOND);
    			line = new LabelValueLine(labels.get(entry.getKey()), entry.getValue());
    			bytesList.add(line.toBytes());
    			continue;
    		}
            // On a void receipt, where field 0x0e contains 消费撤销, the amount gets a minus sign: the
            // value 12.00 prints as RMB -12.00.
            if (entry.getKey() == 0x13) {
                if (receipt.get((byte) 0x0e).contains("消费撤销")) {
                    bytesList.add(encoder.encodeStyled("RMB -" + entry.getValue() + "\n", true, null, FontSize.HEIGHT_WIDTH_DOUBLE));
                } else {
                    bytesList.add(encoder.encodeStyled("RMB " + entry.getValue() + "\n", true, null, FontSize.HEIGHT_WIDTH_DOUBLE));
                }
            } else if(entry.getKey() == 0x0b){
            	// posEntryMode "051" (IC card) appends " /C" and any other value " /S"; posEntryMode must be
            	// non-null.
            	if (AppState.cardState.posEntryMode.equals("051")) {
                	bytesList.add(encoder.encodeStyled(entry.getValue()+ " /C" + "\n", true, null, FontSize.HEIGHT_WIDTH_DOUBLE));
            	}else{
            		bytesList.add(encoder.encodeStyled(entry.getValue()+ " /S" + "\n", true, null, FontSize.HEIGHT_WIDTH_DOUBLE));
            	}
            }else {
                // This branch serves keys 0x01 and 0x0e. With a null alignment, encodeStyled keeps
                // left alignment.
                bytesList.add(encoder.encodeStyled(entry.getValue() + "\n", true, null, FontSize.HEIGHT_WIDTH_DOUBLE));
            }
        }

        bytesList.add(EscPosCommands.PLAIN_STYLE_FIRST);
        bytesList.add(EscPosCommands.PLAIN_STYLE_SECOND);
		// The remarks label always prints, with an empty value.
		line = new LabelValueLine("备注(REFERENCE):", "");
		bytesList.add(line.toBytes());
		
        // These five lines print only for posEntryMode "051". A null field prints as "null".
        if (AppState.cardState.posEntryMode.equals("051")) {
            line = new LabelValueLine("AID:", AppState.aid + "");
            bytesList.add(line.toBytes());    		

            line = new LabelValueLine("ARQC:", AppState.arqc + "");
            bytesList.add(line.toBytes());    		

            line = new LabelValueLine("TVR", AppState.tvr + "");
            bytesList.add(line.toBytes());    		

            line = new LabelValueLine("TSI:", AppState.tsi + "");
            bytesList.add(line.toBytes());    		

            line = new LabelValueLine("ATC:", AppState.atc + "");
            bytesList.add(line.toBytes());    		
        }

        // Field 0x12, if present, prints on a line of its own under the remarks.
        if (receipt.get((byte) 0x12) != null) {
            line = new LabelValueLine(receipt.get((byte) 0x12), "");
            bytesList.add(line.toBytes());    			
        }
        bytesList.add(encoder.encodeAligned("-------------------------------\n", Alignment.CENTER));

        // Field 0x3b, if present, prints between two separator lines.
        if (receipt.get((byte) 0x3b) != null) {
            line = new LabelValueLine(receipt.get((byte) 0x3b), "");
            bytesList.add(line.toBytes());    			
			bytesList.add(encoder.encodeAligned("-------------------------------\n", Alignment.CENTER));
		}
        bytesList.add(EscPosCommands.EMPHASIS_STYLE_FIRST);
        bytesList.add(EscPosCommands.EMPHASIS_STYLE_SECOND);

        line = new LabelValueLine("持卡人签名(CARDHOLDER SIGNATURE)", "");
        bytesList.add(line.toBytes());
        // A signature is rasterized strip by strip and joined into one segment, followed by line
        // feed 0x0a. Without a signature, LabelValueLine yields three line feeds to leave space.
        if (signImage != null) {
            ArrayList<byte[]> signByte = RasterEncoder.encodeBitmap(signImage);
            bytesList.add(concat(signByte));
            bytesList.add(new byte[] { 0x0a });
        }else{
            line = new LabelValueLine("\n","\n");
            bytesList.add(line.toBytes()); 
        }
        
        bytesList.add(EscPosCommands.EMPHASIS_STYLE_FIRST);
        bytesList.add(EscPosCommands.EMPHASIS_STYLE_SECOND);
        line = new LabelValueLine("本人确认以上交易", "");
        bytesList.add(line.toBytes());
        line = new LabelValueLine("同意将其记入本卡账户","");
        bytesList.add(line.toBytes());

        line = new LabelValueLine("I ACKNOWLEDGE SATISFATORY RECEIPT OF RELATIVE GOODS/SERVICES","");
        bytesList.add(line.toBytes());
		
        // paperType 0x16 adds the merchant copy line and 0x21 the holder copy line, each prefixed
        // by field 0x14, or by the text null if that field is absent. Any other value adds neither
        // line.
        if (paperType == 0x16) {
			line = new LabelValueLine(receipt.get((byte) 0x14)+"  商户存根(MERCHANT COPY)","");
			bytesList.add(line.toBytes());
		
		}
		if (paperType == 0x21) {
			line = new LabelValueLine(receipt.get((byte) 0x14)+"  持卡人存根(HOLDER COPY)","");
			bytesList.add(line.toBytes());
		
		}
	     line = new LabelValueLine("\n","\n");
	     bytesList.add(line.toBytes());

        byte[] content = concat(bytesList);
        // The whole receipt goes out in a single write, before the callback delay starts.
        BluetoothConnection.getInstance().write(content);

        finishAfterDelay();
	}

}
