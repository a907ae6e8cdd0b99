/*
 * Checks that each entry of a Lucene event index points at a well-formed record in its companion
 * log file. main collects index directories whose names end in .ndx, either given directly or
 * found one level inside a given directory, then runs checkIndex on each. checkIndex reads every
 * document sorted by date and counter, takes its stored byte offset and length, and reads that
 * range from the .log file. It then checks that the range decodes as UTF-8 text starting with the
 * opening event tag and ending with the closing tag, optionally followed by LF or CRLF. Problems
 * are printed to standard output.
 */
package com.ixderio.eventlog;

import com.ixderio.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;

public class EventLogIndexChecker {

    /**
     * Both keys compare as strings in ascending order, so entries are listed by the lexical order
     * of their stored date, with counter breaking ties.
     */
    private static final Sort SORT = new Sort(new SortField[] { new SortField(EventLogField.DATE.toString(), SortField.STRING,
            false), new SortField("counter", SortField.STRING, false) });
    private static final String START_OF_RECORD = "<event>";
    private static final String END_OF_RECORD = "</event>";
    /**
     * These two variants let a record end with the closing tag followed by a Unix or Windows line
     * break.
     */
    private static final String END_OF_RECORD1 = END_OF_RECORD + "\n";
    private static final String END_OF_RECORD2 = END_OF_RECORD + "\r\n";

    private static void usage() {
        System.err.println("usage: java " + EventLogIndexChecker.class.getName() + " [--quiet|-q] <dir>+");
        System.err.println("where:");
        System.err.println("    <dir> is either the name of a lucene index directory (ending with .ndx)");
        System.err.println("    or the name of a directory that contains lucene index directories (not ending with .ndx).");
        System.err.println("    [--quiet|-q]: only display errors.");
    }

    /**
     * All arguments are parsed before any index is checked, so -q affects every directory wherever
     * it appears; a missing or non-directory argument ends the run with status 1 before anything
     * is checked.
     */
    public static void main(String[] args) throws Exception {
        List indexDirs = new ArrayList();
        boolean quiet = false;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("-q".equals(arg) || "--quiet".equals(arg)) {
                quiet = true;
            } else {
                File dir = new File(arg);
                if (!dir.exists()) {
                    System.err.println("Invalid argument: " + dir + " does not exist");
                    System.exit(1);
                }
                if (!dir.isDirectory()) {
                    System.err.println("Invalid argument: " + dir + " is not a directory");
                    System.exit(1);
                }
                if (dir.getName().endsWith(".ndx")) {
                    indexDirs.add(dir);
                } else {
                    // Only the immediate children are scanned; deeper .ndx directories are not
                    // found.
                    File[] subdirs = dir.listFiles();
                    for (File subdir : subdirs) {
                        if (subdir.getName().endsWith(".ndx")) {
                            indexDirs.add(subdir);
                        }
                    }
                }
            }
        }
        // Reached, for example, when the only argument is -q or no given directory contains an
        // .ndx child.
        if (indexDirs.isEmpty()) {
            usage();
            System.exit(1);
        }
        for (Iterator iter = indexDirs.iterator(); iter.hasNext();) {
            File indexDir = (File) iter.next();
            checkIndex(indexDir, quiet);
        }
    }

    private static void checkIndex(File index, boolean quiet) throws Exception {
        // Every occurrence of .ndx in the absolute path is replaced, so an index at data/a.ndx
        // pairs with data/a.log; the file is opened before the reader and must be closed by hand
        // if opening the reader fails.
        RandomAccessFile dataFile = new RandomAccessFile(index.getAbsolutePath().replace(".ndx", ".log"), "r");
        Charset charset = Charset.forName("UTF-8");

        IndexReader reader;
        try {
            reader = IndexReader.open(index);
        } catch (Exception e) {
            dataFile.close();
            throw e;
        }
        IndexSearcher idx = null;
        try {
            idx = new IndexSearcher(reader);
            final Hits hits = idx.search(new MatchAllDocsQuery(), SORT);
            System.out.print("Index file ");
            System.out.println(index.getAbsolutePath());
            System.out.println();
            System.out.print("Index file has ");
            System.out.print(hits.length());
            System.out.println(" entries");
            // column headers
            print("               ", "Record Offset");
            System.out.print(" ");
            print("               ", "Record Length");
            System.out.println();
            System.out.print("               ".replace(' ', '-'));
            System.out.print(" ");
            System.out.print("               ".replace(' ', '-'));
            System.out.println();

            // The buffer is reused across records and only grows, to the largest record length
            // seen so far.
            byte[] buffer = new byte[512];
            int length = hits.length();
            for (int i = 0; i < length; i++) {
                Document doc = hits.doc(i);

                // Offset and length are stored as binary fields and turned into numbers by Util.
                long offset = Util.bytesToLong(doc.getField("offset").binaryValue());
                String offsetText = String.valueOf(offset);
                long recordLength = Util.bytesToInt(doc.getField("length").binaryValue());
                String lengthText = String.valueOf(recordLength);
                if (!quiet) {
                    print("               ", offsetText);
                    System.out.print(" ");
                    print("               ", lengthText);
                    System.out.println();
                }

                try {
                    if (buffer.length < recordLength) {
                        buffer = new byte[(int) recordLength];
                    }
                    dataFile.seek(offset);
                    // A single read can return fewer bytes than asked for, or -1 at end of file;
                    // such records go to the short-read message instead of being checked.
                    int nbRead = dataFile.read(buffer, 0, (int) recordLength);
                    if (nbRead == recordLength) {
                        boolean display = false;
                        // Only the bytes read in this pass are decoded, so leftover bytes from an
                        // earlier, longer record in the reused buffer are ignored.
                        ByteBuffer buf = ByteBuffer.wrap(buffer, 0, nbRead);
                        String record = charset.decode(buf).toString();
                        if (!record.startsWith(START_OF_RECORD)) {
                            System.out.println("> Record: does not start with \"" + START_OF_RECORD + "\"");
                            display = true;
                        }
                        if (!record.endsWith(END_OF_RECORD) && !record.endsWith(END_OF_RECORD1)
                                && !record.endsWith(END_OF_RECORD2)) {
                            System.out.println("> Record: does not end with \"" + END_OF_RECORD + "\"");
                            display = true;
                        }
                        // Both checks set the same flag, so a record that fails both is still
                        // printed only once.
                        if (display) {
                            System.out.println("> Invalid record: \"" + record + "\"");
                        }
                    } else {
                        System.out.println("Failed to read " + recordLength + " bytes at offset " + offset + ". Only read "
                                + nbRead);
                    }
                } catch (IOException e) {
                    // An I/O failure is reported for this record only, and the loop goes on to the
                    // next entry.
                    System.out.println("Caught exception " + e);
                }
            }
        } finally {
            // The nested finally closes the data file even if closing the reader or searcher
            // throws.
            try {
                reader.close();
                if (idx != null) {
                    idx.close();
                }
            } finally {
                dataFile.close();
            }
        }
    }

    // right-aligns line within the width of prefix
    private static void print(String prefix, String line) {
        // The output is padded on the left to the width of prefix: a 15-space prefix with "1024"
        // prints 11 spaces and then 1024. A line longer than prefix gives a negative end index,
        // and substring throws.
        System.out.print(prefix.substring(0, prefix.length() - line.length()));
        System.out.print(line);
    }

}
