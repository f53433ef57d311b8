/*
 * Gives a default ISocket that delegates streams, address, port and close to a wrapped
 * java.net.Socket assigned by subclass constructors; certificates, timeout and handshakes default
 * to nothing so plain transports need not override them.
 */
package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import progress.message.security.cert.X509Certificate;

public abstract class ProgressSocket
    implements ISocket {
    /**
     * Must be set before any delegating method runs, or those calls throw NullPointerException.
     */
    protected Socket socket;
    /**
     * Stays 0 until setAcceptorIndex is called.
     */
    private int acceptorIndex;

    public final void close()
	throws IOException {
	this.socket.close();
    }

    public final int getAcceptorIndex() {
	return this.acceptorIndex;
    }

    /**
     * A plain connection carries no certificate; subclasses may override.
     */
    public X509Certificate getCertificate() {
	return null;
    }

    public InetAddress getInetAddress() {
	return this.socket.getInetAddress();
    }

    public final InputStream getInputStream()
	throws IOException {
	return this.socket.getInputStream();
    }

    public final OutputStream getOutputStream()
	throws IOException {
	return this.socket.getOutputStream();
    }

    public X509Certificate getPeerCertificate() {
	return null;
    }

    public final int getPort() {
	return this.socket.getPort();
    }

    public final void setAcceptorIndex(int acceptorIndex) {
	this.acceptorIndex = acceptorIndex;
    }

    /**
     * No-op here, so the timeout is not applied to the wrapped socket unless a subclass overrides
     * this.
     */
    public void setSoTimeout(int timeoutMillis)
	throws IOException {
    }

    /**
     * Handshake and renegotiation steps are no-ops here; callers may invoke them on any socket.
     */
    public void startProgressHandshake()
	throws IOException {
    }

    public void startProgressRenegotiate()
	throws IOException {
    }

    public void startTransportHandshake()
	throws IOException {
    }
}
