package org.ixretia.wasp.rpc.handler;

import javax.xml.rpc.handler.HandlerChain;
import javax.xml.rpc.handler.MessageContext;

/**
 * A handler chain whose passes can start and end at given positions, so that a caller can resume
 * a chain from a bookmark.
 */
public interface WaspHandlerChain extends HandlerChain {
  boolean handleRequest(MessageContext msgctx, int position);

  /**
   * Response and fault passes walk positions downward. -1 as fromPosition starts at the last
   * handler; -1 as toPosition ends at the first.
   */
  boolean handleResponse(MessageContext msgctx, int fromPosition, int toPosition);

  boolean handleFault(MessageContext msgctx, int fromPosition, int toPosition);
}
