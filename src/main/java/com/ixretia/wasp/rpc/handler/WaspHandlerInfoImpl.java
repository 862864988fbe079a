/*
 * Extends the JAX-RPC HandlerInfo with a slot for the handler instance made for it, which stays
 * null until set. toString yields one indented line with the handler class name and declared
 * headers, ending in a newline, so several infos can be joined into a listing.
 */
package com.ixretia.wasp.rpc.handler;

import java.util.Arrays;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;

import org.ixretia.wasp.handler.WaspHandlerInfo;

public class WaspHandlerInfoImpl extends HandlerInfo implements WaspHandlerInfo {
  private Handler handlerInstance;

  public WaspHandlerInfoImpl(Class handlerClass, Map config, QName[] headers) {
    super(handlerClass, config, headers);
  }

  public Handler getHandlerInstance() {
    return handlerInstance;
  }

  public void setHandlerInstance(Handler handler) {
    this.handlerInstance = handler;
  }

  public String toString() {
    return "  " + getHandlerClass().getName() + " headers " + Arrays.toString(getHeaders()) + "\n";
  }
}
