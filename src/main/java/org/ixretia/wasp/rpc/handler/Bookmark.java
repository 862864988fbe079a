package org.ixretia.wasp.rpc.handler;

import java.util.HashMap;
import java.util.Map;

import org.ixretia.wasp.handler.HandlerRepository;

/**
 * The position and the properties of a message context as they were when it was taken.
 */
public class Bookmark {
  private final HandlerRepository.DirectionPositionEntry position;
  private final Map properties;

  private Bookmark(HandlerRepository.DirectionPositionEntry position, Map properties) {
    this.position = position;
    this.properties = properties;
  }

  public static Bookmark createBookmark(HandlerRepository.DirectionPositionEntry position, Map properties) {
    // A copy, so properties set on the context later do not reach the bookmark. The copy is
    // shallow: the values themselves are shared.
    return new Bookmark(position, new HashMap(properties));
  }

  public HandlerRepository.DirectionPositionEntry getPosition() {
    return position;
  }

  /**
   * The bookmark's own map; changes made through it change the bookmark.
   */
  public Map getProperties() {
    return properties;
  }
}
