/*
 * Defines the remote build cache client API and its HTTP implementation. A RemoteClientBuilder is
 * configured and build() adds the authorization and project headers, then returns an
 * HttpBuildCacheClient. Its load and store both go through attempt, which refuses work after close
 * and over plain http unless insecure use is allowed, retries I/O errors and turns failures into
 * Failure values. Both results carry an OperationContext made from the key and the details
 * supplier. A missing entry, a too-large entry and an HTTP error status are reported in the result
 * rather than thrown.
 */
package com.torronix.enterprise.agent.buildcache.client

import java.io.{IOException, InputStream, OutputStream}
import java.net.{HttpURLConnection, URI}
import java.time.Duration

import com.torronix.scan.agent.common.http.{HttpHeader, ProjectIdentifier, RequestAddress}
import com.torronix.scan.plugin.internal.http.HttpClientFactory
import com.torronix.scan.plugin.internal.upload.ScanUploader

/** Loads and stores build cache entries by key on a remote cache server. */
trait BuildCacheClient extends AutoCloseable {
  def load(key: String, contentType: String, reader: BuildCacheClient.EntryReader): LoadResult
  def store(key: String, contentType: String, writer: BuildCacheClient.EntryWriter): StoreResult
  override def close(): Unit
}

object BuildCacheClient {
  trait EntryReader {
    def readFrom(input: InputStream): Unit
  }

  trait EntryWriter {
    def getSize: Long
    def writeTo(output: OutputStream): Unit
  }
}

/** Where an operation went: the cache address and, when known, the edge location serving it. */
final class RemoteOperationDetails(val requestAddress: RequestAddress, val location: String)

final case class Entry(key: String)

final case class OperationContext(entry: Entry, details: RemoteOperationDetails)

final case class FailureDetail(message: String)

/** What went wrong in an operation; `exception` (also `getCause`) is null when nothing did. */
final case class Failure(exception: Throwable, detail: FailureDetail) {
  def getCause: Throwable = exception
}

object Failure {
  /**
   * The failure of a successful result: both the exception and the message are null.
   */
  val none: Failure = Failure(null, FailureDetail(null))
}

final case class LoadResult(context: OperationContext, status: LoadResult.LoadStatus, error: Failure) {
  def getStatus: LoadResult.LoadStatus = status
  def getError: Failure = error
}

object LoadResult {
  sealed trait LoadStatus
  object LoadStatus {
    case object FOUND extends LoadStatus
    case object NOT_FOUND extends LoadStatus
    case object FAILED extends LoadStatus
  }
}

/** The server refused an entry as too large. */
final case class TooLarge(size: Long)

/** `tooLarge` is null unless the server refused the entry for its size. */
final case class StoreResult(context: OperationContext, stored: Boolean, failure: Failure, tooLarge: TooLarge) {
  def getError: Failure = failure
}

/**
 * Builds the HTTP client of a remote build cache: GET <cache address><key> loads an entry (404: not
 * in the cache), PUT <cache address><key> stores one (413: too large).
 */
final class RemoteClientBuilder {

  private var headers = List.empty[HttpHeader]
  private var server: Option[URI] = None
  private var untrusted = false
  private var insecure = false
  private var expectContinue = false
  private var errors: (String, Throwable) => Exception = (message, cause) => new IOException(message, cause)
  /**
   * The default is 30 seconds.
   */
  private var timeoutMillis = 30000
  /**
   * Zero retries: each request is tried once.
   */
  private var retryCount = 0
  /**
   * Only called by the built client, and build() requires a server, so server.get has a value by
   * then. The edge location is null.
   */
  private var details: () => RemoteOperationDetails = () => new RemoteOperationDetails(RequestAddress.fromUri(server.get), null)
  private var project = ProjectIdentifier.anonymous
  /**
   * Only the last call to credentials or accessKey counts, because each replaces the other.
   */
  private var authorization: Option[String] = None

  def header(header: HttpHeader): RemoteClientBuilder = { headers :+= header; this }
  def serverUri(uri: URI): RemoteClientBuilder = { server = Some(uri); this }
  def allowUntrustedServer(allow: Boolean): RemoteClientBuilder = { untrusted = allow; this }
  def allowInsecureProtocol(allow: Boolean): RemoteClientBuilder = { insecure = allow; this }
  def useExpectContinue(use: Boolean): RemoteClientBuilder = { expectContinue = use; this }
  def errorFactory(factory: (String, Throwable) => Exception): RemoteClientBuilder = { errors = factory; this }
  def timeout(timeout: Duration): RemoteClientBuilder = { timeoutMillis = timeout.toMillis.toInt; this }
  def retries(retries: Int): RemoteClientBuilder = { retryCount = retries; this }
  def operationDetails(supplier: () => RemoteOperationDetails): RemoteClientBuilder = { details = supplier; this }
  def projectIdentifier(id: ProjectIdentifier): RemoteClientBuilder = { project = id; this }
  def credentials(username: String, password: String): RemoteClientBuilder = { authorization = Some(HttpClientFactory.basic(username, password)); this }
  def accessKey(key: String): RemoteClientBuilder = { authorization = Some(s"Bearer $key"); this }

