package org.ixretia.wasp.handler;

public interface HandlerRepository {
  /**
   * A handler's place in a chain: the direction it serves and its index there.
   */
  class DirectionPositionEntry {
    /**
     * Compared as a string; every chain shown uses "in".
     */
    private final String direction;
    /**
     * Zero-based; the i-th handler of a chain has position i.
     */
    private final int position;

    public DirectionPositionEntry(String direction, int position) {
      this.direction = direction;
      this.position = position;
    }

    public String getDirection() {
      return direction;
    }

    public int getPosition() {
      return position;
    }
  }
}
