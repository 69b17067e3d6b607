/*
 * Builds and runs single HTTP exchanges over HttpURLConnection. open applies the first proxy that
 * matches the URI, the timeouts, the request headers and proxy basic credentials. For HTTPS, when
 * allowed, it also installs a context that accepts any certificate and host. exchange then sets
 * the method, writes an optional body, reads the status and the whole body into an HttpResponse,
 * and disconnects.
 */
package com.torronix.scan.plugin.internal.http

import java.io.{InputStream, OutputStream}
import java.net.{HttpURLConnection, Proxy, URI}
import java.nio.charset.StandardCharsets
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.{HostnameVerifier, HttpsURLConnection, SSLContext, TrustManager, X509TrustManager}

import com.torronix.scan.agent.common.http.HttpHeader
import com.torronix.scan.agent.common.http.proxy.ProxySettings

/** A finished exchange: the status, the response headers asked for by name, and the body. */
final case class HttpResponse(status: Int, body: Array[Byte], header: String => Option[String]) {
  def text: String = new String(body, StandardCharsets.UTF_8)

  /**
   * Only 2xx counts. Because open turns redirect following off, a 3xx comes back here as not a
   * success.
   */
  def isSuccess: Boolean = status >= 200 && status < 300
}

/** Opens connections to a server with the plugin's headers, proxies, trust and timeout settings. */
class HttpClientFactory {

  def open(uri: URI, headers: Seq[HttpHeader], proxies: Seq[ProxySettings], allowUntrusted: Boolean, timeoutMillis: Int): HttpURLConnection = {
    val proxy = proxies.find(_.appliesTo(uri.getScheme, uri.getHost))
    val connection = uri.toURL.openConnection(proxy.fold(Proxy.NO_PROXY)(_.toProxy)).asInstanceOf[HttpURLConnection]
    connection.setConnectTimeout(timeoutMillis)
    connection.setReadTimeout(timeoutMillis)
    connection.setInstanceFollowRedirects(false)
    headers.foreach(h => connection.setRequestProperty(h.name, h.value))
    // Adds the Proxy-Authorization header only for a proxy that reports it is authenticated. The
    // get calls throw if such a proxy lacks either a user name or a password.
    proxy.filter(_.isAuthenticated).foreach { p =>
      connection.setRequestProperty("Proxy-Authorization", HttpClientFactory.basic(p.username.get, p.password.get))
    }
    connection match {
      // Plain HTTP connections are never changed, whatever allowUntrusted says.
      case https: HttpsURLConnection if allowUntrusted =>
        https.setSSLSocketFactory(HttpClientFactory.trustAll.getSocketFactory)
        https.setHostnameVerifier(HttpClientFactory.anyHost)
      case _ =>
    }
    connection
  }

  /** Sends one request, writing the body (if any) with `writeBody`, and reads the whole response. */
  def exchange(connection: HttpURLConnection, method: String, contentType: Option[String], writeBody: Option[OutputStream => Unit]): HttpResponse = {
    // The method and content type are set before the output stream is opened, because the
    // connection rejects request properties after that.
    connection.setRequestMethod(method)
    contentType.foreach(connection.setRequestProperty("Content-Type", _))
    try {
      writeBody.foreach { write =>
        connection.setDoOutput(true)
        val out = connection.getOutputStream
        try write(out) finally out.close()
      }
      val status = connection.getResponseCode
      // For a status of 400 and above, the body comes from the error stream, which may be null;
      // readAll then gives an empty body.
      val stream = if (status >= 400) connection.getErrorStream else connection.getInputStream
      HttpResponse(status, HttpClientFactory.readAll(stream), name => Option(connection.getHeaderField(name)))
    } finally connection.disconnect()
  }
}

object HttpClientFactory {

  val INSTANCE: HttpClientFactory = new HttpClientFactory

  /**
   * For example, user "user" and password "pw" give "Basic dXNlcjpwdw==".
   */
  def basic(username: String, password: String): String =
    "Basic " + Base64.getEncoder.encodeToString(s"$username:$password".getBytes(StandardCharsets.UTF_8))

  def bearer(accessKey: String): HttpHeader = HttpHeader.of("Authorization", s"Bearer $accessKey")

  def readAll(in: InputStream): Array[Byte] =
    // A null stream gives an empty array; any other stream is read to its end and then closed.
    if (in == null) Array.emptyByteArray
    else try in.readAllBytes() finally in.close()

  /** Used only for servers the configuration explicitly allows to be untrusted. */
  private lazy val trustAll: SSLContext = {
    // Because it is lazy, the context is built the first time an untrusted HTTPS connection is
    // opened, and is shared after that.
    val context = SSLContext.getInstance("TLS")
    // Passing null for the key managers and the randomness source leaves those to the platform
    // defaults.
    context.init(null, Array[TrustManager](new X509TrustManager {
      override def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
      override def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
      override def getAcceptedIssuers: Array[X509Certificate] = Array.empty
    }), null)
    context
  }

  private val anyHost: HostnameVerifier = (_, _) => true
}
