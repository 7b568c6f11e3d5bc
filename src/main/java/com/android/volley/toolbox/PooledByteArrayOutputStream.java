package com.android.volley.toolbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * ByteArrayOutputStream that takes its buffers from a ByteArrayPool and gives them back.
 */
public class PooledByteArrayOutputStream extends ByteArrayOutputStream {
    /**
     * Pool that supplies buf and takes it back on close, on finalize and whenever the stream
     * grows.
     */
    private final ByteArrayPool pool;
    
    public PooledByteArrayOutputStream(ByteArrayPool pool) {
        this(pool, 256);
    }
    
    /**
     * The buffer is never smaller than 256 bytes, whatever size is asked for.
     */
    public PooledByteArrayOutputStream(ByteArrayPool pool, int size) {
        this.pool = pool;
        //往池子里面去要字节数组
        this.buf = pool.getBuf(Math.max(size, 256));
    }
    
    @Override
    public void close() throws IOException {
        //归还
        pool.returnBuf(buf);
        // Dropping the reference keeps this stream from writing into an array the pool may now
        // hand out again.
        buf = null;
        super.close();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    public void finalize() {
        pool.returnBuf(buf);
    }
    
    /**
     * @param len number of bytes about to be written
     */
    private void ensureCapacity(int len) {
        //当前总数
        if(count + len <= buf.length) {
            return;
        }
        //申请一个新的byte数组，大小加倍
        byte newbuf[] = pool.getBuf((count + len) * 2);
        //将旧数组中的数据拷贝到新数组中
        System.arraycopy(buf, 0, newbuf, 0, count);
        //回收不用的字节
        pool.returnBuf(buf);
        buf = newbuf;
    }
    
    /* (non-Javadoc)
     * @see java.io.ByteArrayOutputStream#write(byte[], int, int)
     */
    @Override
    public synchronized void write(byte buffer[], int offset, int len) {
        // Growing first means the superclass never has to enlarge buf itself, so every buffer
        // comes from the pool.
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }
    
    /* (non-Javadoc)
     * @see java.io.ByteArrayOutputStream#write(int)
     */
    @Override
    public synchronized void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }

}
