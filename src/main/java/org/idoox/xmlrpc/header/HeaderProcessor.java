package org.idoox.xmlrpc.header;

import javax.xml.rpc.handler.MessageContext;

/**
 * The older header-processing interface; HPAdaptor puts a processor into a JAX-RPC handler chain.
 * Each method returns false to stop the pass.
 */
public interface HeaderProcessor {
  /**
   * Unlike a Handler, a processor declares no headers; HPAdaptor supplies them.
   */
  boolean processRequest(MessageContext context);

  boolean processResponse(MessageContext context);

  boolean processFault(MessageContext context);
}
