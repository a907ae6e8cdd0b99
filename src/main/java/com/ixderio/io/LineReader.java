/*
 * Splits a byte stream into lines ending at LF or CRLF, reading one byte at a time and decoding
 * each line with the given charset. The line buffer is reused and reset on each call, and the read
 * count includes terminator bytes. Once end of stream is hit, later calls return null; input "a\n"
 * yields "a", then "", then null.
 */
package com.ixderio.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class LineReader {

	public static final int CR = 0x0d;
	public static final int LF = 0x0a;

	private InputStream itsInputStream;
	private Charset itsCharset;
	private long itsReadCount;
	private ChunkByteArrayOutputStream itsBuffer;
	private boolean itsEOS;

	public long getReadCount() {
		return this.itsReadCount;
	}

	/**
	 * This constructor defaults the buffer size to 10k and the encoding to UTF-8
	 * 
	 * @param inputStream
	 */
	public LineReader(InputStream inputStream) {
		this(inputStream, 10*1024, IOUtil.UTF_8);
	}

	public LineReader(InputStream inputStream, int bufferSize, String encoding) {
		super();
		this.itsInputStream = inputStream;
		this.itsReadCount = 0;
		this.itsBuffer = new ChunkByteArrayOutputStream(bufferSize);
		this.itsCharset = Charset.forName(encoding);
	}

	public String readLine() throws IOException {
		if (this.itsEOS) {
			return null;
		}

		this.itsBuffer.reset();

		int b;
		readLoop: while (true) {
			b = this.itsInputStream.read();
			if (b == -1) {
				this.itsEOS = true;
				break readLoop;
			}
			this.itsReadCount++;
			// A CR is kept unless LF follows it directly: bytes 'a', CR, CR, LF give "a\r".
			while (b == CR) {
				b = this.itsInputStream.read();
				if (b == -1) {
					// A CR that ends the stream is kept, since no LF follows it.
					this.itsBuffer.write(CR);
					this.itsEOS = true;
					break readLoop;
				}
				this.itsReadCount++;
				if (b == LF) {
					break readLoop;
				}
				this.itsBuffer.write(CR);
			}
			if (b == LF) {
				break readLoop;
			}
			this.itsBuffer.write(b);
		}

		// Decode the bytes
		ByteBuffer bb = ByteBuffer.wrap(this.itsBuffer.toByteArray());
		CharBuffer cb = this.itsCharset.decode(bb);
		return cb.toString();
	}

}
