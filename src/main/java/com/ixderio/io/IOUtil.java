package com.ixderio.io;

import com.ixderio.APIException;
import com.ixderio.APIIOException;
import com.ixderio.BaseUtil;
import com.ixderio.GeneralUtil;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.net.HttpUrlConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.zip.GZIPInputStream;

public class IOUtil
{
    /**
     * Names returned by getBOMEncoding; toString compares its result to UTF_8 by identity, so
     * these constants must be the instances it returns.
     */
    public static final String UTF_8 = "UTF-8";
    public static final String UTF_16 = "UTF-16";
    public static final String UCS_4 = "UCS-4";
    public static final String UCS_4_3412 = "UCS-4-3412";
    public static final String UCS_4_2143 = "UCS-4-2143";
    /**
     * Number of BOM bytes that toString drops from a UTF-8 stream.
     */
    public static final int UTF_8_BOM_LENGTH = 3;

    /**
     * Returns true if the throwable is an IOException or if an APIException has an IOException as a root cause.
     */
    public static boolean isIOException(Throwable th)
    {
        if (th instanceof IOException)
            return true;
        // Follows the nested chain through any depth of APIException wrappers.
        if (th instanceof APIException && isIOException(((APIException)th)._getNested()))
            return true;
        return false;
    }

    /**
     * Copies content from the input stream to the output stream.
     * 
     * Content is copied in batch mode up to eof or up to length, which ever is smaller. If length is less than zero,
     * then the content is copied up to eof. Flushes output but does not close either stream.
     * 
     * @param input InputStream to copy from
     * @param length maximum number of bytes to copy, or a negative value to copy up to eof
     * @param output OutputStream to copy to
     * @throws APIException if i/o exception occurs in the stream
     */
    public static void copy(InputStream input, int length, OutputStream output) throws APIException
    {
        // A zero length copies nothing and does not flush.
        if (length == 0)
            return;
        byte[] readBuf = new byte[2048];
        try
        {
            int totalRead = 0;
            // A negative length means no limit. For example, length 5000 reads at most 2048, 2048
            // and then 904 bytes, so the limit is never overshot.
            while (totalRead < length || length < 0)
            {
                int toRead = length < 0 ? readBuf.length : Math.min(readBuf.length, length - totalRead);
                int read = input.read(readBuf, 0, toRead);
                if (read == -1)
                    break;
                output.write(readBuf, 0, read);
                totalRead += read;
            }
            output.flush();
        }
        catch (IOException e)
        {
            throw new APIIOException(e);
        }
    }

    /**
     * Reads content from an input stream into a buffer. Returns the buffer read.
     * 
     * @param contentStream InputStream to read from
     * @param contentLength expected length of the content
     * @return the content read in a byte[] array.
     * @throws APIIOException if there is an I/O failure
     */
    public static byte[] readContent(InputStream contentStream, int contentLength) throws APIIOException
    {
        // A null stream gives null rather than an empty array.
        if (contentStream == null)
            return null;
        try
        {
            // A negative length reads until end of stream.
            if (contentLength < 0)
            {
                ChunkByteArrayOutputStream output = new ChunkByteArrayOutputStream(1024);
                byte[] buf = new byte[1024];
                for (int read = contentStream.read(buf); read >= 0; read = contentStream.read(buf))
                {
                    output.write(buf, 0 , read);
                }
                return output.toByteArray();
            }
            int initialContentLength = contentLength;
            int readCount = 0;
            ChunkByteArrayOutputStream output = new ChunkByteArrayOutputStream(2048);
            byte[] readBuf = new byte[2048];
            // With a known length, exactly that many bytes are read; an early end of stream is an
            // error instead of a short result.
            while (contentLength > 0)
            {
                int read = contentStream.read(readBuf, 0, Math.min(contentLength, readBuf.length));
                if (read < 0)
                    throw new IOException("Prematured end of request. Expected " + initialContentLength + " bytes, received "
                            + readCount + " bytes.");
                output.write(readBuf, 0, read);
                contentLength -= read;
                readCount += read;
            }
            return output.toByteArray();
        }
        catch (IOException e)
        {
            throw new APIIOException(e);
        }
    }
    
