/*
 * Tests HandlerChainImpl with real SAAJ messages and small handlers that log each call into the
 * shared calls list. H0 and its subclasses record their class name, the pass and the position
 * taken from a bookmark, and they stop or throw when a context property names them. The tests
 * cover pass order, stopping, bounded response and fault passes, mustUnderstand checks by
 * processing type, the shared instance pool with HPAdaptor wrapping, and bookmark and clone
 * property isolation.
 */
package com.ixretia.jaxrpc.rpc.handler;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.idoox.soap.MustUnderstandException;
import com.ixretia.jaxrpc.rpc.handler.soap.SOAPMessageContextImpl;
import com.ixretia.wasp.rpc.handler.HPAdaptor;
import com.ixretia.wasp.rpc.handler.WaspHandlerInfoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.idoox.xmlrpc.header.HeaderProcessor;
import org.ixretia.wasp.handler.HandlerRepository.DirectionPositionEntry;
import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContext;
import org.junit.Before;
import org.junit.Test;

public class HandlerChainImplTest {
  /**
   * Static so that handler instances created by the chain can log into it; clearCalls empties it
   * before each test.
   */
  static final List<String> calls = new ArrayList<>();

  /** Records each call; returns false when named by the "stop" property, throws when named by "throw". */
  public static class H0 implements Handler {
    /**
     * Counts init calls so the pool test can show a pooled instance is initialised once.
     */
    int inits;

    public void init(HandlerInfo info) { inits++; }
    public void destroy() {}
    public QName[] getHeaders() { return null; }
    /**
     * Logging the bookmark position shows which index the chain had set on the context when it
     * called this handler.
     */
    public boolean handleRequest(MessageContext c) { return run("req " + at(c), c); }
    public boolean handleResponse(MessageContext c) { return run("res " + at(c), c); }
    public boolean handleFault(MessageContext c) { return run("fault", c); }

    /**
     * The call is logged before the throw and stop checks, so a handler that throws or returns
     * false still appears in calls.
     */
    boolean run(String pass, MessageContext c) {
      String me = getClass().getSimpleName();
      calls.add(me + " " + pass);
      if (me.equals(c.getProperty("throw"))) throw new IllegalStateException(me);
      return !me.equals(c.getProperty("stop"));
    }

    static int at(MessageContext c) {
      return ((WaspSOAPMessageContext) c).createBookmark().getPosition().getPosition();
    }
  }

  public static class H1 extends H0 {}
  public static class H2 extends H0 {}
  /**
   * Cannot be instantiated, which makes the chain fail with a JAXRPCException naming this class.
   */
  public abstract static class Abstract extends H0 {}

  public static class Processor implements HeaderProcessor {
    /**
     * List.add returns true, so every processor method lets the pass continue.
     */
    public boolean processRequest(MessageContext c) { return calls.add("P req"); }
    public boolean processResponse(MessageContext c) { return calls.add("P res"); }
    public boolean processFault(MessageContext c) { return calls.add("P fault"); }
  }

  @Before
  public void clearCalls() {
    calls.clear();
  }

  /** A chain as a runtime builds it: each handler declares the header named like its class. */
  static HandlerChainImpl chain(int processingType, Map pool, Class... classes) {
    // Handler i gets the header {urn:t}SimpleName, the name "n" + i and the inbound position i, so
    // the declared headers line up with the names used in context().
    List infos = new ArrayList();
    List names = new ArrayList();
    DirectionPositionEntry[] positions = new DirectionPositionEntry[classes.length];
    for (int i = 0; i < classes.length; i++) {
      QName header = new QName("urn:t", classes[i].getSimpleName());
      infos.add(new WaspHandlerInfoImpl(classes[i], new HashMap(), new QName[] { header }));
      names.add("n" + i);
      positions[i] = new DirectionPositionEntry("in", i);
    }
    return new HandlerChainImpl(infos, names, pool, processingType, positions);
  }

  static HandlerChainImpl chain(int processingType) {
    // A fresh pool for each chain, so no instances are shared with other chains.
    return chain(processingType, new HashMap(), H0.class, H1.class, H2.class);
  }

