package com.torronix.develocity.agent.sbt.internal.listeners

/**
 * Receives the messages sent to it. A basic actor handles each message at once, on the sending
 * thread; WorkerActor queues them on a worker instead.
 */
trait BasicActor[T] {

  def send(msg: T): Unit = receive(msg)

  def receive(msg: T): Unit
}
