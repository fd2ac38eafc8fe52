/*
 * Turns AST entries held by a GraphBuilder into graph nodes and the parts they share: node
 * metadata, rich text with resolved links, and typed edges. apply looks up a path key in the
 * build's AST and hands the value to the builder for its AST kind; require turns a miss into an
 * internal graph error. meta, text and the edgeTo overloads all read from the implicit
 * GraphBuilder, so the build's manifests, annotations, props and resolver must already cover each
 * key passed in. edgeGroups and memberOf combine the resolver with declared and derived edge sets
 * to build typed edge collections.
 */
package insight.graph.client.build

import insight.graph._
import insight.graph.client.{GraphBuilder, GraphError}
import insight.io._
import insight.io.mask.Mask
import insight.iohelp.{Edges, Link, Path}

object NodeBuilder {
  def apply(pk: PathKey)(implicit build: GraphBuilder): Option[Node] = {
    build.ast
      .get(pk)
      .map(_.value)
      .collect {
        case face:     ast.Face     ⇒ FaceBuilder(face)
        case space:    ast.Space    ⇒ SpaceBuilder(space)
        case subject:  ast.Subject  ⇒ SubjectBuilder(subject)
        case obj:      ast.Object   ⇒ ObjectBuilder(obj)
        case story:    ast.Story    ⇒ StoryBuilder(story)
        case claim:    ast.Claim    ⇒ ClaimBuilder(claim)
        case line:     ast.Line     ⇒ LineBuilder(line)
        case assert:   ast.Assert   ⇒ AssertBuilder(assert)
        case require:  ast.Require  ⇒ RequireBuilder(require)
        case model:    ast.Model    ⇒ ModelBuilder(model)
        case doc:      ast.Doc      ⇒ DocBuilder(doc)
        case sequence: ast.Sequence ⇒ SequenceBuilder(sequence)
        case segment:  ast.Segment  ⇒ SegmentBuilder(segment)
        case cg:       ast.Conjunction    ⇒ ConjunctionBuilder(cg)
      }
  }

  def require(pk: PathKey)(implicit build: GraphBuilder): Node = {
    apply(pk) match {
      case Some(v) ⇒ v
      case None ⇒
        // Reached both when the key is absent from the AST and when its value is of an unhandled
        // kind.
        GraphError.internal("Required value %s not found".format(pk))
    }
  }

  def meta(pk: PathKey, meta: ast.Meta, mask: Mask)(
    implicit build: GraphBuilder): NodeMeta = {
    val path = Path(pk)
    // The first path segment names the subnet that owns this node.
    val subnetId = path.head
    val subnet = build.manifests.requireSubnet(subnetId)
    // A subnet outside the building vnet is marked off-network, and its own default vnet is used
    // instead. The props below are therefore read under that vnet's id, not the build's.
    val isOffNetwork = !build.vnet.subnets.contains(subnet.id)
    val vnet =
      if (isOffNetwork) build.manifests.requireVnet(subnet.defaultVnet)
      else build.vnet

    // Both lookups use require, so a key without annotations, or without props under the chosen
    // vnet id, goes to those require calls rather than producing partial metadata.
    val anns = build.annotations.require(pk)
    val props = build.props.require(vnet.id, pk)

    // Author lookups are wrapped in functions, so build.authors.require runs only when
    // attributions are asked for, not while the metadata is built.
    NodeMeta(
      path = path,
      pk = pk,
      mask = mask,
      subnet = subnet,
      vnet = vnet,
      isOffNetwork = isOffNetwork,
      annotations = anns,
      props = props,
      src = meta.src
    )(
      AttributionsProvider(
        local = () => props.attributions.local.map(build.authors.require),
        downstreams = () =>
          props.attributions.downstream map {
            // Each downstream username is swapped for its author while its count is kept.
            case (username, count) =>
              build.authors.require(username) -> count
        }
      )
    )
  }

