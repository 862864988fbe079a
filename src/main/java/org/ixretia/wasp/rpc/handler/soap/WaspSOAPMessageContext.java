package org.ixretia.wasp.rpc.handler.soap;

import java.util.Map;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.rpc.handler.Bookmark;

/**
 * A SOAP message context that knows the position of the handler running on it and can be
 * bookmarked and restored.
 */
public interface WaspSOAPMessageContext extends SOAPMessageContext {
  Bookmark createBookmark();

  void setPosition(HandlerRepository.DirectionPositionEntry position);

  Map getProperties();

  /**
   * Replaces every current property; keys absent from initFrom are dropped.
   */
  void initProperties(Map initFrom);

  /**
   * A clone has its own properties, so setting one on it leaves the original unchanged.
   */
  Object clone();
}
