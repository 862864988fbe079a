/*
 * Runs an ordered list of JAX-RPC handlers over a SOAP message: requests go forward from a given
 * index and responses and faults go backward. Handler instances are built on the first handle call
 * from the handler infos, reusing per-class instances from a shared pool. When a request or
 * response pass stops or throws, the index it reached is stored in the message context as a
 * handler instance name, and later passes resume from it. Depending on the processing type,
 * mustUnderstand headers are checked against the headers that the chain's handlers declare before
 * the request or response pass.
 */
package com.ixretia.jaxrpc.rpc.handler;

import com.idoox.soap.MustUnderstandException;
import com.ixretia.wasp.rpc.handler.HPAdaptor;
import com.ixretia.wasp.rpc.handler.HandlerRepositoryException;
import com.ixretia.wasp.rpc.handler.WaspHandlerInfoImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.idoox.wasp.SoapFaultException;
import org.idoox.xmlrpc.Constants;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.handler.WaspHandlerInfo;
import org.ixretia.wasp.rpc.handler.WaspHandlerChain;
import org.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContext;

/**
 * The list elements are the handler instances themselves, and list index i is chain position i for
 * the positions array and the position-name map.
 */
public class HandlerChainImpl extends ArrayList implements WaspHandlerChain {
  /**
   * These are WaspHandlerInfoImpl entries in chain order, and each one becomes the handler at the
   * same list index.
   */
  private List handlerInfos;
  private boolean initialized = false;
  /**
   * Defaults to two actor URIs, the SOAP 1.1 next actor and the constant for SOAP 1.2. setRoles
   * replaces the whole array.
   */
  private String[] roles = new String[] { "http://schemas.xmlsoap.org/soap/actor/next", Constants.URI_SOAP12_ACTOR_NEXT};
  /**
   * Holds the union of header QNames declared by every handler info, filled during loading, and is
   * what checkMustUnderstand tests against.
   */
  private List understoodHeaders = new ArrayList();
  /**
   * This context property stores an instance name taken from the position map, not a numeric
   * index.
   */
  private static String CURRENT_POSITION = "current.position.in.chain";
  private static String CURRENT_HANDLER_INFO = "current.handler.info";
  private PositionHelper positionHelper;
  /**
   * The caller's map is used directly, so handlers stored here are shared with any other chain
   * given the same map.
   */
  private Map clazzTohandlerInstance;

  private int processingType;
  /**
   * This array is indexed in step with the handlers and needs at least size() entries, or the
   * request and response loops go out of bounds.
   */
  private HandlerRepository.DirectionPositionEntry[] positions;

  public HandlerChainImpl(List handlerInfos, List currentToRealMap, Map instancePool, int processingType, HandlerRepository.DirectionPositionEntry[] positions) {
    init(handlerInfos, currentToRealMap, instancePool, processingType, positions);
  }

  /**
   * Only stores references; handlers are not loaded until the first handle call.
   */
  public void init(List handlerInfos, List currentToRealMap, Map instancePool, int processingType, HandlerRepository.DirectionPositionEntry[] positions) {
    this.handlerInfos = handlerInfos;
    positionHelper = new PositionHelper(currentToRealMap);
    this.clazzTohandlerInstance = instancePool;
    this.processingType = processingType;
    this.positions = positions;
  }

  /**
   * Appends handlers in handler-info order, so list indexes line up with positions and the
   * position map.
   */
  private void loadHandlerInstances() throws HandlerRepositoryException{
    for (int i= 0; i < handlerInfos.size(); i++) {
      WaspHandlerInfoImpl handlerInfo = (WaspHandlerInfoImpl) handlerInfos.get(i);
      add(getHandler(handlerInfo));
      addUnderstoodHeaders(handlerInfo.getHeaders());
    }
  }

  private int getResponseStartPosition(MessageContext ctx) {
    return positionHelper.getResponseStartPosition(ctx);
  }

  private void setResponseStartPosition(MessageContext ctx, int position) {
    positionHelper.setResponseStartPosition(ctx, position);
  }

  private void releaseStartPosition(MessageContext ctx) {
    positionHelper.releaseStartPosition(ctx);
  }

  public boolean handleFault(MessageContext msgctx) {
    try {
      init();
    } catch (HandlerRepositoryException e) {
      throw new javax.xml.rpc.JAXRPCException("Unable to initialize handlerchain:" + e.getMessage());
    }
    // Starts at the recorded stop index, or at the map's last index if none was recorded, and
    // walks down to zero. It sets no context position and records no stop.
    int startPosition = getResponseStartPosition(msgctx);

    for (int i = startPosition; i >= 0; i--) {
      boolean goFurther = ((Handler) get(i)).handleFault(msgctx);

      if (!goFurther) {
        return false;
      }
    }

    return true;
  }

  public boolean handleRequest(MessageContext msgctx) {
    try {
      init();
    } catch (HandlerRepositoryException e) {
      throw new javax.xml.rpc.JAXRPCException("Unable to initialize handlerchain:" + e.getMessage());
    }
    return handleRequest(msgctx, 0);
  }

