/*
 * Frames one object per stream for the binary invoker. Each message is a version byte, then a
 * flags byte whose low bit marks gzip, then the serialized object. The client stub and the servlet
 * both call these two methods. The writer's setting chooses compression and the header records it,
 * so the reader needs no matching setting.
 */
package com.ixderio.ami;

import com.ixderio.APIException;
import com.ixderio.CommonSettings;
import com.ixderio.io.DataInputStream;
import com.ixderio.io.DataOutputStream;
import com.ixderio.io.ObjectDeserializer;
import com.ixderio.io.ObjectSerializer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StreamHelper {
    private static final byte STREAM_VERSION = 1;
    private static final byte GZIP = 0x01;

    /**
     * Writes the version and flags header, then the serialized object, and closes the stream.
     */
    public static void writeObject(OutputStream out, Object data)
            throws APIException, IOException {
        final boolean zip = CommonSettings.GZIP_BINARY_OVER_HTTP.isTrue();

        // write header
        out.write(STREAM_VERSION);

        int hdr = 0;
        if (zip)
            hdr |= GZIP;
        // The header is written before any gzip wrapping, so it stays readable without
        // decompression.
        out.write(hdr);

        if (zip)
            out = new GZIPOutputStream(out);

        final DataOutputStream os = new DataOutputStream(out);
        new ObjectSerializer(os).writeObject(data);
        os.close();
    }

    /**
     * Reads the version and flags header, then the serialized object, and closes the stream.
     */
    public static Object readObject(InputStream in) throws IOException {
        int version = in.read();

        // Any version up to the current one is accepted; a newer stream is refused.
        if (version < 0)
            throw new EOFException();
        else if (version > STREAM_VERSION)
            throw new IOException("Received stream version " + version + " but only version " + STREAM_VERSION + " is supported.");

        int hdr = in.read();
        if (hdr < 0)
            throw new EOFException();

        // Only the gzip bit is tested; other flag bits are ignored.
        if ((hdr & GZIP) != 0) {
            in = new GZIPInputStream(in);
        }

        final DataInputStream is = new DataInputStream(in);
        final Object obj = new ObjectDeserializer(is).readObject();
        in.close();

        return obj;
    }
}
