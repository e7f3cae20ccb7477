/*
 * Wraps another output stream and forwards every write, flush and close to it, keeping a running
 * total of the bytes passed through the write methods that getCount returns.
 */
package com.norravo.picwriter.utils;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream implements 
        Flushable, Closeable {

    private OutputStream mUnderlying;
    /**
     * Held in an int, so totals past Integer.MAX_VALUE wrap around.
     */
    private int mCount = 0;
    
    public CountingOutputStream(OutputStream underlying) {
        mUnderlying = underlying;
    }
    
    @Override
    public void write(int oneByte) throws IOException {
        mUnderlying.write(oneByte);
        // Added only after the underlying write returns, so a write that throws adds nothing.
        mCount++;
    }
    
    @Override
    public void write(byte[] buffer) throws IOException {
        mUnderlying.write(buffer);
        mCount += buffer.length;
    }
    
    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        mUnderlying.write(buffer, offset, count);
        // Adds count, not buffer.length; write(buf, 2, 5) on a 10-byte buffer adds 5.
        mCount += count;
    }
    
    @Override
    public void flush() throws IOException {
        mUnderlying.flush();
    }
    
    @Override
    public void close() throws IOException {
        mUnderlying.close();
    }
    
    public int getCount() {
        return mCount;
    }
}
