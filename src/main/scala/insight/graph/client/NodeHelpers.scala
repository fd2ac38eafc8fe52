/*
 * Display helpers for graph nodes: names, titles, links, flags, assertion counts and reading-time
 * labels. The NodeHelpers trait can only be mixed into an sg.Node, and it reads everything from
 * meta. For props, mask and name it first asks the proxy values, which come from the node itself
 * when it is sg.Proxied. It extends PropsHelper, which turns whatever props supplies into counts
 * and reading times, using the rounding rules in the PropsHelper companion. The strict vals
 * (proxied, flags, name, lead, paywall) read meta and self while the trait is being initialised.
 */
package insight.graph.client

import insight.{graph => sg, iohelp, io} // source graph

object NodeHelpers {

  def sourceName(pk: io.PathKey): String =
    iohelp.Path.presentable(
      iohelp
        .Path(pk)
        .last
    )

  /**
   * True if the node itself is off network, or if it is an sg.Require whose required node is off
   * network. Only that one level of requirement is checked.
   */
  def effectivelyOffNetwork(node: sg.Node) =
    node.isOffNetwork || (node match {
      case r: sg.Require => r.required.isOffNetwork
      case _                => false
    })
}

trait NodeHelpers extends PropsHelper {
  self: sg.Node =>

  /**
   * Picked once at construction. For a node that is not sg.Proxied, a fresh sg.ProxiedValues is
   * used, and props, mask and name fall back to meta whenever it holds nothing.
   */
  private val proxied = self match {
    case x: sg.Proxied => x.proxy
    case _             => new sg.ProxiedValues()
  }

  def meta: sg.NodeMeta

  /** Get the PathKey of _this_ node. */
  def pk: io.PathKey = meta.pk

  /** Get the Subnet that _this_ node is located. */
  def subnet: io.manifest.SubnetManifest = meta.subnet

  def vnet: io.manifest.VnetManifest = meta.vnet

  def isOffNetwork: Boolean = meta.isOffNetwork

  /** Get the Src of _this_ node. */
  def src: io.ast.Src = meta.src

  /** Get the Props of _this_ node. */
  def props: io.prop.Props = proxied.props getOrElse meta.props

  /** Get the Mask of _this_ node. */
  def mask: io.mask.Mask = proxied.mask getOrElse meta.mask

  def field(key: String): Option[String] = meta.annotations get key

  def field(key: String, default: => String): String =
    meta.annotations getOrElse (key, default)

  def flag(key: String): Boolean = meta.annotations flag key

  /**
   * Alias of flag, for readability in checks such as isIndexed.
   */
  def is(key: String): Boolean = flag(key)

  val flags: Seq[String] = meta.annotations.flags

  def isIndexed: Boolean = is(iohelp.Flag.Index)

  def isStubbed: Boolean = is(iohelp.Flag.Stub)

  /** Short name used in sentence as the setting.
    * E.g. she returned home to her family
    */
  val name: String = field(
    iohelp.Field.Name,
    proxied.name.getOrElse(meta.presentableSourceName)
  )

  /** A more full, descriptive title used to reference to this node.
    * E.g. Returning Home to Family (novel excerpt)
    */
  lazy val title: String = field(iohelp.Field.Title, name)

  /** Text describing this node */
  val lead: Option[sg.Text] = self match {
    // A TextLead node with non-empty text wins. Otherwise the Lead annotation, if any, is wrapped
    // as a Text with a single Left segment.
    case x: sg.TextLead if x.text.nonEmpty => Some(x.text)
    case _                                 => field(iohelp.Field.Lead).map(t => sg.Text(Seq(Left(t))))
  }

  val paywall: Option[sg.Paywall] = field(iohelp.Field.Paywall).map(sg.Paywall)

  /**
   * The Public annotation replaces the path entirely. Otherwise the first element of meta.path is
   * dropped and the rest are joined with dots. For example, path List(r, a, b) gives prefix +
   * "/a.b", and a single-element path gives just the prefix.
   */
  lazy val href: String = {
    val prefix = "/" + iohelp.SubnetFileId(subnet.id)
    (field(iohelp.Field.Public), meta.path.tail) match {
      case (Some(path), _) => prefix + "/" + path
      case (None, Nil)     => prefix
      case (None, path)    => prefix + "/" + path.mkString(".")
    }
  }

  def localAttributions: Set[io.authors.Author] = meta.localAttributions
  def downstreamAttributions: Seq[(io.authors.Author, Int)] =
    meta.downstreamAttributions

}

object PropsHelper {
  /**
   * Wraps a fixed Props so the derived counts and read times can be used without a node.
   */
  def apply(outerProps: io.prop.Props): PropsHelper =
    new PropsHelper {
      def props: io.prop.Props = outerProps
    }

  sealed trait ReadUnit
  object ReadUnit {
    case object Hour extends ReadUnit
    case object Minute extends ReadUnit
  }

  /** Reading minutes per unit of length */
  val ReadTimeFactor: Double = 0.0009166666666666666d

