package org.ixretia.wasp.handler;

import javax.xml.rpc.handler.Handler;

/**
 * Handler info that also holds the handler instance created for it.
 */
public interface WaspHandlerInfo {
  Handler getHandlerInstance();

  /**
   * Replaces any instance set earlier; only one is kept.
   */
  void setHandlerInstance(Handler handler);
}
