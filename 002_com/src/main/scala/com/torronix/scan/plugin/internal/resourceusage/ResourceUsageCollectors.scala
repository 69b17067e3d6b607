/*
 * Samples CPU, memory, disk, network, garbage collection and load on a daemon thread once a
 * second, starting at construction. At finish it turns the samples into one aggregate event.
 * Cumulative counters are turned into differences from the previous sample, so a counter's first
 * reading has no value. finish ends the schedule before taking its last sample and snapshot; the
 * disabled collector only logs.
 */
package com.torronix.scan.plugin.internal.resourceusage

import java.io.File
import java.lang.management.ManagementFactory
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.util.concurrent.{Executors, ScheduledExecutorService, TimeUnit}

import com.torronix.enterprise.common.sampling.Normalization
import com.torronix.scan.plugin.internal.events.BuildEventSink
import com.torronix.scan.plugin.internal.events.time.{Clock, EventTimestamp}
import com.torronix.scan.plugin.internal.logging.{InternalLogger, UserConsole}
import com.torronix.scan.plugin.internal.resourceusage.aggregate.{EncodedAggregates, IndexedSamples, ProcessKind, ResourceProcess}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.Try

/** Samples the build's resource usage while it runs and emits it, converted, when the build finishes. */
trait ResourceUsageCollector {
  def finish(timestamp: EventTimestamp, convert: EncodedAggregates => AnyRef): Unit
  def stop(): Unit
}

object ResourceUsageCollectors {

  val IntervalMillis = 1000L

  /**
   * Starts sampling now, unless `disabled`. `userData` and `ideSink` are taken for the callers'
   * sake; sampling does not use them.
   */
  def create(clock: Clock, sink: BuildEventSink, console: UserConsole, logger: InternalLogger, start: EventTimestamp,
             userData: Any, ideSink: Any, disabled: Boolean): ResourceUsageCollector =
    if (disabled) new ResourceUsageCollector {
      override def finish(timestamp: EventTimestamp, convert: EncodedAggregates => AnyRef): Unit = logger.debug("Resource usage capture is disabled")
      override def stop(): Unit = ()
    }
    else new Sampler(clock, sink, logger)
}

private final class Sampler(clock: Clock, sink: BuildEventSink, logger: InternalLogger) extends ResourceUsageCollector {

  /**
   * One reading; a field is None where its source was unavailable or, for rates, where there was
   * no previous value.
   */
  private final case class Sample(time: Long, selfCpu: Option[Long], childCpu: Option[Long], allCpu: Option[Long],
                                  selfMemory: Option[Long], childMemory: Option[Long], allMemory: Option[Long],
                                  diskRead: Option[Long], diskWrite: Option[Long], netUp: Option[Long], netDown: Option[Long],
                                  gc: Long, load: Long)

