package com.torronix.scan.agent.common.http

import java.net.{URI, URL}

final case class HttpHeader(name: String, value: String)

object HttpHeader {
  def of(name: String, value: String): HttpHeader = HttpHeader(name, value)
}

/** Headers sent with every request to a server. */
final case class HttpHeaders(headers: List[HttpHeader])

object HttpHeaders {
  def of(headers: HttpHeader*): HttpHeaders = HttpHeaders(headers.toList)

  def empty(): HttpHeaders = HttpHeaders(Nil)
}

/** An absolute http(s) address that requests are sent to. */
final case class RequestAddress(uri: URI) {
  require(uri.isAbsolute && (uri.getScheme == "http" || uri.getScheme == "https"), s"Not an http(s) address: $uri")

  def url(): URL = uri.toURL

  /** Resolves a path against this address, e.g. "/cache/" or "abc" relative to ".../cache/". */
  def resolve(path: String): RequestAddress = RequestAddress(uri.resolve(path))
}

object RequestAddress {
  def fromUri(uri: URI): RequestAddress = RequestAddress(uri)
}

/** The project a request is made for; anonymous requests carry none. */
final case class ProjectIdentifier(value: Option[String])

object ProjectIdentifier {
  val anonymous: ProjectIdentifier = ProjectIdentifier(None)

  def of(identifier: String): ProjectIdentifier = ProjectIdentifier(Some(identifier))
}
