/*
 * Defines the node types of the compiled network, each an AstNode carrying its key and a Meta that
 * records the source file and line it came from. Nodes refer to each other in two ways: LinkSource
 * values are refs that must be resolved through the compilation's link table under the key of the
 * node they are written in, while TreeLink values name a child node, such as an EdgeGroup or
 * Segment, directly by key. The sealed Kind traits close each set of edge, link style, position
 * and assert kinds, so matches over them can be checked for exhaustiveness.
 */
package insight.io

import insight.io.link.{LinkSource, TreeLink}
import insight.io.mask.Mask

/**
 * The compiled nodes. A node's text is a list of links to its paragraphs ([[Text]] nodes), and its
 * edges a list of links to its [[EdgeGroup]] nodes.
 */
package object ast {

  case class Src(file: String, line: Int)

  case class Meta(src: Src)

  /**
   * Sealed, so every node is one of the case classes in this object; pk is the key every cache and
   * TreeLink uses.
   */
  sealed trait AstNode {
    def pk: PathKey
    def meta: Meta
  }

  object Edge {
    sealed trait Kind
    case object Extends extends Kind
    case object Applies extends Kind
    case object Includes extends Kind
    case object Inserts extends Kind
    case object Embeds extends Kind
  }

  object LinkStyle {
    sealed trait Kind
    case object Ref extends Kind
  }

  object Position {
    sealed trait Kind
    case object Full extends Kind
  }

  object TextActionKind {
    sealed trait Kind
  }

  /**
   * Inline parts of a paragraph: Text.linkedText puts plain strings in Left and these macros in
   * Right, in reading order.
   */
  sealed trait RichMacro
  case class TextLink(text: String, ref: LinkSource, style: Option[LinkStyle.Kind]) extends RichMacro
  case class ImageLink(ref: LinkSource, position: Position.Kind, caption: Option[String]) extends RichMacro
  case class TextAction(kind: TextActionKind.Kind, text: Option[String]) extends RichMacro

  /** A paragraph of a node's text. */
  case class Text(pk: PathKey, meta: Meta, linkedText: Seq[Either[String, RichMacro]]) extends AstNode

  /**
   * Edges.declared resolves each item against this group's own key, so a group's link targets are
   * stored under the group's pk, not its owner's.
   */
  case class EdgeGroup(pk: PathKey, meta: Meta, kind: Edge.Kind, items: Seq[LinkSource]) extends AstNode

  case class Face(pk: PathKey, meta: Meta, text: Seq[LinkSource], target: LinkSource, edges: Seq[TreeLink]) extends AstNode
  case class Space(pk: PathKey, meta: Meta, mask: Mask, text: Seq[LinkSource], edges: Seq[TreeLink]) extends AstNode
  case class Subject(pk: PathKey, meta: Meta, mask: Mask, text: Seq[LinkSource], edges: Seq[TreeLink]) extends AstNode
  case class Object(pk: PathKey, meta: Meta, mask: Mask, text: Seq[LinkSource], edges: Seq[TreeLink]) extends AstNode
  case class Story(pk: PathKey, meta: Meta, mask: Mask, text: Seq[LinkSource], edges: Seq[TreeLink]) extends AstNode
  case class Model(pk: PathKey, meta: Meta, mask: Mask, text: Seq[LinkSource], edges: Seq[TreeLink]) extends AstNode
  case class Claim(pk: PathKey, meta: Meta, text: Seq[LinkSource], edges: Seq[TreeLink]) extends AstNode
  /**
   * children point to the line's items, which Ast.isLineItem accepts only as Assert or Require
   * nodes.
   */
  case class Line(pk: PathKey, meta: Meta, text: Seq[LinkSource], children: Seq[TreeLink]) extends AstNode
  case class Assert(pk: PathKey, meta: Meta, mask: Mask, kind: Assert.Kind, claim: LinkSource, basis: Option[LinkSource]) extends AstNode
  case class Require(pk: PathKey, meta: Meta, required: LinkSource) extends AstNode
  case class Doc(pk: PathKey, meta: Meta, text: Seq[LinkSource]) extends AstNode
  case class Sequence(pk: PathKey, meta: Meta, edges: Seq[TreeLink], segments: Seq[TreeLink]) extends AstNode
  case class Segment(pk: PathKey, meta: Meta, text: Seq[LinkSource], edges: Seq[TreeLink]) extends AstNode
  case class Conjunction(pk: PathKey, meta: Meta) extends AstNode

  /**
   * Edges.derived sorts incoming asserts into one set for each of the first five kinds;
   * AssertCounts.localClaimCounts drops ReferToObject.
   */
  object Assert {
    sealed trait Kind
    case object Assume extends Kind
    case object Suggest extends Kind
    case object Reject extends Kind
    case object Disclose extends Kind
    case object Suspend extends Kind
    case object ReferToObject extends Kind
  }
}
