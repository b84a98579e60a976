/*
 * Downloads a URL into a caller-supplied stream on a background thread, and uploads a stream as a
 * blocking multipart POST. A download can resume at a byte offset by sending a Range header. The
 * HttpRequest constructor starts its thread at once, so callers poll isDone and progress, which
 * read volatile counters that run writes. Both the GET and POST paths build failure text through
 * getExceptionMessage, and both close their streams and connections in finally blocks.
 */
package com.galrovio.m68;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebRequest
{
    /**
     * Connect timeout in milliseconds, used by both the GET and POST paths.
     */
    private static final int WEB_REQUEST_TIMEOUT = 30000;
    /**
     * Separates the file part in the POST body; the same value is declared in the Content-Type
     * header so the server can find the part.
     */
    private static final String HTTP_POST_BOUNDARY = "@@@@@@@@@@@HTTP_POST_BOUNDARY@@@@@@@@@@@";

    /**
     * The returned operation is already running when this returns.
     */
    public static AsyncOperation httpGet(String www, OutputStream outputStream) throws ExceptionHelper.Exception
    {
        return new HttpRequest(www, outputStream, WEB_REQUEST_TIMEOUT, 0);
    }

    /**
     * The server is asked for bytes from fileOffset onward, and progress counts the first
     * fileOffset bytes as already transferred.
     */
    public static AsyncOperation httpGet(String www, OutputStream outputStream, long fileOffset) throws ExceptionHelper.Exception
    {
        return new HttpRequest(www, outputStream, WEB_REQUEST_TIMEOUT, fileOffset);
    }

    /**
     * Sends the whole stream as one form field named "file" and blocks until the response code
     * arrives; any code other than 200 is reported as HTTP_REQUEST_UPLOAD_FAILED.
     */
    public static void httpPost(String www, String fileName, InputStream inputStream) throws ExceptionHelper.Exception
    {
        HttpURLConnection httpConnection = null;  // null = no connection
        OutputStream outputStream = null;  // null = no output stream

        try
        {
            httpConnection = (HttpURLConnection)(new URL(www)).openConnection();

            httpConnection.setRequestMethod("POST");
            httpConnection.setDoOutput(true);
            httpConnection.setUseCaches(false);
            httpConnection.setConnectTimeout(WEB_REQUEST_TIMEOUT);
            httpConnection.setRequestProperty("Connection", "Keep-Alive");
            httpConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + HTTP_POST_BOUNDARY);

            StringBuilder preFileContent = new StringBuilder(256);

            // The body is framed as a boundary line, the part headers, a blank line, the raw file
            // bytes, and then the closing boundary.
            preFileContent.append("--").append(HTTP_POST_BOUNDARY).append("\r\n");
            preFileContent.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n");
            preFileContent.append("Content-Type: application/octet-stream\r\n\r\n");

            StringBuilder postFileContent = new StringBuilder(64);
            // The trailing "--" after the boundary marks the end of the multipart body.
            postFileContent.append("\r\n--").append(HTTP_POST_BOUNDARY).append("--\r\n");

            byte[] preFileBytes = preFileContent.toString().getBytes("UTF-8");
            // The declared length is prefix bytes plus the bytes the stream reports as available
            // plus the trailer length; for example, a 120-byte prefix and 5000 available bytes
            // give 5120 plus the trailer.
            long len = preFileBytes.length + inputStream.available() + postFileContent.length();

            // This must be set before getOutputStream, because HttpURLConnection rejects header
            // changes once the connection is open.
            httpConnection.setRequestProperty("Content-Length", String.valueOf(len));
            outputStream = httpConnection.getOutputStream();

            outputStream.write(preFileBytes);
            FileHelper.copyFile(inputStream, outputStream);
            outputStream.write(postFileContent.toString().getBytes("UTF-8"));
            outputStream.flush();

            // The server's reply is read only after the whole body has been written and flushed.
            int responseCode = httpConnection.getResponseCode();
            if (responseCode != 200)
            {
                throw new IOException("Error response code. code=" + responseCode);
            }
        }
        catch (Throwable innerException)
        {
            // Any throwable, including the non-200 IOException above, is reported together with
            // the connection's response details when a connection exists.
            ExceptionHelper.raiseException(ErrorCode.HTTP_REQUEST_UPLOAD_FAILED, getExceptionMessage("POST", www, httpConnection, innerException));
        }
        finally
        {
            if (outputStream != null)
            {
                Misc.closeStreamIgnoreException(outputStream);
            }

            if (httpConnection != null)
            {
                httpConnection.disconnect();
            }
        }
    }

    /**
     * Querying the response can fail by itself, so that failure is recorded in the text instead of
     * replacing the original exception, which is always appended last.
     */
    private static String getExceptionMessage(String method, String www, HttpURLConnection httpConnection, Throwable innerException)
    {
        StringBuilder exMsg = new StringBuilder();

        exMsg.append("Failed to request http. ");
        exMsg.append("method='" + method + "', ");
        exMsg.append("www=" + www + ", ");

        if (httpConnection != null)
        {
            try
            {
                exMsg.append("responseCode=" + httpConnection.getResponseCode() + ", ");
                exMsg.append("responseMessage=" + httpConnection.getResponseMessage() + ", ");
            }
            catch (IOException responseException)
            {
                exMsg.append("responseException=" + ExceptionHelper.getExceptionInfo(responseException) + ", ");
            }
        }

        exMsg.append("exception=" + innerException);

        return exMsg.toString();
    }

    /**
     * Each instance runs one GET on its own thread; fields that other threads read are volatile.
     */
    public static class HttpRequest extends AsyncOperation implements Runnable
    {
        private String www;
        private OutputStream outputStream;
        private int timeOut;
        private volatile boolean isCompleted;
        private volatile long contentLength;
        private volatile long totalBytes2Read;
        private Thread thread;
        private volatile long offset;
        private final int BUFFER_LENGTH = 1024 * 1024;

        /**
         * Reports the position in the whole file; with an offset of 1000 and 500 bytes read, the
         * result is 1500.
         */
        public long getTotalBytes2Read() {
            return offset + totalBytes2Read;
        }

        public long getContentLength() {
            return offset + contentLength;
        }

        public String getWww() {
            return www;
        }

        @Override
        public boolean isDone() {
            return isCompleted;
        }

        @Override
        public float progress()
        {
            // Until the response headers arrive, contentLength is 0, so progress is 0 rather than
            // a division by the offset alone.
            if (contentLength == 0) {
                return 0;
            }

            // With an offset of 1000, a contentLength of 3000 and 1000 bytes read, this gives 2000
            // / 4000 = 0.5.
            return (float)(offset + totalBytes2Read) / (offset + contentLength);
        }

        public HttpRequest(String www, OutputStream outputStream, int timeOut, long fileOffset) throws ExceptionHelper.Exception
        {
            this.www = www;
            this.outputStream = outputStream;
            this.timeOut = timeOut;
            this.isCompleted = false;
            this.offset = fileOffset;
            this.contentLength = 0;
            this.totalBytes2Read = 0;

            if (fileOffset < 0)
            {
                ExceptionHelper.raiseException(ErrorCode.HTTP_REQUEST_DOWNLOAD_FAILED, "Invalid http file offset, offset=" + fileOffset);
            }

            // The thread starts last, so every field assigned above is visible to run.
            thread = new Thread(this);
            thread.start();
        }

        @Override
        public void run()
        {
            byte[] buffer = new byte[BUFFER_LENGTH];
            HttpURLConnection httpConnection = null;
            InputStream inputStream = null;

            try
            {
                httpConnection = (HttpURLConnection) (new URL(www)).openConnection();

                httpConnection.setRequestMethod("GET");
                httpConnection.setDoInput(true);
                httpConnection.setUseCaches(false);
                httpConnection.setConnectTimeout(timeOut);
                httpConnection.setRequestProperty("Connection", "Keep-Alive");
                // This requests everything from the offset to the end; with an offset of 0 it is
                // the whole resource.
                httpConnection.setRequestProperty("Range", "bytes=" + offset + "-");
                httpConnection.connect();

                inputStream = httpConnection.getInputStream();
                // If the server omits the length, getContentLength yields -1 and the check after
                // the loop reports a failure.
                contentLength = httpConnection.getContentLength();

                while (true)
                {
                    int amountRead = inputStream.read(buffer, 0, buffer.length);

                    if (amountRead == -1)
                    {
                        break;
                    }

                    // Only amountRead bytes are written, because the rest of the buffer can hold
                    // data from an earlier read.
                    outputStream.write(buffer, 0, amountRead);
                    totalBytes2Read += amountRead;
                }

                // A body that is shorter or longer than announced is treated as a failure, so a
                // truncated download is not reported as done.
                if (contentLength != totalBytes2Read)
                {
                    throw new IOException("WebRequest failed. contentLength=" + contentLength + ", totalBytes2Read=" + totalBytes2Read);
                }
            }
            catch (Throwable innerException)
            {
                // The caller's output stream is not closed here on either success or failure; its
                // owner must close it.
                onError(ErrorCode.HTTP_REQUEST_DOWNLOAD_FAILED, getExceptionMessage("GET", www, httpConnection, innerException));
            }
            finally
            {
                if (inputStream != null) {
                    Misc.closeStreamIgnoreException(inputStream);
                }

                if (httpConnection != null) {
                    httpConnection.disconnect();
                }

                // This is set last in finally, so isDone turns true only after cleanup, on both
                // success and error.
                isCompleted = true;
            }
        }
    }
}
