/*
 * Lets a HeaderProcessor stand in a JAX-RPC handler chain. Each handle method forwards the context
 * to the matching process method and returns its result, so false stops a pass just as it does for
 * a handler. init and destroy do nothing, and the headers come from the handler info because
 * HeaderProcessor declares none.
 */
package com.ixretia.wasp.rpc.handler;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;

import org.idoox.xmlrpc.header.HeaderProcessor;

/**
 * Puts a header processor into a handler chain as a JAX-RPC handler.
 */
public class HPAdaptor implements Handler {
  private final HeaderProcessor processor;
  private final WaspHandlerInfoImpl handlerInfo;

  public HPAdaptor(HeaderProcessor processor, WaspHandlerInfoImpl handlerInfo) {
    this.processor = processor;
    this.handlerInfo = handlerInfo;
  }

  public boolean handleRequest(MessageContext context) {
    return processor.processRequest(context);
  }

  public boolean handleResponse(MessageContext context) {
    return processor.processResponse(context);
  }

  public boolean handleFault(MessageContext context) {
    return processor.processFault(context);
  }

  public void init(HandlerInfo config) {
  }

  public void destroy() {
  }

  public QName[] getHeaders() {
    return handlerInfo.getHeaders();
  }
}