  /** A real SAAJ message with one mustUnderstand header element for each name. */
  static SOAPMessageContextImpl context(String... mustUnderstand) throws Exception {
    // A default SAAJ message already has a header, so addHeaderElement can be called on it
    // directly.
    SOAPMessage message = MessageFactory.newInstance().createMessage();
    for (String name : mustUnderstand) {
      // No actor is set, so each such header is aimed at this node and is subject to the check.
      message.getSOAPHeader().addHeaderElement(new QName("urn:t", name)).setMustUnderstand(true);
    }
    return new SOAPMessageContextImpl(message);
  }

  @Test
  public void requestPassRunsInOrderAndStopsAtFalseOrException() throws Exception {
    HandlerChainImpl chain = chain(0);
    assertTrue(chain.handleRequest(context()));
    assertEquals(asList("H0 req 0", "H1 req 1", "H2 req 2"), calls);

    calls.clear();
    SOAPMessageContextImpl ctx = context();
    // H1 returns false, so the request pass never reaches H2; the response pass then runs from H1
    // back to H0 only. The stop property is removed first so that H1 does not stop the response
    // pass as well.
    ctx.setProperty("stop", "H1");
    assertFalse(chain.handleRequest(ctx));
    ctx.removeProperty("stop");
    assertTrue(chain.handleResponse(ctx));
    assertEquals(asList("H0 req 0", "H1 req 1", "H1 res 1", "H0 res 0"), calls);

    calls.clear();
    ctx = context();
    // The exception propagates out of handleRequest, and the later fault pass runs back from H1,
    // the handler that threw, to H0.
    ctx.setProperty("throw", "H1");
    try {
      chain.handleRequest(ctx);
      fail();
    } catch (IllegalStateException expected) {
    }
    ctx.removeProperty("throw");
    assertTrue(chain.handleFault(ctx));
    assertEquals(asList("H0 req 0", "H1 req 1", "H1 fault", "H0 fault"), calls);
  }

  @Test
  public void responseAndFaultPassesKeepTheirBounds() throws Exception {
    HandlerChainImpl chain = chain(0);
    SOAPMessageContextImpl ctx = context();
    // The logged calls show the bounds are inclusive. Here 1 to -1 runs H1 then H0, and the fault
    // pass from -1 to 1 runs H2 then H1, so -1 as a start means the last handler and -1 as an end
    // means the first.
    assertTrue(chain.handleResponse(ctx, 1, -1));
    assertTrue(chain.handleFault(ctx, -1, 1));
    ctx.setProperty("stop", "H2");
    // With no request pass on this context, the plain response pass begins at H2, which stops it
    // at once.
    assertFalse(chain.handleResponse(ctx));
    assertEquals(asList("H1 res 1", "H0 res 0", "H2 fault", "H1 fault", "H2 res 2"), calls);

    calls.clear();
    ctx = context();
    ctx.setProperty("stop", "H0");
    assertFalse(chain.handleRequest(ctx));
    ctx.removeProperty("stop");
    // Only H0 runs although the start is 2: the request pass stopped at H0, and the later passes
    // on this context go no further than that.
    assertTrue(chain.handleResponse(ctx, 2, 0));
    assertTrue(chain.handleFault(ctx, 2, 0));
    assertEquals(asList("H0 req 0", "H0 res 0", "H0 fault"), calls);
  }

