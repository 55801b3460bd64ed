package testsupport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Sends every connection not bound for 127.0.0.1 to a closed loopback port, so nothing leaves the
 * machine (Alipay's PayTask tries its gateway). Stays installed for the rest of the test JVM, since
 * the SDK's worker threads may outlive a test.
 */
public class NetworkGuard extends ProxySelector {
    private final InetSocketAddress closed;

    private NetworkGuard(int port) {
        closed = new InetSocketAddress("127.0.0.1", port);
    }

    public static synchronized void install() throws IOException {
        if (ProxySelector.getDefault() instanceof NetworkGuard) {
            return;
        }
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = s.getLocalPort();
        s.close();
        ProxySelector.setDefault(new NetworkGuard(port));
    }

    @Override
    public List<Proxy> select(URI uri) {
        if ("127.0.0.1".equals(uri.getHost())) {
            return Collections.singletonList(Proxy.NO_PROXY);
        }
        String scheme = uri.getScheme();
        Proxy.Type type = "http".equals(scheme) || "https".equals(scheme) ? Proxy.Type.HTTP : Proxy.Type.SOCKS;
        return Collections.singletonList(new Proxy(type, closed));
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException e) {
    }
}