    /**
     * Reads contents from a HttpUrlConnection and returns the bytes read.
     * 
     * @param connection 
     * @return byte array of content received from the connection
     * @throws APIException
     * @throws IOException
     */
    public static byte[] readContent(HttpUrlConnection connection) throws APIException, IOException
    {
        InputStream contentStream = connection.getInputStream();
        int contentLength = connection.getContentLength();
        String contentEncoding = connection.getHeaderField("Content-Encoding");
        if (BaseUtil.equals(contentEncoding, "gzip"))
        {
            // Content-Length gives the compressed size, so after unzipping the length is unknown
            // and reading runs to end of stream.
            contentStream = new GZIPInputStream(contentStream);
            contentLength = -1;
        }
        return readContent(contentStream, contentLength);
    }

    /**
     * Skips the rest of the content in an input stream.
     * 
     * @param contentStream
     * @param contentLength expected length of the content
     * @return number of bytes skipped.
     * @throws APIException
     */
    public static long skipContent(InputStream contentStream, long contentLength) throws APIException
    {
        try
        {
            long total = 0;
            boolean limited = (contentLength >= 0);
            // Without a limit, skipping runs until end of stream. A limit of 0 returns 0 at once.
            while (!limited || contentLength != total)
            {
                long available = contentStream.available();
                if (available < 0)
                    return total;
                if (available == 0)
                {
                    // Nothing reported as available: read a single byte to detect the end of stream
                    if (contentStream.read() < 0)
                        return total;
                    ++total;
                    continue;
                }
                // Never skip past the limit, even when more bytes are available.
                if (limited)
                    available = Math.min(available, contentLength - total);
                long skipped = contentStream.skip(available);
                if (skipped < 0)
                    return total;
                total += skipped;
            }
            return total;
        }
        catch (IOException e)
        {
            throw new APIIOException(e);
        }
    }

    /**
     * Copies the contents of a file to another file.
     *
     * @param aSourceFile Path of the source file to copy
     * @param aDestFile Path of the destination file to write to
     * @param anOverwrite whether existing files may be overwritten by the destination file. Value of <b>true</b> means
     *            overwrite is allowed. Otherwise existing files are not overwritten.
     * @throws APIException if any of the following occurs: an I/O error. A problem copying existing files. Existing
     *             file, when overwrite is disallowed.
     */
    public static void copyFile(String aSourceFile, String aDestFile, boolean anOverwrite) throws APIException
    {
        File source = new File(aSourceFile);
        File dest = new File(aDestFile);
        FileInputStream input = null;
        FileOutputStream output = null;

        try
        {
            // The source is opened first, so a missing source creates no destination. Without
            // overwrite, createNewFile both checks for and creates the destination in one step. It
            // returns false if the destination already exists.
            input = new FileInputStream(source);
            if (anOverwrite || dest.createNewFile())
            {
                output = new FileOutputStream(dest);
                copy(input, output);
            }
            else {
                throw new APIException(ApplicationMessages.FILE_CANNOT_BE_OVERWRITTEN, aDestFile);
            }
        }
        catch (FileNotFoundException ex)
        {
            throw new APIException(ex, ApplicationMessages.FILE_NOT_FOUND_EX);
        }
        catch (IOException ex)
        {
            throw new APIIOException(ex);
        }
        finally
        {
            // An exception thrown from close in this block replaces any exception already on its
            // way out of the try.
            try
            {
                if (input != null)
                    input.close();
            }
            catch (IOException ex)
            {
                throw new APIIOException(ex);
            }
            try
            {
                if (output != null)
                    output.close();
            }
            catch (IOException ex)
            {
                throw new APIIOException(ex);
            }
        }
    }

    /**
     * Copies the contents from an input stream to an output stream. Does not close either stream.
     *
     * @param input InputStream
     * @param output OutputStream
     * @throws NullPointerException if input or output is null.
     * @throws APIIOException
     */
    public static void copy(InputStream input, OutputStream output) throws APIIOException
    {
        copy(input, output, new byte[1024]);
    }

    /**
     * The buffer must not be empty: a zero-length read returns 0 and the loop would never end.
     * Neither stream is flushed or closed.
     */
    public static void copy(InputStream input, OutputStream output, byte[] buffer) throws APIIOException
    {
        try
        {
            int bytes = 0;
            // A read of 0 bytes is not end of stream; only a negative count stops the loop.
            while ((bytes = input.read(buffer)) >= 0)
            {
                if (bytes > 0)
                    output.write(buffer, 0, bytes);
            }
        }
        catch (IOException ex)
        {
            throw new APIIOException(ex);
        }
    }

    public static void copy(Reader reader, Writer writer) throws APIException
    {
        copy(reader, writer, new char[1024]);
    }