  /**
   * Throws IllegalStateException when no server was given. The Authorization header follows the
   * custom headers, and the project header comes last if the identifier has a value.
   */
  def build(): BuildCacheClient = new HttpBuildCacheClient(
    server.getOrElse(throw new IllegalStateException("No remote build cache address was given")),
    headers ++ authorization.map(HttpHeader.of("Authorization", _)) ++ project.value.map(HttpHeader.of(ScanUploader.ProjectHeader, _)),
    untrusted, insecure, expectContinue, errors, timeoutMillis, retryCount, details)
}

private final class HttpBuildCacheClient(base: URI, headers: List[HttpHeader], untrusted: Boolean, insecure: Boolean,
                                         expectContinue: Boolean, errors: (String, Throwable) => Exception,
                                         timeoutMillis: Int, retries: Int, details: () => RemoteOperationDetails)
  extends BuildCacheClient {

  private val http = HttpClientFactory.INSTANCE
  @volatile private var closed = false

  /**
   * details() is called anew for each result, so the supplier can report a different location for
   * each operation.
   */
  private def context(key: String) = OperationContext(Entry(key), details())

  private def failure(message: String, cause: Throwable): Failure = Failure(errors(message, cause), FailureDetail(message))

  /** Runs the request, again up to `retries` times after an I/O error; Left is the failure. */
  private def attempt[T](key: String, method: String)(request: HttpURLConnection => T): Either[Failure, T] = {
    // Standard URI resolution applies: a base path of /cache/ with key abc gives /cache/abc, while
    // /cache gives /abc.
    val target = base.resolve(key)
    if (closed) Left(failure(s"The remote build cache client for $base was closed.", null))
    else if (target.getScheme == "http" && !insecure)
      Left(failure(s"Using an insecure protocol for the remote build cache ($base) is not allowed. Set allowInsecureProtocol to use it.", null))
    else {
      // With retries = 2, a request that keeps throwing IOException runs three times, and only the
      // last error becomes the Failure. Other exceptions are not caught here.
      def run(left: Int): Either[Failure, T] =
        try Right(request(http.open(target, headers, Nil, untrusted, timeoutMillis)))
        catch {
          case e: IOException if left > 0 => run(left - 1)
          case e: IOException => Left(failure(s"Could not $method entry $key with the remote build cache at $base: ${e.getMessage}", e))
        }
      run(retries)
    }
  }

  /**
   * 401 and 403 get a message about refused credentials; every other unexpected status gets a
   * generic one.
   */
  private def statusFailure(method: String, key: String, status: Int): Failure = status match {
    case 401 | 403 => failure(s"The remote build cache at $base refused the credentials (HTTP $status) when asked to $method entry $key.", null)
    case _ => failure(s"The remote build cache at $base answered HTTP $status when asked to $method entry $key.", null)
  }

  override def load(key: String, contentType: String, reader: BuildCacheClient.EntryReader): LoadResult =
    attempt(key, "load") { connection =>
      connection.setRequestProperty("Accept", contentType)
      // Only 200 counts as found; any other 2xx status falls to FAILED.
      try connection.getResponseCode match {
        case 200 =>
          val in = connection.getInputStream
          // The stream is closed even when the reader throws, and the outer finally then
          // disconnects.
          try reader.readFrom(in) finally in.close()
          LoadResult(context(key), LoadResult.LoadStatus.FOUND, Failure.none)
        case 404 => LoadResult(context(key), LoadResult.LoadStatus.NOT_FOUND, Failure.none)
        case status => LoadResult(context(key), LoadResult.LoadStatus.FAILED, statusFailure("load", key, status))
      } finally connection.disconnect()
    }.fold(f => LoadResult(context(key), LoadResult.LoadStatus.FAILED, f), identity)

  override def store(key: String, contentType: String, writer: BuildCacheClient.EntryWriter): StoreResult =
    attempt(key, "store") { connection =>
      // The size is read once and used both for fixed-length streaming and for TooLarge.
      // HttpURLConnection rejects a body whose length differs from it.
      val size = writer.getSize
      connection.setRequestMethod("PUT")
      connection.setRequestProperty("Content-Type", contentType)
      if (expectContinue) connection.setRequestProperty("Expect", "100-continue")
      connection.setDoOutput(true)
      connection.setFixedLengthStreamingMode(size)
      try {
        val out = connection.getOutputStream
        try writer.writeTo(out) finally out.close()
        connection.getResponseCode match {
          // Any 2xx status counts as stored.
          case ok if ok >= 200 && ok < 300 => StoreResult(context(key), stored = true, Failure.none, null)
          // 413 is not reported as an error: the failure is none and TooLarge carries the size
          // that was sent.
          case 413 => StoreResult(context(key), stored = false, Failure.none, TooLarge(size))
          case status => StoreResult(context(key), stored = false, statusFailure("store", key, status), null)
        }
      } finally connection.disconnect()
    }.fold(f => StoreResult(context(key), stored = false, f, null), identity)

  /**
   * Only sets the flag, so later operations get a closed-client Failure while requests already
   * past the check run to the end.
   */
  override def close(): Unit = closed = true
}
