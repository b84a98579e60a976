/*
 * Reads an expected number of uncompressed bytes from a stream into a byte array, a UTF-8 string
 * or a file, and checks that the count read matches. readText builds on readBytes. The path-based
 * copyFile creates the parent directory and opens the file, then hands the work to the
 * stream-based copyFile and closes the file.
 */
package com.galrovio.m68;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ZipHelper
{
    private static final int IO_BLOCK = 1024 * 1024;

    /**
     * Loops because one read may return fewer bytes than asked. For a size of 10, reads of 6 and
     * then 4 fill the array; the next request is for 0 bytes, which returns 0 and ends the loop.
     */
    public static byte[] readBytes(InputStream inputStream, long uncompressedSize) throws IOException
    {
        int intLen = (int) uncompressedSize;
        byte[] uncompressedBuffer = new byte[intLen];
        int totalBytes2Read = 0;

        while (true)
        {
            int amountRead = inputStream.read(uncompressedBuffer, totalBytes2Read, intLen - totalBytes2Read);

            if (amountRead <= 0) {
                break;
            }

            totalBytes2Read += amountRead;
        }

        // A stream that ends early leaves the count short, and that raises an IOException.
        if (totalBytes2Read != intLen)
        {
            throw new IOException("Unkown io error. uncompressedSize=" + uncompressedSize + ", totalBytes2Read=" + totalBytes2Read);
        }

        return uncompressedBuffer;
    }

    public static String readText(InputStream inputStream, long uncompressedSize) throws IOException
    {
        byte[] uncompressedBuffer = readBytes(inputStream, uncompressedSize);
        return new String(uncompressedBuffer, "UTF-8");
    }

    public static void copyFile(InputStream inputStream, String filePath, long uncompressedSize) throws Exception, ExceptionHelper.Exception
    {
        FileOutputStream outputStream = null;

        try
        {
            // The directory is created first so that opening the file does not fail on a missing
            // parent.
            FileHelper.checkAndCreateDirectory(FileHelper.getParentPath(filePath));
            outputStream = new FileOutputStream(filePath);

            copyFile(inputStream, outputStream, uncompressedSize);
        }
        finally
        {
            // release resources
            if (outputStream != null) {
                // The file is closed even when the copy fails; an error from close propagates.
                outputStream.close();
            }
        }
    }

    /**
     * Copies until the stream ends rather than stopping at uncompressedSize. If 2000 of an
     * expected 2048 bytes arrive, those 2000 are written before COPY_FILE_FAILED is reported. The
     * output stream is left open for the caller.
     */
    public static void copyFile(InputStream inputStream, OutputStream outputStream, long uncompressedSize) throws IOException, ExceptionHelper.Exception
    {
        byte[] uncompressedBuffer = new byte[IO_BLOCK];
        long totalBytes2Read = 0;

        while (true)
        {
            int amountRead = inputStream.read(uncompressedBuffer);

            if (amountRead <= 0) {
                break;
            }

            outputStream.write(uncompressedBuffer, 0, amountRead);
            totalBytes2Read += amountRead;
        }

        if (totalBytes2Read != uncompressedSize) {
            ExceptionHelper.raiseException(ErrorCode.COPY_FILE_FAILED, "Copy file failed");
        }
    }
}