    /**
     * Same contract as the byte version: the buffer must not be empty, and neither side is flushed
     * or closed.
     */
    public static void copy(Reader reader, Writer writer, char[] buffer) throws APIException
    {
        try
        {
            int count;
            while ((count = reader.read(buffer)) >= 0)
            {
                if (count > 0)
                    writer.write(buffer, 0, count);
            }
        }
        catch (IOException ex)
        {
            throw new APIIOException(ex);
        }
    }

    /**
     * Returns the contents of a stream as a string.
     * 
     * @param stream
     * @return Stream contents as a string.
     * @throws APIException if there is a problem reading stream
     */
    public static String toString(InputStream stream) throws APIException
    {
        return toString(stream, null);
    }

    /**
     * Returns the contents of a stream as a string specifying the default encoding. A Byte Order Marker at the start
     * of the stream overrides the specified encoding.
     * 
     * @param stream non null InputStream to read from
     * @param charsetName encoding
     * @return stream as a string decoded by the specified encoding.
     * @throws APIException
     */
    public static String toString(InputStream stream, String charsetName) throws APIException
    {
        // Capacity 4 matches the longest BOM, so all bytes read ahead can be pushed back.
        PushbackInputStream pStream = new PushbackInputStream(stream, 4);
        try
        {
            byte[] bom = new byte[4];
            int count = 0;
            // A single read may return fewer bytes than asked, so keep reading until there are 4
            // bytes or the stream ends.
            while (count < 4)
            {
                int read = stream.read(bom, count, 4 - count);
                if (read == -1)
                    break;
                count += read;
            }
            String encoding = getBOMEncoding(bom, count);
            // The UTF-8 decoder does not strip a BOM, so its 3 bytes are dropped here.
            if (UTF_8 == encoding)
            {
                pStream.unread(bom, UTF_8_BOM_LENGTH, count - UTF_8_BOM_LENGTH);
            }
            else {
                // Other encodings keep their BOM so the decoder can take byte order from it.
                pStream.unread(bom, 0, count);
            }
            if (encoding != null)
                charsetName = encoding;
        }
        catch (IOException ex)
        {
            throw new APIIOException(ex);
        }
        Writer writer = new ChunkStringWriter(512);
        Reader reader = null;
        try
        {
            // A null charset decodes with the platform default.
            reader = charsetName == null ? new InputStreamReader(pStream) : new InputStreamReader(pStream, charsetName);
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new APIIOException(ex);
        }
        copy(reader, writer);
        return writer.toString();
    }

    /**
     * Returns the encoding based on the Byte Order Marker included in the first bytes of the stream.
     * 
     * @param bom byte array with at least the first four bytes from a stream.
     * @param length the number of valid bytes in bom
     */
    public static String getBOMEncoding(byte[] bom, int length)
    {
        // Fewer than 3 bytes cannot hold any BOM.
        if (length < 3)
            return null;
        int c1 = bom[0] & 0xFF;
        int c2 = bom[1] & 0xFF;
        int c3 = bom[2] & 0xFF;

        if(c1 == 0xef && c2 == 0xbb && c3 == 0xbf){ //utf-8
            return UTF_8;
        }
        if (length < 4)
            return null;
        int c4 = bom[3] & 0xFF;
        // Requiring the next two bytes not to be both zero keeps FF FE 00 00, a UCS-4
        // little-endian mark, from being taken as UTF-16.
        if((c1 == 0xfe && c2 == 0xff && (c3!=0 || c4!=0)) || (c1 == 0xff && c2 == 0xfe && (c3!=0 || c4!=0))){//utf-16
            return UTF_16;
        }
        if(c1 == 0x00 && c2 == 0x00 && c3 == 0xfe && c4 == 0xff){/*UCS-4, big endian*/
            return UCS_4;
        }
        if(c1 == 0xff && c2 == 0xfe && c3 == 0x00 && c4 == 0x00){/*UCS-4, little endian*/
            return UCS_4;
        }
        if ((c1 == 0xfe && c2 == 0xff && c3 == 0 && c4 == 0)){
            return UCS_4_3412;
        }
        if ((c1 == 0x00 && c2 == 0x00 && c3 == 0xff && c4 == 0xfe)){
            return UCS_4_2143;
        }
        return null;
    }

