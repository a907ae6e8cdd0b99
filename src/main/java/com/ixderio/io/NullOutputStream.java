/*
 * Discards all bytes written: both write overrides are empty, so nothing is stored.
 */
package com.ixderio.io;

import java.io.OutputStream;

/**
 * Writes to the nether.
 */
public class NullOutputStream extends OutputStream
{
    @Override
    public void write(byte[] b, int off, int len)
    {
    }

    @Override
    public void write(int b)
    {
    }
}
