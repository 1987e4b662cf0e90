/*
 * Supplies plain, unencrypted sockets: the base class's checks run first, then a standard
 * ServerSocket or Socket is built, and the confirmation callback is ignored because no certificate
 * is exchanged.
 */
package com.dalteren.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A SocketFactory that simply returns unsecure sockets.
 */
public class GenericSocketFactory extends SocketFactory {
    
    @Override
    protected ServerSocket createServerSocketImpl(int port, int backlog)
            throws IOException {
        return new ServerSocket(port, backlog);
    }
    
    @Override
    protected Socket createSocketImpl(String host, int port,
            ConnectionConfirmation confirm) throws IOException {
        return new Socket(host, port);
    }
}
