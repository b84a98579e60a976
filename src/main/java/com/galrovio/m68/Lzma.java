/*
 * Java side of a native LZMA codec. encodeFile and decodeFile pass file paths to JNI methods and
 * turn any nonzero result into a coded exception. Native code reports progress through
 * onEncodeProgress and onDecodeProgress, which forward it to static delegate fields. Each
 * direction therefore holds one delegate at a time, and each call replaces the previous one.
 */
package com.galrovio.m68;

public class Lzma {

    /**
     * Set at the start of every encodeFile call, even to null, so an earlier delegate never
     * outlives the next call.
     */
    static OnProgressDelegate encodeProgress;

    static OnProgressDelegate decodeProgress;

    public interface OnProgressDelegate {
        void onProgress(float progress);
    }

    /*
     * this function will be invoked from JNI
     */
    protected static void onEncodeProgress(float progress) {
        // A null delegate makes the callback a no-op.
        if (encodeProgress != null) {
            encodeProgress.onProgress(progress);
        }
    }

    /*
     * this function will be invoked from JNI
     */
    protected static void onDecodeProgress(float progress) {
        if (decodeProgress != null) {
            decodeProgress.onProgress(progress);
        }
    }

    @Keep
    public static native void init();

    @Keep
    public static native void shutdown();

    @Keep
    protected static native int encode(
            String inFile,
            String outFile,
            int level,
            int dictionarySize,
            int lc,
            int lp,
            int pb,
            int fb,
            int threadCount,
            boolean reportProgress);

    @Keep
    protected static native int decode(
            String inFile,
            String outFile,
            boolean reportProgress);

    /**
     * Native success code; any other value counts as failure.
     */
    public static final int SZ_OK = 0;

    public static void encodeFile(String inFile, String outFile) throws Exception, ExceptionHelper.Exception {
        encodeFile(inFile, outFile, null);
    }

    public static void decodeFile(String inFile, String outFile) throws ExceptionHelper.Exception {
        decodeFile(inFile, outFile, null);
    }

    @Keep
    public static void encodeFile(String inFile, String outFile, OnProgressDelegate progressDelegate) throws Exception, ExceptionHelper.Exception {
        encodeProgress = progressDelegate;
        // Fixed LZMA settings: level 5, a dictionary of 1 << 24 = 16777216 bytes (16 MiB), lc 3,
        // lp 0, pb 2, 32 fast bytes and two threads. Progress callbacks are requested only when a
        // delegate is given.
        int code = encode(
                inFile,
                outFile,
                5,
                1 << 24,
                3,
                0,
                2,
                32,
                2,
                progressDelegate != null);

        // Any nonzero native code becomes COMPRESS_FILE_FAILED, and the code is included in the message.
        if (code != SZ_OK) {
            ExceptionHelper.raiseException(ErrorCode.COMPRESS_FILE_FAILED, "compress file failed." +
                    " inFile=" + inFile +
                    ", outFile=" + outFile +
                    ", code=" + code);
        }
    }

    @Keep
    public static void decodeFile(String inFile, String outFile, OnProgressDelegate progressDelegate) throws ExceptionHelper.Exception {
        decodeProgress = progressDelegate;
        int code = decode(inFile, outFile, progressDelegate != null);
        // Decode failures map to UNCOMPRESS_FILE_FAILED in the same way.
        if (code != SZ_OK) {
            ExceptionHelper.raiseException(ErrorCode.UNCOMPRESS_FILE_FAILED, "decompress file failed." +
                    " inFile=" + inFile +
                    ", outFile=" + outFile +
                    ", code=" + code);
        }
    }
}
