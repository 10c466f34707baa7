/*
 * Stand-in for Android's local socket, which Robolectric lacks: a Unix-domain socket channel,
 * reached by the name of a ShadowLocalServerSocket.
 */
package com.alnolix.stubs;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;

import jdk.net.ExtendedSocketOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    SocketChannel mChannel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // The address's namespace is ignored; every name maps to one socket file.
        mChannel = SocketChannel.open(UnixDomainSocketAddress.of(ShadowLocalServerSocket.pathOf(endpoint.getName())));
    }

    // The channel's own streams lock reads against writes: these let one thread read while another writes.
    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : mChannel.read(ByteBuffer.wrap(b, off, len));
            }

            @Override
            public void close() throws IOException {
                mChannel.close();
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buf = ByteBuffer.wrap(b, off, len);
                while (buf.hasRemaining())
                    mChannel.write(buf);
            }

            @Override
            public void close() throws IOException {
                mChannel.close();
            }
        };
    }

    // The peer's user as the kernel tells it: this machine's user stands for the app, and gets the
    // app's uid; another user gets none. Only the uid is read.
    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        boolean ownUser = mChannel.getOption(ExtendedSocketOptions.SO_PEERCRED).user().equals(Files.getOwner(Paths.get("/proc/self")));
        // pid and gid are always 0 here; Android reports the peer's real ones.
        return new Credentials(0, ownUser ? Process.myUid() : -1, 0);
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        mChannel.shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        mChannel.shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        if (mChannel != null)
            mChannel.close();
    }
}