  private val os = ManagementFactory.getOperatingSystemMXBean
  /**
   * Present only on JVMs that expose the extended bean; total CPU load and memory depend on it.
   */
  private val sunOs = os match { case o: com.sun.management.OperatingSystemMXBean => Some(o); case _ => None }
  private val cores = Runtime.getRuntime.availableProcessors()
  private val self = ProcessHandle.current()
  private val samples = mutable.ArrayBuffer.empty[Sample]
  /**
   * The last total CPU milliseconds per pid, shared by cpuPercent and the scan of other processes.
   */
  private val cpuTimes = mutable.HashMap.empty[Long, Long]
  /**
   * For each process outside the build: its CPU time when first seen, its command and its command
   * line.
   */
  private val otherCpu = mutable.HashMap.empty[Long, (Long, String, String)]
  /**
   * Descendant processes in the order they were first seen, each described once.
   */
  private val children = mutable.LinkedHashMap.empty[Long, ResourceProcess]
  /**
   * The time, disk read, disk write, network up, network down and GC time of the previous sample.
   */
  private var last: Option[(Long, Long, Long, Long, Long, Long)] = None
  private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r =>
    val t = new Thread(r, "resource-usage-sampler"); t.setDaemon(true); t
  }
  // Errors are logged and swallowed, because an exception would cancel the remaining runs of a
  // fixed-rate task.
  executor.scheduleAtFixedRate(() => Try(sample()).failed.foreach(e => logger.debug(s"Resource usage sample failed: $e")),
    0, ResourceUsageCollectors.IntervalMillis, TimeUnit.MILLISECONDS)

  private def rss(pid: Long): Option[Long] =
    // Field 1 of statm scaled by 4096. Gives None where the file is missing, as off Linux, or
    // cannot be parsed.
    Try(new String(Files.readAllBytes(Paths.get(s"/proc/$pid/statm")), StandardCharsets.US_ASCII).trim.split(' ')(1).toLong * 4096).toOption

  private def procLines(path: String): List[Array[String]] =
    Try(Files.readAllLines(Paths.get(path)).asScala.toList.map(_.trim.split("\\s+"))).getOrElse(Nil)

  private def diskBytes: Option[(Long, Long)] = {
    val disks = Option(new File("/sys/block").list()).toList.flatten.filterNot(d => d.startsWith("loop") || d.startsWith("ram")).toSet
    // Keeps only rows whose name column is listed under /sys/block, minus loop and ram devices. It
    // sums column 5 as read and column 9 as written, each scaled by 512.
    val rows = procLines("/proc/diskstats").filter(r => r.length > 9 && disks(r(2)))
    if (rows.isEmpty) None else Some((rows.map(_(5).toLong).sum * 512, rows.map(_(9).toLong).sum * 512))
  }

  private def netBytes: Option[(Long, Long)] = {
    // Keeps interface rows other than loopback; it sums column 9 as sent and column 1 as received.
    val rows = procLines("/proc/net/dev").filter(_.headOption.exists(h => h.endsWith(":") && h != "lo:"))
    if (rows.isEmpty) None else Some((rows.map(_(9).toLong).sum, rows.map(_(1).toLong).sum))
  }

  /** CPU time used since the last sample by the process, as percent of all cores over the interval. */
  private def cpuPercent(process: ProcessHandle, interval: Long): Option[Long] =
    // Example: with 4 cores and a 1000 ms interval, CPU totals of 2000 then 3000 ms give 1000 *
    // 100 / 4000 = 25. The first reading for a pid only stores its total and gives None.
    process.info().totalCpuDuration().map[Option[Long]] { d =>
      val total = d.toMillis
      val previous = cpuTimes.put(process.pid(), total)
      previous.map(p => (total - p) * 100 / math.max(1L, interval * cores))
    }.orElse(None)

  /**
   * Synchronized because finish also calls it from the caller's thread.
   */
  private def sample(): Unit = synchronized {
    val now = clock.currentTimeMillis()
    val interval = last.map(now - _._1).getOrElse(ResourceUsageCollectors.IntervalMillis)
    val descendants = self.descendants().iterator().asScala.toList
    descendants.foreach(p => children.getOrElseUpdate(p.pid(), ResourceProcess(p.pid(), p.info().command().orElse("?"), p.info().commandLine().orElse(null), ProcessKind.DESCENDANT)))
    val own = (descendants.map(_.pid()) :+ self.pid()).toSet
    // Records the CPU time of every other process, so finish can rank them by CPU used while
    // sampling.
    ProcessHandle.allProcesses().iterator().asScala.filterNot(p => own(p.pid())).foreach { p =>
      p.info().totalCpuDuration().ifPresent { d =>
        otherCpu.getOrElseUpdate(p.pid(), (d.toMillis, p.info().command().orElse("?"), p.info().commandLine().orElse(null)))
        cpuTimes.put(p.pid(), d.toMillis)
      }
    }
    val gc = ManagementFactory.getGarbageCollectorMXBeans.asScala.map(_.getCollectionTime.max(0L)).sum
    val (read, write) = diskBytes.getOrElse((-1L, -1L))
    val (up, down) = netBytes.getOrElse((-1L, -1L))
    // Gives bytes per second, with -1 marking an unreadable counter and giving None. Example: 5000
    // then 10000 bytes over 1000 ms give 5000.
    def rate(current: Long, previous: Option[Long]) = previous.filter(_ >= 0).filter(_ => current >= 0).map(p => (current - p) * 1000 / math.max(1L, interval))
    // Child CPU is None when none of the descendants has a previous reading yet.
    val childCpu = descendants.map(cpuPercent(_, interval)).flatten
    // Child CPU is 0 when there are no descendants. Own memory falls back to the heap in use when
    // statm is unreadable. GC time is the change since the last sample. CPU load and load average
    // are in hundredths, clamped at 0.
    samples += Sample(now,
      cpuPercent(self, interval), if (descendants.isEmpty) Some(0L) else childCpu.reduceOption(_ + _),
      sunOs.map(o => math.round(o.getCpuLoad * 100).max(0L)),
      rss(self.pid()).orElse(Some(Runtime.getRuntime.totalMemory - Runtime.getRuntime.freeMemory)),
      Some(descendants.flatMap(p => rss(p.pid())).sum),
      sunOs.map(o => o.getTotalMemorySize - o.getFreeMemorySize),
      rate(read, last.map(_._2)), rate(write, last.map(_._3)), rate(up, last.map(_._4)), rate(down, last.map(_._5)),
      last.map(gc - _._6).getOrElse(0L), math.round(os.getSystemLoadAverage * 100).max(0L))
    // Raw counters, -1 included, are stored so that the next rate can tell an unreadable previous
    // value.
    last = Some((now, read, write, up, down, gc))
  }

  override def stop(): Unit = executor.shutdownNow()

  override def finish(timestamp: EventTimestamp, convert: EncodedAggregates => AnyRef): Unit = {
    stop()
    // Waits up to five seconds for a running sample before taking the final one, whose failure is
    // ignored.
    executor.awaitTermination(5, TimeUnit.SECONDS)
    Try(sample())
    val taken = synchronized(samples.toList)
    // Keeps only processes that used CPU during sampling, the five largest users first.
    val others = otherCpu.toList.map { case (pid, (first, name, line)) => (cpuTimes.getOrElse(pid, first) - first, ResourceProcess(pid, name, line, ProcessKind.OTHER)) }
      .filter(_._1 > 0).sortBy(-_._1).take(5).map(_._2)
    val selfProcess = ResourceProcess(self.pid(), self.info().command().orElse("java"), self.info().commandLine().orElse(null), ProcessKind.SELF)
    def series(f: Sample => Option[Long]) = IndexedSamples.of(taken.map(f))
    // Total memory is null without the extended bean; disk size is the total space of all file
    // system roots.
    val aggregates = EncodedAggregates(
      EncodedAggregates.encodeTimes(taken.map(_.time)),
      series(_.selfCpu), series(_.childCpu), series(_.allCpu),
      sunOs.map(o => java.lang.Long.valueOf(o.getTotalMemorySize)).orNull,
      series(_.selfMemory), series(_.childMemory), series(_.allMemory),
      java.lang.Long.valueOf(File.listRoots().map(_.getTotalSpace).sum),
      series(_.diskRead), series(_.diskWrite), series(_.netUp), series(_.netDown),
      ((selfProcess :: children.values.toList) ++ others).asJava,
      Normalization.normalize(taken.map(_.gc)), Normalization.normalize(taken.map(_.load)))
    // The event carries the caller's timestamp, not the time of the last sample.
    sink.send(timestamp, convert(aggregates))
  }
}
