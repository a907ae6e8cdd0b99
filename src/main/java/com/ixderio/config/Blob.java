/*
 * Holds a byte payload that is stored gzip-compressed and interned, and returned decompressed. The
 * constructor and setBytes compress through _setUncompressedBytes, and getBytes decompresses on
 * every call. The package-level _setCompressedBytes and _getCompressedBytes move the stored form
 * directly. fromLoadableResource builds a blob from a classpath resource, and finishConversion
 * treats bytes converted from a source version older than the one it compares against as
 * uncompressed and compresses them.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.APIIOException;
import com.ixderio.ProductInfo;
import com.ixderio.io.ChunkByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Blob extends BaseData {
  /**
   * Holds the compressed form, or null when there is no payload; an empty array is stored as is
   * because gzip leaves it unchanged.
   */
  private InternedBytes itsBytes;

  public Blob() {
  }

  public Blob(byte[] buf) throws APIException {
    setBytes(buf);
  }

  // --------------------------------------------------------------------------------

  public byte[] getBytes() throws APIException {
    get();
    if (itsBytes == null) {
      return null;
    } else {
      // Each call decompresses the stored bytes again; nothing decompressed is cached.
      byte[] gz = itsBytes.getBytes();
      return gunzip(gz);
    }
  }

  public void setBytes(byte[] buf) throws APIException {
    // preSet and postSet bracket the change, as in the other setters of BaseData subclasses.
    preSet();
    _setUncompressedBytes(buf);
    postSet();
  }

  // --------------------------------------------------------------------------------

  public static Blob fromLoadableResource(String path) throws APIException {
    // Resolved through Blob's class loader; try-with-resources closes the stream, and a missing
    // resource becomes an IOException and then an APIIOException.
    try (InputStream in = Blob.class.getClassLoader().getResourceAsStream(path)) {
      if (in == null)
        throw new IOException("Resource not found: " + path);
      ChunkByteArrayOutputStream out = new ChunkByteArrayOutputStream();

      byte[] buf = new byte[4096];
      int n = in.read(buf);
      // read returns -1 at end of stream, which ends the loop.
      while (n > 0) {
        out.write(buf, 0, n);
        n = in.read(buf);
      }

      return new Blob(out.toByteArray());
    } catch (IOException ioe) {
      throw new APIIOException(ioe);
    }
  }

  // --------------------------------------------------------------------------------
  // Version Conversion

  @Override
  public void finishConversion(IVersionInfo srcinfo, Map<String, Object> table) throws APIException {
    super.finishConversion(srcinfo, table);

    // Sources at or after the compared version already hold compressed bytes and are left alone.
    if (ProductInfo.compareLogicalProductVersions(srcinfo.getVersion(), "8.0003") >= 0)
      return;
    if (itsBytes == null)
      return;

    _setUncompressedBytes(itsBytes.getBytes());
  }

  // --------------------------------------------------------------------------------

  // Internal: stores already compressed bytes as they are
  void _setCompressedBytes(byte[] buf) throws APIException {
    // No compression is applied, so the caller must pass gzip data, or an empty array or null.
    itsBytes = InternedBytes.intern(buf);
  }

  byte[] _getCompressedBytes() {
    if (itsBytes == null)
      return null;
    else
      return itsBytes.getBytes();
  }

  private void _setUncompressedBytes(byte[] buf) throws APIException {
    if (buf == null)
      itsBytes = null;
    else {
      byte[] gz = gzip(buf);
      itsBytes = InternedBytes.intern(gz);
    }
  }

  // --------------------------------------------------------------------------------

  private static byte[] gzip(byte[] buf) throws APIIOException {
    try {
      if (buf == null)
        return null;
      else if (buf.length == 0)
        return buf;
      else {
        ChunkByteArrayOutputStream out = new ChunkByteArrayOutputStream();
        GZIPOutputStream gout = new GZIPOutputStream(out);
        gout.write(buf);
        // close writes the gzip trailer; taking the bytes before it would yield an incomplete
        // stream.
        gout.close();
        return out.toByteArray();
      }
    } catch (IOException ioe) {
      throw new APIIOException(ioe);
    }
  }

  private static byte[] gunzip(byte[] buf) throws APIIOException {
    try {
      if (buf == null)
        return null;
      else if (buf.length == 0)
        return buf;
      else {
        // try-with-resources closes the decompressing stream whether reading succeeds or fails.
        try (GZIPInputStream gin = new GZIPInputStream(new ByteArrayInputStream(buf))) {
          ChunkByteArrayOutputStream out = new ChunkByteArrayOutputStream();

          byte[] block = new byte[2048];
          int n = gin.read(block);
          while (n > 0) {
            out.write(block, 0, n);
            n = gin.read(block);
          }

          return out.toByteArray();
        }
      }
    } catch (IOException ioe) {
      throw new APIIOException(ioe);
    }
  }
}