  @Test
  public void mustUnderstandHeadersNeedADeclaringHandler() throws Exception {
    // Only this header must be understood, and H1 declares it. Optional has no mustUnderstand flag
    // and Elsewhere targets another node, so type 2 lets the request pass.
    SOAPMessageContextImpl ctx = context("H1");
    ctx.getMessage().getSOAPHeader().addHeaderElement(new QName("urn:t", "Optional"));
    SOAPHeaderElement elsewhere = ctx.getMessage().getSOAPHeader().addHeaderElement(new QName("urn:t", "Elsewhere"));
    elsewhere.setMustUnderstand(true);
    elsewhere.setActor("urn:other-node");
    ctx.setProperty("MessageSourceImpl.headerPresent", Boolean.TRUE);
    assertTrue(chain(2).handleRequest(ctx));

    calls.clear();
    ctx = context("Unknown");
    ((SOAPHeaderElement) ctx.getMessage().getSOAPHeader().getChildElements().next())
        .setActor("http://schemas.xmlsoap.org/soap/actor/next");
    // Without the headerPresent property the check is skipped, even though no handler declares
    // Unknown.
    assertTrue(chain(2).handleRequest(ctx));
    ctx.setProperty("MessageSourceImpl.headerPresent", Boolean.TRUE);
    calls.clear();
    try {
      // With the property set, the header aimed at the next actor must be understood; the
      // exception names it in QName's {namespace}local form, and no handler is called.
      chain(2).handleRequest(ctx);
      fail();
    } catch (MustUnderstandException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("{urn:t}Unknown"));
    }
    assertEquals(asList(), calls);

    // Type 1 lets the request pass and checks on the response pass instead, throwing before any
    // handler runs.
    HandlerChainImpl checksResponses = chain(1);
    assertTrue(checksResponses.handleRequest(ctx));
    calls.clear();
    try {
      checksResponses.handleResponse(ctx);
      fail();
    } catch (MustUnderstandException expected) {
    }
    assertEquals(asList(), calls);
  }

  @Test
  public void handlerInstancesComeFromThePoolAndProcessorsAreAdapted() throws Exception {
    Map pool = new HashMap();
    // Both chains share one pool map, so the H0 instance made for the first chain is reused by the
    // second and initialised once.
    HandlerChainImpl first = chain(0, pool, H0.class, Processor.class);
    HandlerChainImpl second = chain(0, pool, H0.class);
    SOAPMessageContextImpl ctx = context();
    assertTrue(first.handleRequest(ctx));
    assertTrue(first.handleResponse(ctx));
    assertTrue(first.handleFault(ctx));
    assertTrue(second.handleRequest(context()));
    assertSame(first.get(0), second.get(0));
    assertEquals(1, ((H0) first.get(0)).inits);
    assertTrue(first.get(1) instanceof HPAdaptor);
    assertEquals(new QName("urn:t", "Processor"), ((Handler) first.get(1)).getHeaders()[0]);
    // The response pass runs the adapted processor before H0. The fault pass, run after a
    // completed response pass on the same context, again starts at the processor.
    assertEquals(asList("H0 req 0", "P req", "P res", "H0 res 0", "P fault", "H0 fault", "H0 req 0"), calls);

    try {
      // The failure is raised as a JAXRPCException naming the class that could not be made into a
      // handler.
      chain(0, pool, Abstract.class).handleRequest(context());
      fail();
    } catch (JAXRPCException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(Abstract.class.getName()));
    }
  }

  @Test
  public void bookmarkAndCloneKeepTheirOwnProperties() throws Exception {
    SOAPMessageContextImpl ctx = context();
    ctx.setProperty("before", "1");
    assertTrue(chain(0, new HashMap(), H0.class, H1.class).handleRequest(ctx));
    // After a pass over two handlers, the bookmark holds position 1 and a copy of the properties,
    // so "after", set later, is not in it.
    Bookmark bookmark = ctx.createBookmark();
    ctx.setProperty("after", "2");
    assertEquals(1, bookmark.getPosition().getPosition());
    // Restoring from the bookmark replaces the context's properties, dropping "after" and keeping
    // "before".
    ctx.initProperties(bookmark.getProperties());
    assertEquals("1", ctx.getProperty("before"));
    assertFalse(ctx.containsProperty("after"));

    // The clone gets its own property map: it keeps "before", but its new "copy" property does not
    // reach the original.
    SOAPMessageContextImpl copy = (SOAPMessageContextImpl) ctx.clone();
    copy.setProperty("copy", "3");
    assertFalse(ctx.containsProperty("copy"));
    assertEquals("1", copy.getProperty("before"));
  }
}
