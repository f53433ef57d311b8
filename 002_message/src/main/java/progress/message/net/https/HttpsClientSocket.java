package progress.message.net.https;

import java.io.IOException;

import progress.message.net.http.client.tunnel.HttpClientSocket;

/**
 * The HTTP tunnelling client socket with every request sent over https.
 */
class HttpsClientSocket extends HttpClientSocket {

  HttpsClientSocket(String serverName, int serverPort, Object parameters)
      throws IOException {
    super(serverName, serverPort, parameters);
  }

  /**
   * This override alone makes the tunnel's requests use the https scheme.
   */
  protected String getProtocol() {
    return "https";
  }
}
