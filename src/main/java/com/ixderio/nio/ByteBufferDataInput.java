/*
 * Decodes values from a buffer that a socket channel fills: the channel writes at the buffer's
 * position, while a separate read index trails behind, so the bytes between the two are the unread
 * input. Each hasX method checks whether a whole value has arrived, and the matching readX must
 * follow only after it returned true; length prefixes already read are kept in fields between
 * calls. When too few bytes fit, ensureCapacity compacts the buffer or swaps in a larger one so a
 * later channel read can complete the value. Bytes are accessed through array(), so only heap
 * buffers work.
 */
package com.ixderio.nio;

import com.ixderio.GeneralUtil;
import com.ixderio.io.ChunkByteArrayOutputStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Where DataInputStream is to InputStream, ByteBufferDataInput is to
 * ByteBuffer. Tracks the current read position and whether all bytes have
 * been read or not.
 */
public class ByteBufferDataInput {

  private static final int STRING_TEMP_BUFFER_SIZE = Integer.getInteger(
      "com.ixderio.nio.ByteBufferDataInput.tempBufSize", 256);

  private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

  /**
   * The buffer passed in; itsByteBuffer may be swapped for a larger one by ensureCapacity and is
   * set back to this one by readUTF.
   */
  private final ByteBuffer itsInternalByteBuffer;
  private ByteBuffer itsByteBuffer;
  /**
   * Read index into the backing array; bytes from here up to the buffer position are unread.
   */
  private int itsByteBufferPosition;
  private int itsStringSizeInBytes;
  private boolean itHasStringSizeInBytes;
  private final char[] itsStringTempBuffer;
  private boolean itHasLeadingChunkSize;
  private boolean itHasChunkSize;
  private int itsChunkSize;
  private byte[] itsChunkByteArray;
  private ChunkByteArrayOutputStream itsChunkBytes;
  private boolean itHasChunkBytes;

  public ByteBufferDataInput(ByteBuffer byteBuffer) {
    itsByteBuffer = byteBuffer;
    itsInternalByteBuffer = byteBuffer;
    itsStringTempBuffer = new char[STRING_TEMP_BUFFER_SIZE];
  }

  public int read(SocketChannel socketChannel) throws IOException {
    return socketChannel.read(itsByteBuffer);
  }

  public int available() {
    return itsByteBuffer.position() - itsByteBufferPosition;
  }

  public boolean hasByte() {
    return available() >= 1;
  }

  public byte readByte() {
    if (itsByteBufferPosition >= itsByteBuffer.position()) {
      throw new BufferUnderflowException();
    }

    byte result = itsByteBuffer.array()[itsByteBufferPosition++];
    resetIfEmpty();
    return result;
  }

  /**
   * Checks whether the available bytes contain a complete unsigned integer.
   * If not, makes sure there is room for at least one more byte.
   */
  public boolean hasUnsignedInt() {
    int available = available();
    byte[] array = itsByteBuffer.array();
    int localPosition = itsByteBufferPosition;
    int remaining = available;
    // Scans for a byte with the high bit clear, which ends a varint; nothing is decoded or
    // consumed here.
    while (remaining-- > 0) {
      byte b1 = array[localPosition++];
      if ((b1 & 0x80) == 0) {
        return true;
      }
    }
    // No terminator yet, so room is made for one more byte beyond the unread ones and the next
    // channel read can deliver it.
    ensureCapacity(available + 1);
    return false;
  }

