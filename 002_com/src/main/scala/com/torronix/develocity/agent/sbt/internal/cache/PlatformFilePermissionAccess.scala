/*
 * Reads and sets Unix-style permission modes for cached files on the default file system. POSIX
 * permissions are used when supported, otherwise DOS attributes, otherwise a fixed mode by file
 * type; support is checked once, when the object initializes. Modes are built and split through
 * the permissionBits table, which gives one octal bit per POSIX permission.
 */
package com.torronix.develocity.agent.sbt.internal.cache

import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.attribute.DosFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.{util => ju}

import org.gradle.caching.internal.packaging.impl.FilePermissionAccess

object PlatformFilePermissionAccess extends FilePermissionAccess {

  // support for octal number literals
  implicit class OctalInterpolator(val sc: StringContext) extends AnyVal {
    /**
     * Parses the interpolated text as base 8, so oct"644" yields 420.
     */
    def oct(args: Any*): Int = Integer.parseInt(sc.s(args: _*), 8)
  }

  private final val posixSupported: Boolean = FileSystems.getDefault
    .supportedFileAttributeViews.contains("posix")

  private final val dosSupported: Boolean = FileSystems.getDefault
    .supportedFileAttributeViews.contains("dos")

  private val permissionBits: Map[PosixFilePermission, Int] = {
    import PosixFilePermission._
    Map(
      OWNER_READ -> oct"400",
      OWNER_WRITE -> oct"200",
      OWNER_EXECUTE -> oct"100",
      GROUP_READ -> oct"40",
      GROUP_WRITE -> oct"20",
      GROUP_EXECUTE -> oct"10",
      OTHERS_READ -> oct"4",
      OTHERS_WRITE -> oct"2",
      OTHERS_EXECUTE -> oct"1"
    )
  }

  /**
   * Owner and group execute only (72); others get none of these bits in the DOS-derived mode.
   */
  private final val executeBits = oct"110"

  private final val writeBits = oct"220"

  private final val readBits = oct"440"

  import scala.jdk.CollectionConverters._

  override def getUnixMode(f: File): Int = {
    if (posixSupported)
      getPosixMode(f)
    else if (dosSupported)
      getDosMode(f)
    else
      getDefaultMode(f)
  }

  /**
   * Under DOS only owner write matters, so mode 0644 keeps the file writable and 0444 sets
   * read-only; with neither view supported, nothing changes.
   */
  override def chmod(file: File, mode: Int): Unit = {
    if (posixSupported) {
      val set = new ju.HashSet[PosixFilePermission]
      for ((perm, bit) <- permissionBits) {
        if ((mode & bit) != 0) {
          set.add(perm)
        }
      }
      Files.setPosixFilePermissions(file.toPath, set)
    } else if (dosSupported) {
      getDosAttributes(file).setReadOnly((mode & permissionBits(PosixFilePermission.OWNER_WRITE)) == 0)
    }
  }

  private def getPosixMode(f: File): Int = {
    // Sums the bit of each permission present, e.g. owner read and write, group read and others
    // read give 256+128+32+4 = 420, which is 0644.
    Files.getPosixFilePermissions(f.toPath).asScala.foldLeft(0)(addPermissionBits)
  }

  private def getDosMode(f: File): Int = {
    val dosAttrs = getDosAttributes(f)
    // DOS attributes carry no file mode: always readable and executable, writable unless read-only is set.
    val readable = readBits
    val executable = executeBits
    val writable = if (!dosAttrs.readAttributes().isReadOnly) writeBits else 0
    // With read-only set the result is 360 (0550); otherwise 504 (0770).
    readable + executable + writable
  }

  private def getDosAttributes(f: File): DosFileAttributeView = {
    Files.getFileAttributeView(f.toPath, classOf[DosFileAttributeView])
  }

  private def getDefaultMode(f: File): Int = {
    // Fallback when neither POSIX nor DOS attributes are supported
    if (f.isDirectory) {
      oct"755"
    } else {
      oct"644"
    }
  }

  private def addPermissionBits(acc: Int, perm: PosixFilePermission): Int = {
    acc + permissionBits(perm)
  }

}
