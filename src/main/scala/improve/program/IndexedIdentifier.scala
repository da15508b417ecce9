package improve.program

import scalax.util.IndexedVariable

/** Variables with an index implement this interface. */
trait IndexedIdentifier extends Identifier with IndexedVariable {

}