  /**
   * Decodes a little-endian base-128 varint, seven bits per byte, with the high bit meaning
   * another byte follows; for example 0x96 0x01 gives 0x16 | (0x01 << 7) = 150. Callers check
   * hasUnsignedInt first.
   */
  public int readUnsignedInt() {
    int result;

    // Remove sign extension with &'s.
    byte[] array = itsByteBuffer.array();
    byte b1 = array[itsByteBufferPosition++];
    result = b1 & 0x7f;
    if ((b1 & 0x80) == 0) {
      resetIfEmpty();
      return result;
    }

    // The multi-byte path advances a local index and commits it only after the terminating byte
    // has been read.
    int localPosition = itsByteBufferPosition;
    int shift = 7;
    byte b;
    do {
      b = array[localPosition++];
      result |= (b & 0x7f) << shift;
      shift += 7;
      if (localPosition > itsByteBuffer.position()) {
        throw new BufferUnderflowException();
      }
    } while ((b & 0x80) != 0);
    itsByteBufferPosition = localPosition;
    resetIfEmpty();
    return result;
  }

  public boolean hasUTF() {
    if (itHasStringSizeInBytes) {
      // The prefix stores the byte length plus one, with 0 meaning null and 1 the empty string, so
      // a prefix of 5 announces 4 bytes.
      int stringSize = (itsStringSizeInBytes == 0 ? 0 : itsStringSizeInBytes - 1);
      return available() >= stringSize;
    }

    if (hasUnsignedInt()) {
      // The prefix is consumed and remembered, so a later call waits only for the body and does
      // not read the prefix again.
      itsStringSizeInBytes = readUnsignedInt();
      itHasStringSizeInBytes = true;
      int stringSize = (itsStringSizeInBytes == 0 ? 0 : itsStringSizeInBytes - 1);
      if (available() >= stringSize) {
        return true;
      }

      ensureCapacity(stringSize);
    }
    return false;
  }

  public String readUTF() throws UnsupportedEncodingException {
    int stringSize = itsStringSizeInBytes;
    String res;
    switch (stringSize) {
      case 0 /*null*/:
        res = null;
        break;
      case 1 /*empty*/:
        res = "";
        break;
      default /*not empty*/:
        int bytesSize = stringSize - 1;
        byte[] array = itsByteBuffer.array();
        // In the internal buffer the string is decoded in place starting at the read index.
        if (itsByteBuffer == itsInternalByteBuffer) {
          res = GeneralUtil.utf8(array, itsByteBufferPosition, bytesSize, itsStringTempBuffer);
          itsByteBufferPosition += bytesSize;
        } else {
          // After ensureCapacity swapped in a separate buffer, the string's bytes are expected to
          // be all that is unread; the internal buffer is then cleared and reinstated.
          assert bytesSize == available();
          res = GeneralUtil.utf8(array, itsStringTempBuffer);
          itsByteBuffer = itsInternalByteBuffer;
          itsByteBuffer.clear();
          itsByteBufferPosition = 0;
          itHasStringSizeInBytes = false;
          return res;
        }
    }
    itHasStringSizeInBytes = false;
    resetIfEmpty();
    return res;
  }

  /**
   * A byte array starts with a count of its length plus one (0 null, 1 empty); when it is longer,
   * further varint chunk sizes follow the bytes until a 0, and only that leading count is offset.
   * For example 4, three bytes, 2, two bytes, 0 yields five bytes.
   */
  public boolean hasBytes() {
    if (itHasChunkSize) {
      return hasAllBytes();
    }

    if (hasUnsignedInt()) {
      itsChunkSize = readUnsignedInt();
      itHasChunkSize = true;
      // A long varint can shift bits into the sign position and produce a negative value.
      if (itsChunkSize < 0) {
        throw new RuntimeException("Corrupted stream; received a negative number of bytes: " + itsChunkSize);
      }
      // Set only after a leading count was consumed, so this varint is a continuation size, and 0
      // ends the array.
      if (itHasLeadingChunkSize) {
        if (itsChunkSize == 0) {
          itHasChunkBytes = true;
          return true;
        }
      } else if (itsChunkSize == 0) {
        itsChunkByteArray = null;
        itHasChunkBytes = true;
        return true;
      } else if (itsChunkSize == 1) {
        itsChunkByteArray = EMPTY_BYTE_ARRAY;
        itHasChunkBytes = true;
        return true;
      } else {
        itsChunkSize--;
        itHasLeadingChunkSize = true;
        itsChunkBytes = new ChunkByteArrayOutputStream(itsChunkSize);
      }
      return hasAllBytes();
    }
    return false;
  }