  def text(node: ast.AstNode, links: Seq[link.LinkSource])(
    implicit build: GraphBuilder): Text =
    // The resolver turns the node and its link sources into AST text, which the overload below
    // converts.
    text(build.resolve.as(node, links))

  def text(nodes: Seq[ast.Text])(implicit build: GraphBuilder): Text = {
    // Segments of all nodes are joined in order, so two nodes with 2 and 3 segments give one Text
    // of 5.
    Text(nodes.flatMap { node ⇒
      node.linkedText.map {
        case Left(text) ⇒ Left(text)
        case Right(richMacro) ⇒
          // Plain text segments pass through unchanged; only macros are converted, and each link
          // is resolved against the node it was written in.
          val richText: TextMacro = richMacro match {
            case ta: ast.TextAction ⇒ TextAction(ta.kind, ta.text)
            case tl: ast.TextLink ⇒
              TextLink(
                tl.text,
                edgeTo[Node](node, tl.ref),
                tl.style.getOrElse(ast.LinkStyle.Ref)
              )
            case img: ast.ImageLink ⇒
              Image(
                edge = edgeTo[Object](node, img.ref),
                position = img.position,
                caption = img.caption
              )
          }
          Right(richText)
      }
    })
  }

  /**
   * The resolved link already carries its subnet, so no lookup is needed; the ClassTag keeps T
   * available at runtime for EdgeTo.
   */
  def edgeTo[T <: Node](lr: Link.Resolved)(
    implicit build: GraphBuilder, ct: scala.reflect.ClassTag[T]): EdgeTo[T] = {
    EdgeTo[T](lr.pk, lr.subnet)
  }
  def edgeTo[T <: Node](tl: link.TreeLink)(
    implicit build: GraphBuilder, ct: scala.reflect.ClassTag[T]): EdgeTo[T] = {
    // The subnet is taken from the key's own path, with no resolution through the build.
    EdgeTo[T](tl.pk, Path.subnetId(tl.pk))
  }
  def edgesTo[T <: Node](lrs: Iterable[Link.Resolved])(
    implicit build: GraphBuilder, ct: scala.reflect.ClassTag[T]): Seq[EdgeTo[T]] =
    lrs.map(lr ⇒ edgeTo[T](lr)).toSeq
  def edgeTo[T <: Node](node: ast.AstNode,
                        ref: link.LinkSource)(
    implicit build: GraphBuilder, ct: scala.reflect.ClassTag[T]): EdgeTo[T] = {

    // The ref is resolved relative to the node passed in, so the same ref can point elsewhere from
    // another node.
    val resolved = build.resolve(node, ref)
    EdgeTo[T](resolved.pk, resolved.subnet)
  }

  def edgeGroups(tls: Seq[link.TreeLink])(implicit build: GraphBuilder)
    : EdgeGroups = {
    val astGroups = build.resolve.as(tls)
    val declared = Edges.declared(astGroups, build.resolve)

    EdgeGroups(
      groups = declared.groups map { group ⇒
        EdgeGroup(
          meta = NodeBuilder.meta(group.pk, group.meta, Mask.None),
          kind = group.kind,
          edges = edgesTo[Node](group.items)
        )
      },
      extendz = edgesTo[Node](declared.extendz),
      applies = edgesTo[Node](declared.applies),
      includes = edgesTo[Node](declared.includes),
      inserts = edgesTo[InsertItem](declared.inserts),
      embeds = edgesTo[Node](declared.embeds)
    )
  }

  /**
    * Picks the first derived memberOf relationship, if any
    */
  def memberOf(pk: PathKey)(
    implicit build: GraphBuilder): Option[EdgeTo[Model]] = {
    // Derived edges are computed under the build's vnet id, not an off-network subnet's default
    // vnet.
    val edges = Edges.derived(build.vnetId, pk, build.resolve, build.derivedEdges)
    // Only the first derived memberOf edge is kept; any further ones are dropped.
    edges.memberOf.headOption.map { bt ⇒
      edgeTo[Model](bt)
    }
  }
}
