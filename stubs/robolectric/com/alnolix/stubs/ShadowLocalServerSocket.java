/*
 * Stand-in for Android's local (abstract namespace) server socket, which Robolectric lacks: the
 * socket is served as a Unix-domain socket in the temporary folder, one file per socket name.
 */
package com.alnolix.stubs;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Serves each name as a Unix-domain socket file; unlike Android, which refuses a name already
 * bound, the constructor deletes any existing file and takes the name over.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel mChannel;
    private Path mPath;

    static Path pathOf(String name) {
        return Paths.get(System.getProperty("java.io.tmpdir"), "localsocket-" + ProcessHandle.current().pid() + "-" + name);
    }

    @Implementation
    protected void __constructor__(String name) throws IOException {
        mPath = pathOf(name);
        Files.deleteIfExists(mPath);
        mChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        mChannel.bind(UnixDomainSocketAddress.of(mPath));
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).mChannel = mChannel.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        mChannel.close();
        Files.deleteIfExists(mPath);
    }
}
