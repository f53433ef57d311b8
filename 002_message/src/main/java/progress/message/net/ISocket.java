/*
 * Defines the socket contract the messaging layer codes against: byte streams, peer address and
 * port, close, a read timeout, local and peer certificates, an acceptor index, and three handshake
 * steps an implementation may run once connected.
 */
package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import progress.message.security.cert.X509Certificate;

public interface ISocket {
    public void close() throws IOException;

    /**
     * Index stored by whoever accepted this connection.
     */
    public int getAcceptorIndex();

    public X509Certificate getCertificate();

    public InetAddress getInetAddress();

    public InputStream getInputStream()
	throws IOException;

    public OutputStream getOutputStream()
	throws IOException;

    public X509Certificate getPeerCertificate();

    public int getPort();

    public void setSoTimeout(int timeoutMillis)
	throws IOException;

    public void startProgressHandshake()
	throws IOException;

    public void startProgressRenegotiate()
	throws IOException;

    public void startTransportHandshake()
	throws IOException;
}
