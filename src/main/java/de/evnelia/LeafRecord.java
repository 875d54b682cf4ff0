/*
 * Base for data blocks without children: it hands the reader to DataBlockBase and fixes isEmpty
 * and getChildren for subclasses such as ScreenStats.
 */
package de.evnelia;

import java.util.List;

public abstract class LeafRecord extends DataBlockBase<DataBlock<?>> {

  public LeafRecord(RecordReader reader) {
    super(reader);
  }


  /**
   * Always reports non-empty, while getChildren returns null, meaning no child blocks.
   */
  @Override
  public final boolean isEmpty() {
    return false;
  }


  @Override
  public List<DataBlock<?>> getChildren() {
    return null;
  }
}