    /**
     * Creates a directory, include parent directories, identified by the input parameter if it does not already exist.
     * 
     * @param directory the directory to create.
     * @throws APIException
     */
    public static final void mkdirs(File directory) throws APIException
    {
        // An existing directory is accepted; an existing plain file is an error.
        if (directory.exists())
        {
            if (directory.isDirectory())
                return;
            throw new APIException(ApplicationMessages.FILE_INSTEAD_OF_DIRECTORY, directory);
        }
        // The result of mkdirs is not checked; success is judged by whether the directory exists
        // afterwards.
        directory.mkdirs();
        if (!directory.exists())
            throw new APIException(ApplicationMessages.UNABLE_TO_CREATE_DIRECTORY, directory);
    }

    /**
     * Recursively deletes a directory and all of its content.
     * 
     * @param directory the directory to be deleted.
     * @return whether the directory was deleted.
     */
    public static boolean deleteDirectory(File directory)
    {
        // A missing directory counts as deleted.
        if (!directory.exists())
            return true;

        File[] contents = directory.listFiles();
        int length = BaseUtil.length(contents);
        for (int i = 0; i < length; i++)
        {
            File f = contents[i];
            // Failures on children are ignored; the final delete then fails if anything is left.
            if (f.isDirectory())
            {
                deleteDirectory(f);
            }
            else {
                f.delete();
            }
        }
        if (directory.delete())
            return !directory.exists();
        return false;
    }

    /**
     * Deletes a file.
     * 
     * @param file the file to be deleted.
     * @throws APIException if the delete does not complete successfully.
     */
    public static void deleteFile(File file) throws APIException
    {
        // A missing file is not an error; a directory is rejected.
        if (!file.exists())
            return;
        if (!file.isFile())
            throw new APIException(ApplicationMessages.DELETE_ATTEMPT_NOT_FILE, file);
        file.delete();
        if (file.exists())
            throw new APIException(ApplicationMessages.UNABLE_TO_DELETE_FILE, file);
    }

    /**
     * Renames a source file to the destination file. If the source file does not exist an exception is thrown. If the
     * destination file exists and <code>overwrite = false</code> an exception is thrown.
     * 
     * @param src The file to be renamed.
     * @param dst The new file.
     * @throws APIException if the new file already exists and <code>overwrite == false</code>.
     */
    public static void renameTo(File src, File dst, boolean overwrite) throws APIException
    {
        // The source is checked first, so a missing source leaves the destination in place.
        if (!src.exists())
            throw new APIException(ApplicationMessages.RENAME_FAILED_SOURCE_NOT_FOUND, src);
        // Delete the dst file if it exists and overwrite == true;
        if (dst.exists())
        {
            if (!overwrite)
                throw new APIException(ApplicationMessages.RENAME_FAILED_DEST_EXISTS, src, dst);
            IOUtil.deleteFile(dst);
        }
        // The result of renameTo is not checked; the existence checks below decide success.
        src.renameTo(dst);
        if (src.exists())
            throw new APIException(ApplicationMessages.RENAME_FAILED_SOURCE_STILL_EXISTS, src);
        if (!dst.exists())
            throw new APIException(ApplicationMessages.RENAME_FAILED_DEST_NOT_FOUND, src, dst);
    }
    
    /**
     * Returns the size of a file or if the file is a directory, the cumulative size of the directory's contents.
     * 
     * @param file the file or directory
     * @return number of bytes used by a file or directory.
     */
    public static long size(File file)
    {
        // A path that is neither a file nor a directory with entries counts as 0.
        if (file.isFile())
            return file.length();
        String[] contents = file.list();
        int length = BaseUtil.length(contents);
        if(length == 0)
        	return 0;
        long total = 0;
        for (int i = 0; i < length; i++)
        {
            total += size(new File(file.getAbsolutePath() + File.separator + contents[i]));
        }
        return total;
    }

    public static IOException newIOException(Throwable th)
    {
        // The original throwable stays reachable as the cause.
        IOException ioException = new IOException(GeneralUtil.getMessage(th));
        ioException.initCause(th);
        return ioException;
    }

    public static IOException wrapIOException(Throwable th)
    {
        if (th instanceof IOException)
            return (IOException)th;
        if (th instanceof APIIOException)
            return (IOException)((APIIOException)th)._getNested();
        return newIOException(th);
    }
    
    /**
     * Never returns normally. The IOException return type lets callers write throw
     * IOUtil.throwIOException(th). Unchecked throwables are rethrown unchanged.
     */
    public static IOException throwIOException(Throwable th) throws IOException
    {
        if (th instanceof RuntimeException)
            throw (RuntimeException)th;
        if (th instanceof Error)
            throw (Error)th;
        throw wrapIOException(th);
    }

}
