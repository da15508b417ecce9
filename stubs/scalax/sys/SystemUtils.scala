// Stand-in for the operating-system part of the outside library `scalax`, which can't be had.
package scalax.sys

import java.io.File

object SystemUtils {
  /**
   * Accepts the files whose name ends in one of the extensions (any case).
   */
  class FileNameExtensionFilter(val description: String, val extensions: String*) {
    def accept(f: File): Boolean = extensions.exists(e => f.getName.toLowerCase.endsWith("." + e.toLowerCase))
    override def toString: String = description + extensions.map("*." + _).mkString(" (", ", ", ")")
  }

  val osName: String = System.getProperty("os.name", "")
  val osArch: String = System.getProperty("os.arch", "")

  private val os = osName.toLowerCase
  val isWin: Boolean = os.startsWith("windows")
  val isMac: Boolean = os.contains("mac") || os.contains("darwin")
  val isUnix: Boolean = Seq("nix", "nux", "aix", "bsd", "sunos").exists(os.contains(_))

  val is64Bit: Boolean = System.getProperty("sun.arch.data.model") match {
    case null => osArch.contains("64")
    case model => model == "64"
  }
  val is32Bit: Boolean = !is64Bit && Seq("86", "arm", "32").exists(osArch.contains(_))
}
