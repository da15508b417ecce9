/*
 * Shared type visitors. The unfolder is not implicit and is built on atysv.
 */
package funspec.implicits

import funspec.ttype.visitor.{AssertionTypeFreeNames, AssertionTypeSubstitution, TypeUnfolder}

object TypeImplicits {
  implicit val atysv : AssertionTypeSubstitution = new AssertionTypeSubstitution
  implicit val atyfnv : AssertionTypeFreeNames = new AssertionTypeFreeNames
  val atyuv : TypeUnfolder = new TypeUnfolder(atysv)
}
