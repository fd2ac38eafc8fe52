package insight.io

package object manifest {

  case class SubnetManifest(id: SubnetId, defaultVnet: VnetId)

  /** searchOrder, when given, is the order in which a search visits the subnets. */
  case class VnetManifest(id: VnetId, subnets: Set[SubnetId], searchOrder: Option[Seq[SubnetId]])

  case class Manifests(vnets: Map[VnetId, VnetManifest], subnets: Map[SubnetId, SubnetManifest]) {

    def requireVnet(id: VnetId): VnetManifest =
      vnets.getOrElse(id, throw new NoSuchElementException(s"Vnet $id not found"))

    def requireSubnet(id: SubnetId): SubnetManifest =
      subnets.getOrElse(id, throw new NoSuchElementException(s"Subnet $id not found"))
  }

  object Manifests {

    /** The subnet of the system nodes, such as the search node, as seen from the given vnet. */
    def systemSubnet(vnet: VnetManifest): SubnetManifest =
      SubnetManifest(insight.iohelp.Path.SystemSubnetId, vnet.id)
  }
}