  public boolean handleRequest(MessageContext msgctx, int position) {
    try {
      init();
    } catch (HandlerRepositoryException e) {
      throw new javax.xml.rpc.JAXRPCException("Unable to initialize handlerchain:" + e.getMessage());
    }
    // With processing type 2 the header check runs before requests; with type 1 it runs before
    // responses. It runs after init() so that understoodHeaders is already filled.
    if (processingType == 2) {
      checkMustUnderstand(msgctx);
    }

    boolean goFurther = true;

    for (int i = position ; i < size(); i++) {
      try {
        ((WaspSOAPMessageContext)msgctx).setPosition(positions[i]);
        goFurther = ((Handler) get(i)).handleRequest(msgctx);
      } catch (RuntimeException e) {
        // remember where the chain stopped
        setResponseStartPosition(msgctx, i);
        throw e;
      }

      if (!goFurther) {
        // Recording the index lets the following response pass start at this handler. For example,
        // if handler 2 of 5 returns false, the response runs 2, 1, 0.
        setResponseStartPosition(msgctx, i);
        return false;
      }
    }

    return true;
  }

  public boolean handleResponse(MessageContext msgctx) {
    try {
      init();
    } catch (HandlerRepositoryException e) {
      throw new javax.xml.rpc.JAXRPCException("Unable to initialize handlerchain:" + e.getMessage());
    }
    return handleResponse(msgctx,-1, -1);
  }

  public boolean handleResponse(MessageContext msgctx, int fromPosition, int toPosition) {
    try {
      init();
    } catch (HandlerRepositoryException e) {
      throw new javax.xml.rpc.JAXRPCException("Unable to initialize handlerchain:" + e.getMessage());
    }
    if (processingType == 1) {
      checkMustUnderstand(msgctx);
    }    
    // A value of -1 means the whole chain: from the last index down to zero.
    if (fromPosition == -1) {
      fromPosition = size() -1;
    }

    if (toPosition == -1) {
      toPosition = 0;
    }
    int currentPosition = getResponseStartPosition(msgctx);
    // The start is clamped to fromPosition. For example, with a recorded 3 and fromPosition 1, the
    // loop runs 1 then 0.
    currentPosition = (currentPosition > fromPosition ? fromPosition : currentPosition);

    for (int i = currentPosition; i >= toPosition; i--) {
      boolean goFurther;
      try {
        ((WaspSOAPMessageContext)msgctx).setPosition(positions[i]);
        goFurther = ((Handler) get(i)).handleResponse(msgctx);
      } catch (RuntimeException e) {
        // remember where the chain stopped
        setResponseStartPosition(msgctx, i);
        throw e;
      }

      if (!goFurther) {
        setResponseStartPosition(msgctx, i);
        return false;
      }
    }

    return true;
  }

  public boolean handleFault(MessageContext msgctx, int fromPosition, int toPosition) {
    try {
      init();
    } catch (HandlerRepositoryException e) {
      throw new javax.xml.rpc.JAXRPCException("Unable to initialize handlerchain:" + e.getMessage());
    }
    if (fromPosition == -1) {
      fromPosition = size() -1;
    }

    if (toPosition == -1) {
      toPosition = 0;
    }

    int startPosition = getResponseStartPosition(msgctx);
    // The fault pass uses the same clamp as handleResponse, but it neither sets context positions
    // nor records where it stopped.
    startPosition = (startPosition > fromPosition ? fromPosition : startPosition);

    for (int i = startPosition; i >= toPosition; i--) {

      boolean goFurther = ((Handler) get(i)).handleFault(msgctx);

      if (!goFurther) {
         return false;
      }
    }

    return true;
  }

  /**
   * Locks on the chain so concurrent first calls load handlers only once. The flag is set only
   * after loading succeeds.
   */
  private void init() throws HandlerRepositoryException{
    synchronized(this) {
      if (!initialized) {
        loadHandlerInstances();
        initialized = true;
      }
    }
  }

  public void init(Map config) {
  }

  public void destroy() {
    clear();
  }

  public void setRoles(String[] soapActorNames) {
    roles = soapActorNames;
  }

  public String[] getRoles() {
    return roles;
  }

  private void addUnderstoodHeaders(QName[] understoodHeaders) {
    if (understoodHeaders != null) {
      this.understoodHeaders.addAll(Arrays.asList(understoodHeaders));
    }
  }

