package improve
package main

/** Information about the version. */
object Version {
  /**
   * Both values are plain strings; nothing checks their format.
   */
  val version = "0.2.0"
  val date = "2015-02-05"
}
