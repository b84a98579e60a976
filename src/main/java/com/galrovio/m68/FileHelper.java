/*
 * Static file-system helpers for existence checks, path slicing, recursive deletion, directory
 * creation, whole-file reads and writes, stream copies and MD5 digests. Each string-path method
 * opens a stream, passes it to the stream overload of the same name and closes it in finally.
 * Writers first create the parent directory through getParentPath and checkAndCreateDirectory.
 * Text is converted to and from bytes as UTF-8.
 */
package com.galrovio.m68;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

@Keep
public class FileHelper {

    /**
     * Buffer size for the copy and digest loops: 1048576 bytes, or 1 MiB per read.
     */
    private static final int IO_BLOCK = 1048576;

    @Keep
    public static boolean isFileExist(String filePath) {
        File file = new File(filePath);
        return file.isFile();
    }

    @Keep
    public static String getFileName(String filePath) {
        // Only '/' counts as a separator, so "dir/x.txt" gives "x.txt" and a path with no slash
        // comes back whole.
        int index = filePath.lastIndexOf("/");
        if (index == -1) {
            return filePath;
        }
        return filePath.substring(index + 1);
    }

    @Keep
    public static boolean isDirectoryExist(String directoryPath) {
        File directory = new File(directoryPath);
        return directory.isDirectory();
    }

    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        if (!file.isFile())
            return;
        file.delete();
    }

    public static void deleteDirectory(String directoryPath) {
        File directory = new File(directoryPath);
        deleteDirectoryRecursively(directory);
    }

    /**
     * Works depth-first, removing children before the directory itself, because File.delete
     * removes only empty directories. A path that is not a directory is ignored.
     */
    private static void deleteDirectoryRecursively(File directory) {

        if (!directory.isDirectory()) {
            return;
        }

        String[] items = directory.list();

        for (String item : items) {

            File child = new File(directory, item);

            if (child.isDirectory()) {
                deleteDirectoryRecursively(child);
            } else if (child.isFile()) {
                child.delete();
            }
        }

        directory.delete();
    }

    public static String getRelativePath(String filePath, String parentPath) {
        int position = filePath.indexOf(parentPath);

        // filePath must start with parentPath, otherwise null is returned. The result skips
        // parentPath plus one separator character, so "/a/b/c.txt" under "/a" gives "b/c.txt".
        if (position != 0 || filePath.length() < (position + 1))
            return null;

        return filePath.substring(parentPath.length() + 1);
    }

    public static String getParentPath(String filePath) throws Exception {
        return getParentPath(filePath, 1);
    }

    /**
     * Strips level trailing segments by searching left for '/'. For "a/b/c", level 1 starts at
     * index 4, finds '/' at 3 and returns "a/b". Level 2 then searches from 2, finds 1 and returns
     * "a". Running out of slashes throws, and level 0 returns the path unchanged.
     */
    public static String getParentPath(String filePath, int level) throws Exception {
        int index = filePath.length();
        for (int i = 0; i < level; ++i) {
            --index;
            index = filePath.lastIndexOf('/', index);
            if (index < 0) {
                throw new Exception("Parent path not found. path=" + filePath + ", level=" + level);
            }
        }
        if (index != filePath.length()) {
            return filePath.substring(0, index);
        }
        return filePath;
    }

    @Keep
    public static void checkAndCreateDirectory(String directoryPath) {
        checkAndCreateDirectory(directoryPath, false);
    }

    @Keep
    public static void checkAndCreateDirectory(String directoryPath, boolean overwrite) {
        File file = new File(directoryPath);
        // With overwrite set, an existing directory is deleted with its contents and then
        // recreated empty by mkdirs.
        if (file.isDirectory()) {
            if (!overwrite)
                return;
            deleteDirectory(directoryPath);
        }
        file.mkdirs();
    }

    @Keep
    public static void copyFile(String inFilePath, String outFilePath)
            throws Exception, ExceptionHelper.Exception {

        FileInputStream in = null;
        try {
            in = new FileInputStream(inFilePath);
            copyFile(in, outFilePath);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    @Keep
    public static void copyFile(InputStream inStream, String outFilePath)
            throws Exception, ExceptionHelper.Exception {

        FileOutputStream out = null;
        try {
            // outFilePath must contain a '/', because getParentPath throws when it finds none.
            checkAndCreateDirectory(getParentPath(outFilePath));
            out = new FileOutputStream(outFilePath);
            copyFile(inStream, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    @Keep
    public static void copyFile(InputStream inStream, OutputStream outStream)
            throws IOException, ExceptionHelper.Exception {

        // The stream's own estimate of remaining bytes, taken before reading, becomes the expected
        // copy length.
        int fileLength = inStream.available();

        byte[] readBuffer = new byte[IO_BLOCK];
        int totalBytes = 0;

        int bytesRead;
        while ((bytesRead = inStream.read(readBuffer)) > 0) {
            outStream.write(readBuffer, 0, bytesRead);
            totalBytes += bytesRead;
        }

        // If the copied total differs from that estimate, COPY_FILE_FAILED is raised; the caller's
        // finally block still closes the output.
        if (totalBytes != fileLength) {
            ExceptionHelper.raiseException(ErrorCode.COPY_FILE_FAILED, "Copy file failed");
        }
    }

    @Keep
    public static byte[] readBytes(String filePath) throws IOException {

        FileInputStream in = null;
        try {
            in = new FileInputStream(filePath);
            return readBytes(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    @Keep
    public static byte[] readBytes(InputStream inStream) throws IOException {

        // The result is one array sized from available(), allocated before any byte is read.
        int totalBytesToRead = inStream.available();
        byte[] buffer = new byte[totalBytesToRead];
        int totalBytesRead = 0;
        int bytesRead;

        // Each read fills from the current offset. When the buffer is full, the requested length
        // is 0 and the loop stops. An empty stream yields an empty array.
        while ((bytesRead = inStream.read(buffer, totalBytesRead, totalBytesToRead - totalBytesRead)) > 0) {
            totalBytesRead += bytesRead;
        }

        // If the stream ends before the buffer is full, an IOException reports both counts.
        if (totalBytesRead != totalBytesToRead) {
            throw new IOException("Unkown io error. length=" + totalBytesToRead + ", totalBytes2Read=" + totalBytesRead);
        }

        return buffer;
    }

    @Keep
    public static void writeBytes(String filePath, byte[] content) throws Exception {

        FileOutputStream out = null;
        try {
            checkAndCreateDirectory(getParentPath(filePath));
            out = new FileOutputStream(filePath);
            writeBytes(out, content);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    @Keep
    public static void writeBytes(OutputStream outStream, byte[] content) throws IOException {
        outStream.write(content);
    }

    @Keep
    public static String readText(String filePath) throws IOException {
        byte[] content = readBytes(filePath);
        return new String(content, "UTF-8");
    }

    @Keep
    public static String readText(InputStream inStream) throws IOException {
        byte[] content = readBytes(inStream);
        return new String(content, "UTF-8");
    }

    @Keep
    public static void writeText(String filePath, String content) throws Exception {
        writeBytes(filePath, content.getBytes("UTF-8"));
    }

    @Keep
    public static void writeText(OutputStream outStream, String content) throws IOException {
        writeBytes(outStream, content.getBytes("UTF-8"));
    }

    @Keep
    public static String md5(String filePath) throws Exception {
        FileInputStream in = null;
        try {
            in = new FileInputStream(filePath);
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[IO_BLOCK];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, bytesRead);
            }

            byte[] bytes = messageDigest.digest();
            // Each digest byte becomes two lowercase hex digits. b & 255 turns -1 into 255, which
            // gives "ff", while 10 gives "a" and is padded to "0a". A 16-byte MD5 thus yields 32
            // characters.
            String digest = "";
            for (byte b : bytes) {
                String value = Integer.toHexString(b & 255);
                if (value.length() < 2) {
                    digest += "0" + value;
                } else {
                    digest += value;
                }
            }

            return digest;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    @Keep
    public static boolean checkMd5(String filePath, String expectedMd5) throws Exception {
        String md5 = md5(filePath);
        // The comparison is exact and case-sensitive, so the expected value must be lowercase hex.
        return md5.equals(expectedMd5);
    }
}
