/*
 * Wraps the platform's default TLS socket factory, forwards every call to it and passes each
 * returned socket through enableTls. Cipher suite queries go to the delegate unchanged. The
 * overriding methods declare no checked exceptions, so an IOException from the delegate escapes
 * unchanged through rethrow.
 */
package by.renvitro.hdrezkb;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Enables TLSv1.1 and TLSv1.2 on every created socket.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;

    public TlsSocketFactory() {
        try {
            // Passing null key managers, trust managers and random source makes init use the
            // installed defaults.
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            delegate = sslContext.getSocketFactory();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Non-SSL sockets are returned untouched. setEnabledProtocols replaces the whole list, so any
     * other protocol the delegate had enabled is switched off.
     */
    private Socket enableTls(final Socket socket) {
        if (socket != null && socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }

        return socket;
    }

    @Override
    public Socket createSocket() {
        try {
            return enableTls(this.delegate.createSocket());
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) {
        try {
            return enableTls(this.delegate.createSocket(socket, host, port, autoClose));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public Socket createSocket(String host, int port) {
        try {
            return enableTls(this.delegate.createSocket(host, port));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
        try {
            return enableTls(this.delegate.createSocket(host, port, localHost, localPort));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public Socket createSocket(InetAddress host, int port) {
        try {
            return enableTls(this.delegate.createSocket(host, port));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
        try {
            return enableTls(this.delegate.createSocket(address, port, localAddress, localPort));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows the given throwable unchanged, without wrapping checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
