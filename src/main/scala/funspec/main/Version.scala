package funspec.main

/**
 * Object to keep track of the version.
 */
object Version {
  /**
   * Held as text, so comparing versions requires parsing it first.
   */
  val version = "0.2.0"
  val date = "2015-02-05"
}
