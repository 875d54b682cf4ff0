/*
 * Keeps neighbour cells in nineteen parallel lists that share one index, so entry n of every list
 * describes the same cell. addSample appends to all lists and clear empties all of them, which
 * keeps the lengths equal. buildBatch copies each list into an array of the record. Nothing here
 * locks, so the caller has to order clear, the adds and buildBatch itself.
 */
package de.evnelia

/**
 * Collects the neighbour cells of one scan, one column per attribute, until buildBatch turns them
 * into a NeighbourCellColumns record. The readers' recordCellInfo add to it; CellMonitor clears it
 * before each scan.
 */
object SampleBuffer {
   val types = ArrayList<RadioTechnology>()
   val mccs = ArrayList<String?>()
   val mncs = ArrayList<String?>()
   val levels = ArrayList<Short>()
   val quals = ArrayList<Short>()
   val cids = ArrayList<Long>()
   val xarfcns = ArrayList<Int>()
   val tacLacs = ArrayList<Int>()
   val gsmBers = ArrayList<Short>()
   val gsmBsics = ArrayList<Short>()
   val wcdmaPscs = ArrayList<Short>()
   val ltePcis = ArrayList<Short>()
   val lteRssnrs = ArrayList<Short>()
   val lteCqis = ArrayList<Short>()
   val lteTas = ArrayList<Short>()
   val lteBwidths = ArrayList<Short>()
   val nrSinrs = ArrayList<Short>()
   val nrSsRsrps = ArrayList<Short>()
   val nrSsRsrqs = ArrayList<Short>()

   /**
    * Adds one neighbour; the arguments follow the columns of NeighbourCellColumns in order.
    */
   fun addSample(technology: RadioTechnology, networkMcc: String?, networkMnc: String?, signalStrengthDbm: Short, rsrq: Short,
                 cellId: Long, channel: Int, tac: Int, gsmBer: Short, gsmBsic: Short, psc: Short, pci: Short, rssnr: Short,
                 cqi: Short, ta: Short, bandwidth: Short, nrSinr: Short, nrSsRsrp: Short, nrSsRsrq: Short) {
      // Every column gets exactly one entry per call; a column skipped here would shift all its
      // later entries onto the wrong cells.
      types.add(technology)
      mccs.add(networkMcc)
      mncs.add(networkMnc)
      levels.add(signalStrengthDbm)
      quals.add(rsrq)
      cids.add(cellId)
      xarfcns.add(channel)
      tacLacs.add(tac)
      gsmBers.add(gsmBer)
      gsmBsics.add(gsmBsic)
      wcdmaPscs.add(psc)
      ltePcis.add(pci)
      lteRssnrs.add(rssnr)
      lteCqis.add(cqi)
      lteTas.add(ta)
      lteBwidths.add(bandwidth)
      nrSinrs.add(nrSinr)
      nrSsRsrps.add(nrSsRsrp)
      nrSsRsrqs.add(nrSsRsrq)
   }

   fun clear() {
      // This list must name every column, for the same reason: a column left uncleared keeps old
      // entries and misaligns the next batch.
      for (column in listOf(types, mccs, mncs, levels, quals, cids, xarfcns, tacLacs, gsmBers, gsmBsics, wcdmaPscs,
            ltePcis, lteRssnrs, lteCqis, lteTas, lteBwidths, nrSinrs, nrSsRsrps, nrSsRsrqs)) {
         column.clear()
      }
   }

   /** @return the neighbours added since the last clear, as the record of the given slot */
   fun buildBatch(slot: Byte): NeighbourCellColumns {
      // The arrays are new copies and the lists are not cleared, so a second call without clear
      // returns the same cells again, and later adds do not change this record.
      return NeighbourCellColumns(types.toTypedArray(), slot, mccs.toTypedArray(), mncs.toTypedArray(),
         levels.toShortArray(), quals.toShortArray(), cids.toLongArray(), xarfcns.toIntArray(), tacLacs.toIntArray(),
         gsmBers.toShortArray(), gsmBsics.toShortArray(), wcdmaPscs.toShortArray(), ltePcis.toShortArray(),
         lteRssnrs.toShortArray(), lteCqis.toShortArray(), lteTas.toShortArray(), lteBwidths.toShortArray(),
         nrSinrs.toShortArray(), nrSsRsrps.toShortArray(), nrSsRsrqs.toShortArray())
   }
}
