package com.cyletix.vula.webservice;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Request body of bytes or of a file that reports upload progress in percent while it is written.
 */
public class ProgressRequestBody extends RequestBody {

    /**
     * Bytes written between two progress reports.
     */
    private static final int CHUNK_SIZE = 2048;

    /**
     * Receives the progress of one upload.
     */
    public interface UploadCallbacks {
        void onProgressUpdate(int percentage);

        void onError();

        void onFinish();
    }

    private final MediaType contentType;
    private final byte[] data;
    private final File file;
    private final UploadCallbacks callbacks;

    private ProgressRequestBody(MediaType contentType, byte[] data, File file, UploadCallbacks callbacks) {
        this.contentType = contentType;
        this.data = data;
        this.file = file;
        this.callbacks = callbacks;
    }

    public static ProgressRequestBody create(MediaType contentType, byte[] data, UploadCallbacks callbacks) {
        return new ProgressRequestBody(contentType, data, null, callbacks);
    }

    public static ProgressRequestBody create(MediaType contentType, File file, UploadCallbacks callbacks) {
        return new ProgressRequestBody(contentType, null, file, callbacks);
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return data != null ? data.length : file.length();
    }

    /**
     * Streams the content in chunks and reports the percentage written after each one. onError is
     * called before an IOException is passed on.
     */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = contentLength();
        long uploaded = 0;
        Source source = null;

        try {
            source = data != null ? Okio.source(new ByteArrayInputStream(data)) : Okio.source(file);
            Buffer buffer = new Buffer();
            long read;

            while ((read = source.read(buffer, CHUNK_SIZE)) != -1) {
                sink.write(buffer, read);
                uploaded += read;
                callbacks.onProgressUpdate((int) (100 * uploaded / total));
            }

            callbacks.onFinish();
        } catch (IOException e) {
            callbacks.onError();
            throw e;
        } finally {
            if (source != null) {
                source.close();
            }
        }
    }
}
