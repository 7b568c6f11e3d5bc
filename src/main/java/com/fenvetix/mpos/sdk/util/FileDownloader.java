/*
 * Downloads a URL into a fixed folder under external storage, replacing any existing file with the
 * same name. It returns the saved path, or null when the transfer throws.
 */
package com.fenvetix.mpos.sdk.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader {
	
	public static String downloadFile(final String url, String filename) throws IOException {
		String realUrl = "";
		final String targetDir = Environment.getExternalStorageDirectory()+"/chinapay/";   //获取存放的目录
    	
    	File dir = new File(targetDir);  //创建一个目录
    	
        // mkdir creates only the last directory level, so this relies on the external storage root
        // already existing.
        if(!dir.exists()){	
            dir.mkdir();
        }
        
		final String fileDir = targetDir + filename;  //得到要存放的文件路径
		
		final File file = new File(fileDir);  //根据路径名生成File实例
		// Any earlier copy is deleted first, so a failed download leaves no stale file under that
		// name.
		if(file.exists()){
    		file.delete(); //存在则删除
    	}
		
		InputStream is=null;
		OutputStream os=null;
		
		try {
			URL sourceUrl = new URL(url);
			URLConnection connection = sourceUrl.openConnection();
			// Only the connect timeout is set, at 10 seconds; no read timeout is set here.
			connection.setConnectTimeout(10000);
			connection.setDefaultUseCaches(true);
			int contentLength = connection.getContentLength();//文件长度
			System.out.println("长度 :"+contentLength);
			is=connection.getInputStream();// 输入流
			byte[] buf=new byte[1024];
			os=new FileOutputStream(fileDir);//输出流
			int len;
			// Copies in 1024-byte chunks, writing only the len bytes actually read, until read
			// returns -1 at the end of the stream.
			while((len=is.read(buf))!=-1){
				os.write(buf,0,len);
			}
			return fileDir;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (os != null)
				os.close();
			if (is != null)
				is.close();
		}
		return null;
	}
}
