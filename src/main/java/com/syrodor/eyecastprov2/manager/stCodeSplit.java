/*
 * Keeps a 32-bit int and its four-byte little-endian form in step; every setter rewrites one side
 * and recomputes the other. Example: setInt(0x12345678) yields bytes 78 56 34 12.
 */
package com.syrodor.eyecastprov2.manager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class stCodeSplit {

    private int uData;
    private byte[] data;

    public stCodeSplit()
    {
        uData = 0;
        data = new byte[4];
        for (int i = 0; i < data.length; i++)
            data[i] = 0;
    }

    private void convertInt2Bytes()
    {
        ByteBuffer dbuf = ByteBuffer.allocate(Integer.SIZE/8);
        dbuf.order(ByteOrder.LITTLE_ENDIAN);
        dbuf.putInt(uData);
        // The array is replaced here, so a reference taken earlier from getBytes no longer follows
        // this object.
        data = dbuf.array();
    }

    public void setInt(int in)
    {
        uData = in;
        convertInt2Bytes();
    }

    private void convertBytes2Int()
    {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(data);
        byteBuffer.flip();
        uData = byteBuffer.getInt();
    }

    public void setBytes(byte[] in)
    {
        // Copies at most four bytes; a shorter input leaves the remaining old bytes in place
        // before the int is rebuilt.
        for (int i = 0; i < in.length; i++) {
            if (i >= data.length)
                break;
            data[i] = in[i];
        }
        convertBytes2Int();
    }

    public void setByte(int index, byte in)
    {
        data[index] = in;
        convertBytes2Int();
    }

    public int getInt()
    {
        return uData;
    }

    public byte[] getBytes()
    {
        return data;
    }
    public byte getByte(int index)
    {
        return data[index];
    }
}