  private boolean hasAllBytes() {
    if (itHasChunkBytes) {
      return true;
    }

    // Copies as much of the current chunk as has arrived, then reads the next chunk size; if that
    // size has not arrived, itHasChunkSize is cleared so that hasBytes reads it on the next call.
    do {
      int available = available();
      int bytesToAppend = Math.min(itsChunkSize, available);
      itsChunkBytes.write(itsByteBuffer.array(), itsByteBufferPosition, bytesToAppend);
      itsByteBufferPosition += bytesToAppend;
      itsChunkSize -= bytesToAppend;

      resetIfEmpty();

      if (itsChunkSize > 0) {
        // Need more bytes.
        return false;
      }

      if (hasUnsignedInt()) {
        itsChunkSize = readUnsignedInt();
      } else {
        itHasChunkSize = false;
        return false;
      }
    } while (itsChunkSize > 0);

    itHasChunkBytes = true;
    return true;
  }

  /**
   * Returns null, the empty array or the assembled bytes, and in every case clears the chunk state
   * so the next hasBytes starts a new array.
   */
  public byte[] readBytes() {
    try {
      if (itsChunkByteArray != null) {
        return itsChunkByteArray;
      }

      if (itsChunkBytes == null) {
        return null;
      }

      return itsChunkBytes.tranferContent();
    } finally {
      itsChunkByteArray = null;
      itsChunkBytes = null;
      itsChunkSize = 0;
      itHasLeadingChunkSize = false;
      itHasChunkSize = false;
      itHasChunkBytes = false;
    }
  }

  /**
   * Once everything is consumed, rewinds both the buffer and the read index to the start, so later
   * reads fill from index 0 without compacting.
   */
  private void resetIfEmpty() {
    if (available() == 0) {
      itsByteBuffer.clear();
      itsByteBufferPosition = 0;
    }
  }

  private int spaceLeft() {
    return itsByteBuffer.limit() - itsByteBuffer.position();
  }

  /*
   * Moves the unread content of the buffer to the beginning of the buffer.
   */
  private void compact() {
    byte[] array = itsByteBuffer.array();
    int i = itsByteBufferPosition;
    int j = 0;
    int limit = itsByteBuffer.limit();
    while (i < limit) {
      array[j] = array[i];
      i++;
      j++;
    }
    // Moves the buffer position back by the distance the data moved, so available() stays the
    // same.
    itsByteBuffer.position(itsByteBuffer.position() - itsByteBufferPosition);
    itsByteBufferPosition = 0;
  }

  /*
   * Compacts the buffer or creates a larger one to guarantee to have at least
   * the requested number of bytes available from the read position.
   */
  private void ensureCapacity(int capacity) {
    // Room is counted from the read index up to the limit, not from the position.
    if (itsByteBuffer.limit() - itsByteBufferPosition >= capacity) {
      return;
    }

    // If the buffer doesn't have enough room, we have to just create a larger
    // buffer capable of handling all readable and requested writable bytes.
    if (capacity > itsByteBuffer.capacity()) {
      // The new buffer is sized exactly to the request and receives only the unread bytes, copied
      // to index 0.
      ByteBuffer newByteBuffer = ByteBuffer.allocate(capacity);

      // If there are readable bytes, move them over.
      int n = available();
      if (n > 0) {
        byte[] oldArray = itsByteBuffer.array();
        byte[] newArray = newByteBuffer.array();
        System.arraycopy(oldArray, itsByteBufferPosition, newArray, 0, n);
        newByteBuffer.position(n);
        itsByteBufferPosition = 0;
      }
      itsByteBuffer = newByteBuffer;
    } else {
      // The existing capacity is enough, so moving the unread bytes to the front frees the room
      // needed.
      compact();
    }
  }

}
