/*
 * GraphError is a RuntimeException with a message, plus helpers that throw it.
 */
package insight.graph.client

case class GraphError(message: String) extends RuntimeException(message)

object GraphError {

  /**
   * Returns Nothing, so it fits any expression position.
   */
  def user(message: String): Nothing = {
    throw GraphError(message)
  }

  def internal(message: String): Nothing = {
    throw GraphError(message)
  }

}