  /**
   * Buckets a minute total into (number, unit label, unit). The labels carry a leading space. For
   * example, 65 gives ("1", " hour", Hour). At 200 and above, integer division is used, so 250
   * gives "4".
   */
  def customRound(total: Int): (String, String, ReadUnit) =
    if (total == 0) ("1", " min", ReadUnit.Minute) // why would this ever be?
    else if (total < 60) (total.toString(), " min", ReadUnit.Minute) // show exact count under an hour
    else if (total < 70) ("1", " hour", ReadUnit.Hour) // hour it is
    else if (total < 100) ("1.5", " hours", ReadUnit.Hour) // 1.5 hours right here
    else if (total < 140) ("2", " hours", ReadUnit.Hour) // 2 hours
    else if (total < 200) ("2.5", " hours", ReadUnit.Hour) // 2.5 hours
    else ((total / 60).toString(), " hours", ReadUnit.Hour)

  /**
   * If both ends round to the same tuple, only one value is shown. If the units match, the unit is
   * written once: 65 and 80 give "1 to 1.5 hours". If they differ, both are written: 30 and 90
   * give "30 min to 1.5 hours".
   */
  def readTime(min: Int, max: Int): String = {
    val minRound = customRound(min)
    val maxRound = customRound(max)
    if (minRound == maxRound) maxRound._1 + maxRound._2
    else {
      val (t1, l1, u1) = minRound
      val (t2, l2, u2) = maxRound
      // the unit labels already start with a space
      if (u1 == u2) "%s to %s%s".format(t1, t2, l2)
      else "%s%s to %s%s".format(t1, l1, t2, l2)
    }
  }

  /**
   * Uses the same buckets as customRound, but returns a single finished string.
   */
  def simpleReadTime(total: Int): String =
    if (total == 0) "1 min" // why would this ever be?
    else if (total < 60) "%s min".format(total) // show exact count under an hour
    else if (total < 70) "1 hour" // hour it is
    else if (total < 100) "1.5 hours" // 1.5 hours right here
    else if (total < 140) "2 hours" // 2 hours
    else if (total < 200) "2.5 hours" // 2.5 hours
    else "%s hours".format(total / 60)
}

trait PropsHelper {
  def props: io.prop.Props

  lazy val length: io.prop.Length = props.length

  lazy val counts: io.prop.AssertCounts = props.assertCounts
  lazy val modelCounts: io.prop.ModelCounts = props.modelCounts
  lazy val totalCounts: io.prop.AssertCounts.Asserts = iohelp.Props.totalAsserts(counts)

  lazy val totalClaimCounts: Map[io.ast.Assert.Kind, Int] =
    // Claim counts are all assertion kinds except ReferToObject, which is counted separately as
    // references.
    totalCounts.filterNot(_._1 == io.ast.Assert.ReferToObject)
  lazy val totalReferenceCounts: Map[io.ast.Assert.Kind, Int] =
    totalCounts.filter(_._1 == io.ast.Assert.ReferToObject)

  lazy val hasOriginClaimCounts: Boolean = counts.localClaimCounts.values.sum > 0
  lazy val hasTotalClaimCounts: Boolean = totalClaimCounts.values.sum > 0
  lazy val hasOriginReferenceCounts: Boolean = false
  lazy val hasTotalReferenceCounts: Boolean = totalReferenceCounts.values.sum > 0

  lazy val hasOriginModelCounts: Boolean = modelCounts.local > 0
  lazy val hasTotalModelCounts: Boolean = modelCounts.total > 0

  lazy val originAssumeCount: Option[Int] = counts.local.get(io.ast.Assert.Assume)
  lazy val originSuggestCount: Option[Int] = counts.local.get(io.ast.Assert.Suggest)
  lazy val originRejectCount: Option[Int] = counts.local.get(io.ast.Assert.Reject)
  lazy val originSuspendCount: Option[Int] = counts.local.get(io.ast.Assert.Suspend)
  lazy val originReferToObjectCount: Option[Int] = counts.local.get(io.ast.Assert.ReferToObject)
  /**
   * A zero or negative count becomes None, so it is not shown as a number.
   */
  lazy val originModelCount: Option[Int] =
    if (modelCounts.local < 1) None
    else Some(modelCounts.local)

  lazy val totalAssumeCount: Option[Int] = totalCounts.get(io.ast.Assert.Assume)
  lazy val totalSuggestCount: Option[Int] = totalCounts.get(io.ast.Assert.Suggest)
  lazy val totalRejectCount: Option[Int] = totalCounts.get(io.ast.Assert.Reject)
  lazy val totalSuspendCount: Option[Int] = totalCounts.get(io.ast.Assert.Suspend)
  lazy val totalReferToObjectCount: Option[Int] = totalCounts.get(io.ast.Assert.ReferToObject)
  lazy val totalModelCount: Option[Int] =
    if (modelCounts.total < 1) None
    else Some(modelCounts.total)

  lazy val defaultReadTime: String = {
    // Minutes are the length times ReadTimeFactor, rounded up. For example, a local length of
    // 10000 gives 9.17 and so 10 minutes. The total adds the downstream length.
    val origin = math.ceil(length.local * PropsHelper.ReadTimeFactor).toInt
    val total = math
      .ceil((length.local + length.downstream) * PropsHelper.ReadTimeFactor)
      .toInt
    PropsHelper.readTime(origin, total)
  }

  lazy val downstreamReadTime: String = PropsHelper.simpleReadTime(
    math.ceil((length.local + length.downstream) * PropsHelper.ReadTimeFactor).toInt
  )

  lazy val originReadTime: String =
    PropsHelper.simpleReadTime(math.ceil(length.local * PropsHelper.ReadTimeFactor).toInt)

  /**
   * Same string as downstreamReadTime, counting local plus downstream length.
   */
  lazy val totalReadTime: String = downstreamReadTime
}