  private void checkMustUnderstand(MessageContext mc) {
    // The check is skipped unless the message source marked that a header is present. Presence of
    // the key is enough, whatever its value.
    if (!mc.containsProperty("MessageSourceImpl.headerPresent")) return;

    SOAPMessage soapMessage = ((SOAPMessageContext)mc).getMessage();
    SOAPHeader header = null;
    try {
     header = soapMessage.getSOAPPart().getEnvelope().getHeader();
    } catch (SOAPException e) {
      // Any failure to reach the envelope header is reported as a SOAP fault.
      throw new SoapFaultException();
    }

    if (header == null) return;

    Iterator headers = header.getChildElements();

    while (headers.hasNext()) {

      Object o = headers.next();
      if (!(o instanceof SOAPHeaderElement)) continue;

      SOAPHeaderElement headerEl = (SOAPHeaderElement) o;
      if (!headerEl.getMustUnderstand()) continue;
      // A header addressed to a role this node does not play is not for it; one with no actor is.
      String actor = headerEl.getActor();
      if (actor != null && !Arrays.asList(roles).contains(actor)) continue;

      Name name = headerEl.getElementName();
      // The prefix is dropped, so matching uses only namespace URI and local name.
      QName qname = new QName(name.getURI(), name.getLocalName());

      if (!understoodHeaders.contains(qname)) {
        // Processing stops at the first mustUnderstand header no handler declared, and only that
        // name is reported.
        throw new MustUnderstandException(new QName[]{qname});
      }
    }
  }

  /**
   * Converts between chain indexes and the instance names held in the map passed at construction,
   * so the context stores a name rather than a raw index.
   */
  class PositionHelper {
    List currentPositionToRealPosition = new ArrayList();
    final int maxPosition;

    public PositionHelper(List currentPositionToRealPosition) {
      this.currentPositionToRealPosition = currentPositionToRealPosition;
      // Used when no position is recorded; with an empty map it is -1, and the backward loops then
      // run nothing.
      maxPosition = currentPositionToRealPosition.size() - 1;
    }

    public int getResponseStartPosition(MessageContext msgCtx) {
      String instanceName = (String) msgCtx.getProperty(CURRENT_POSITION);
      if(instanceName == null) {
        return maxPosition;
      }

      // Because indexOf returns -1 for a name not in the map, the backward loops then run no
      // handler.
      return realPositionToCurrentPosition(instanceName);
    }

    public void setResponseStartPosition(MessageContext msgCtx, int position) {
      String instanceName =  (String) currentPositionToRealPosition.get(position);
      msgCtx.setProperty(CURRENT_POSITION, instanceName);
    }

    private int realPositionToCurrentPosition(String instanceName) {
      return currentPositionToRealPosition.indexOf(instanceName);
    }

    public void releaseStartPosition(MessageContext msgCtx) {
      msgCtx.setProperty(CURRENT_POSITION, null);
    }

    public void setCurrentHandler(MessageContext msgCtx, WaspHandlerInfo info) {
      msgCtx.setProperty(CURRENT_HANDLER_INFO, info);
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();

    Iterator it = handlerInfos.iterator();

    sb.append("Handler chain\n");
    sb.append(" Handler infos\n");

    while (it.hasNext()) {
      WaspHandlerInfo hi = (WaspHandlerInfo) it.next();
      sb.append(hi);
    }

    sb.append(" Handler classes\n");
    it = iterator();
    while (it.hasNext()) {
      sb.append(it.next());
    }

    return sb.toString();
  }

  private javax.xml.rpc.handler.Handler getHandler(WaspHandlerInfoImpl handlerInfo) throws HandlerRepositoryException {
    Class clazz = handlerInfo.getHandlerClass();

    javax.xml.rpc.handler.Handler handler = handlerInfo.getHandlerInstance();

    if (headerProcessorClass == null) {
      headerProcessorClass = classForName("org.idoox.xmlrpc.header.HeaderProcessor");
    }

    // HeaderProcessor classes, and any info that already has an instance, take that info's own
    // instance; other classes take the pooled instance for the class.
    if (headerProcessorClass.isAssignableFrom(clazz) || handler != null ) {
      handler = handlerInfo.getHandlerInstance();
    } else {
      handler = (javax.xml.rpc.handler.Handler) clazzTohandlerInstance.get(clazz);
    }

    if (handler == null) {
      Object o = null;
      try {
        // Needs a public no-argument constructor. Both reflective failures become a
        // HandlerRepositoryException naming the class.
        o = clazz.newInstance();
      }
      catch (InstantiationException e) {
        throw new HandlerRepositoryException("Unable to instantiate jax-rpc handler:" + clazz.getName());
      }
      catch(IllegalAccessException e) {
        throw new HandlerRepositoryException("Unable to instantiate jax-rpc handler:" + clazz.getName());
      }

    if (o instanceof org.idoox.xmlrpc.header.HeaderProcessor) {
      // A HeaderProcessor is wrapped in HPAdaptor so the chain can call it as a JAX-RPC Handler.
      handler = new HPAdaptor((org.idoox.xmlrpc.header.HeaderProcessor) o, handlerInfo);
    } else {
      handler = (javax.xml.rpc.handler.Handler) o;
      }

      // The handler is initialised with its info before it is pooled, so later lookups get an
      // initialised instance.
      handler.init(handlerInfo);
      clazzTohandlerInstance.put(clazz, handler);
    }

    // Storing the instance on the info means the same info yields this handler on later loads.
    handlerInfo.setHandlerInstance(handler);

    return handler;
  }

  /**
   * Load class with classloader
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Resolved lazily on first use by getHandler and shared by all chains.
   */
  static Class headerProcessorClass;
}
