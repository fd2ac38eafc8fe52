/*
 * The closed set of masks; Ast.mask reads one only from node kinds that have a mask field.
 */
package insight.io

package object mask {

  sealed trait Mask

  object Mask {
    case object None extends Mask
    case object Claim extends Mask
    case object Conjunction extends Mask
    case object Doc extends Mask
    case object Line extends Mask
    case object Search extends Mask
    case object Segment extends Mask
    case object Sequence extends Mask
    case object Space extends Mask
  }
}
