/*
 * Native side of com.galrovio.m68.Lzma: .lzma (LZMA-alone) files encoded and decoded with liblzma.
 * Progress goes back to Lzma.onEncodeProgress / onDecodeProgress, from 0 up to 1.
 */
#include <jni.h>
#include <lzma.h>
#include <stdint.h>
#include <stdio.h>

#define SZ_OK 0
#define SZ_ERROR_DATA 1
#define SZ_ERROR_MEM 2
#define SZ_ERROR_PARAM 5
#define SZ_ERROR_INPUT_EOF 6
#define SZ_ERROR_READ 8
#define SZ_ERROR_WRITE 9

#define IO_BLOCK (32 * 1024)

static jmethodID encodeProgressMethod;
static jmethodID decodeProgressMethod;

JNIEXPORT void JNICALL Java_com_galrovio_m68_Lzma_init(JNIEnv *env, jclass cls) {
    encodeProgressMethod = (*env)->GetStaticMethodID(env, cls, "onEncodeProgress", "(F)V");
    decodeProgressMethod = (*env)->GetStaticMethodID(env, cls, "onDecodeProgress", "(F)V");
}

JNIEXPORT void JNICALL Java_com_galrovio_m68_Lzma_shutdown(JNIEnv *env, jclass cls) {
    encodeProgressMethod = NULL;
    decodeProgressMethod = NULL;
}

static int errorCode(lzma_ret ret) {
    switch (ret) {
        case LZMA_MEM_ERROR:
        case LZMA_MEMLIMIT_ERROR:
            return SZ_ERROR_MEM;
        case LZMA_OPTIONS_ERROR:
        case LZMA_PROG_ERROR:
            return SZ_ERROR_PARAM;
        case LZMA_BUF_ERROR:
            return SZ_ERROR_INPUT_EOF;
        default:
            return SZ_ERROR_DATA;
    }
}

/* Streams inFile through the coder into outFile; reports progress as the input is consumed. */
static int code(JNIEnv *env, jclass cls, lzma_stream *stream, jstring inFile, jstring outFile,
                jmethodID progressMethod, jboolean reportProgress) {
    uint8_t inBuffer[IO_BLOCK];
    uint8_t outBuffer[IO_BLOCK];
    const char *inPath = (*env)->GetStringUTFChars(env, inFile, NULL);
    const char *outPath = (*env)->GetStringUTFChars(env, outFile, NULL);
    FILE *in = fopen(inPath, "rb");
    FILE *out = in ? fopen(outPath, "wb") : NULL;
    (*env)->ReleaseStringUTFChars(env, inFile, inPath);
    (*env)->ReleaseStringUTFChars(env, outFile, outPath);
    int result = !in ? SZ_ERROR_READ : !out ? SZ_ERROR_WRITE : SZ_OK;
    long inSize = 0;
    if (result == SZ_OK) {
        fseek(in, 0, SEEK_END);
        inSize = ftell(in);
        fseek(in, 0, SEEK_SET);
    }
    reportProgress = reportProgress && progressMethod != NULL;
    if (result == SZ_OK && reportProgress) {
        (*env)->CallStaticVoidMethod(env, cls, progressMethod, (jfloat) 0);
    }

    lzma_action action = LZMA_RUN;
    stream->next_out = outBuffer;
    stream->avail_out = IO_BLOCK;
    while (result == SZ_OK) {
        if (stream->avail_in == 0 && action == LZMA_RUN) {
            stream->next_in = inBuffer;
            stream->avail_in = fread(inBuffer, 1, IO_BLOCK, in);
            if (ferror(in)) {
                result = SZ_ERROR_READ;
                break;
            }
            if (feof(in)) {
                action = LZMA_FINISH;
            }
        }

        lzma_ret ret = lzma_code(stream, action);
        if (stream->avail_out == 0 || ret == LZMA_STREAM_END) {
            size_t size = IO_BLOCK - stream->avail_out;
            if (fwrite(outBuffer, 1, size, out) != size) {
                result = SZ_ERROR_WRITE;
                break;
            }
            stream->next_out = outBuffer;
            stream->avail_out = IO_BLOCK;
        }
        if (ret == LZMA_STREAM_END) {
            break;
        }
        if (ret != LZMA_OK) {
            result = errorCode(ret);
            break;
        }
        if (reportProgress && inSize > 0 && stream->avail_in == 0) {
            (*env)->CallStaticVoidMethod(env, cls, progressMethod, (jfloat) stream->total_in / inSize);
            if ((*env)->ExceptionCheck(env)) {
                result = SZ_ERROR_PARAM;
            }
        }
    }

    if (in) {
        fclose(in);
    }
    if (out && fclose(out) != 0 && result == SZ_OK) {
        result = SZ_ERROR_WRITE;
    }
    lzma_end(stream);
    if (result == SZ_OK && reportProgress) {
        (*env)->CallStaticVoidMethod(env, cls, progressMethod, (jfloat) 1);
    }
    return result;
}

JNIEXPORT jint JNICALL Java_com_galrovio_m68_Lzma_encode(JNIEnv *env, jclass cls, jstring inFile, jstring outFile,
        jint level, jint dictionarySize, jint lc, jint lp, jint pb, jint fb, jint threadCount, jboolean reportProgress) {
    /* The .lzma format has a single stream, so it is encoded on one thread whatever threadCount says. */
    lzma_options_lzma options;
    if (lzma_lzma_preset(&options, (uint32_t) level)) {
        return SZ_ERROR_PARAM;
    }
    options.dict_size = (uint32_t) dictionarySize;
    options.lc = (uint32_t) lc;
    options.lp = (uint32_t) lp;
    options.pb = (uint32_t) pb;
    options.nice_len = (uint32_t) fb;

    lzma_stream stream = LZMA_STREAM_INIT;
    lzma_ret ret = lzma_alone_encoder(&stream, &options);
    if (ret != LZMA_OK) {
        return errorCode(ret);
    }
    return code(env, cls, &stream, inFile, outFile, encodeProgressMethod, reportProgress);
}

JNIEXPORT jint JNICALL Java_com_galrovio_m68_Lzma_decode(JNIEnv *env, jclass cls, jstring inFile, jstring outFile,
        jboolean reportProgress) {
    lzma_stream stream = LZMA_STREAM_INIT;
    lzma_ret ret = lzma_alone_decoder(&stream, UINT64_MAX);
    if (ret != LZMA_OK) {
        return errorCode(ret);
    }
    return code(env, cls, &stream, inFile, outFile, decodeProgressMethod, reportProgress);
}
