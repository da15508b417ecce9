package improve.program

import scalax.util.Variable

/** All Variables implement this interface. */
trait Identifier extends Variable with Expression {
}
