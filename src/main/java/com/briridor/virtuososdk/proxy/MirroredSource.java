/*
 * Splits one upstream source into two readers that see the same bytes. Reads through original()
 * pull from upstream and append each chunk to a shared buffer; mirror() drains that buffer,
 * blocking on this object's monitor until original's reader adds bytes or finishes. The mirror
 * therefore advances only as original is read, and it ends once upstream is exhausted, fails or
 * original is closed.
 */
package com.briridor.virtuososdk.proxy;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;
import okio.Timeout;

/**
 * A source read twice: original() reads the upstream source, and mirror() then gives the same
 * bytes again, as they come (it waits for original's reader).
 */
public class MirroredSource {
    private final Source upstream;
    private final Buffer copied = new Buffer();
    private boolean done;

    public MirroredSource(Source upstream) {
        this.upstream = upstream;
    }

    public Source original() {
        return new ForwardingSource(upstream) {
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read;
                try {
                    read = super.read(sink, byteCount);
                } catch (IOException e) {
                    // A failed read ends the mirror too; without this, the mirror's reader would
                    // wait forever.
                    finish();
                    throw e;
                }
                synchronized (MirroredSource.this) {
                    if (read == -1) {
                        done = true;
                    } else {
                        // Copies only the bytes just read: if sink already held 70 bytes and read
                        // is 30, it copies 30 bytes starting at offset 70.
                        sink.copyTo(copied, sink.size() - read, read);
                    }
                    MirroredSource.this.notifyAll();
                }
                return read;
            }

            @Override
            public void close() throws IOException {
                finish();
                super.close();
            }
        };
    }

    private synchronized void finish() {
        done = true;
        notifyAll();
    }

    public Source mirror() {
        return new Source() {
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                synchronized (MirroredSource.this) {
                    // Loops to check again after each wake-up, since notifyAll wakes the reader on
                    // every chunk and on finish.
                    while (copied.size() == 0 && !done) {
                        try {
                            MirroredSource.this.wait();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    // Reports the end only once every copied byte is drained, so the mirror's
                    // reader gets all bytes even after upstream has ended.
                    if (copied.size() == 0) return -1;
                    return copied.read(sink, byteCount);
                }
            }

            @Override
            public Timeout timeout() {
                return Timeout.NONE;
            }

            @Override
            public void close() {
            }
        };
    }
}
