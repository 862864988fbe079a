/*
 * Reads a SOAP message from standard input and runs it through a two-handler chain. TraceHandler
 * is a JAX-RPC handler, while AuthProcessor is a HeaderProcessor that the chain wraps as a
 * handler. The request pass runs first, then the response pass on the same context. Both handlers
 * print every header element they see through show and return true, so neither pass stops early. A
 * MustUnderstandException from either pass prints its message and ends the run with status 1;
 * otherwise the chain's string form is printed.
 */
import com.idoox.soap.MustUnderstandException;
import com.ixretia.jaxrpc.rpc.handler.HandlerChainImpl;
import com.ixretia.jaxrpc.rpc.handler.soap.SOAPMessageContextImpl;
import com.ixretia.wasp.rpc.handler.WaspHandlerInfoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.idoox.xmlrpc.header.HeaderProcessor;
import org.ixretia.wasp.handler.HandlerRepository.DirectionPositionEntry;

/** Drives the SOAP 1.1 envelope read from standard input through a chain of two handlers. */
public class HandlerChainExample {
  static final String NS = "urn:example";

  public static void main(String[] args) throws Exception {
    SOAPMessage message = MessageFactory.newInstance().createMessage(null, System.in);
    // The header each info declares is what the mustUnderstand check matches against. The names,
    // an empty instance pool, processing type 2 and one inbound position per handler follow the
    // order of the infos; the tests show type 2 checks mustUnderstand headers on the request pass.
    HandlerChainImpl chain = new HandlerChainImpl(
        Arrays.asList(
            new WaspHandlerInfoImpl(TraceHandler.class, new HashMap(), new QName[] { new QName(NS, "trace") }),
            new WaspHandlerInfoImpl(AuthProcessor.class, new HashMap(), new QName[] { new QName(NS, "auth") })),
        Arrays.asList("trace", "auth"), new HashMap(), 2,
        new DirectionPositionEntry[] { new DirectionPositionEntry("in", 0), new DirectionPositionEntry("in", 1) });

    SOAPMessageContextImpl context = new SOAPMessageContextImpl(message);
    // The tests show the mustUnderstand check runs only when this property is set, so a message
    // without a header skips it.
    if (message.getSOAPHeader() != null) {
      context.setProperty("MessageSourceImpl.headerPresent", Boolean.TRUE);
    }
    try {
      chain.handleRequest(context);
      // After a full request pass, the response pass runs back from auth to trace, as the tests
      // show for the same chain order.
      chain.handleResponse(context);
    } catch (MustUnderstandException e) {
      System.out.println(e.getMessage());
      System.exit(1);
    }
    System.out.println(chain);
  }

  /**
   * Builds one line from the handler name, the pass, and each header element's qualified name and
   * value, then returns true so the chain moves on. SAAJ errors are rethrown unchecked because
   * handler methods declare no checked exceptions.
   */
  static boolean show(String name, String pass, MessageContext context) {
    StringBuilder seen = new StringBuilder(name + " " + pass + ":");
    try {
      SOAPHeader header = ((SOAPMessageContext) context).getMessage().getSOAPHeader();
      for (Iterator it = header.examineAllHeaderElements(); it.hasNext();) {
        SOAPHeaderElement element = (SOAPHeaderElement) it.next();
        seen.append(" " + element.getElementQName() + "=" + element.getValue());
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    System.out.println(seen);
    return true;
  }

  /** A JAX-RPC handler. */
  public static class TraceHandler implements Handler {
    public void init(HandlerInfo info) {}
    public void destroy() {}
    /**
     * Matches the header given to this handler's info in main.
     */
    public QName[] getHeaders() { return new QName[] { new QName(NS, "trace") }; }
    public boolean handleRequest(MessageContext c) { return show("trace", "request", c); }
    public boolean handleResponse(MessageContext c) { return show("trace", "response", c); }
    public boolean handleFault(MessageContext c) { return show("trace", "fault", c); }
  }

  /** An older header processor, which the chain wraps as a handler. */
  public static class AuthProcessor implements HeaderProcessor {
    /**
     * The tests show the chain wraps a processor like this in an HPAdaptor, so these methods run
     * in the handler's place in each pass.
     */
    public boolean processRequest(MessageContext c) { return show("auth", "request", c); }
    public boolean processResponse(MessageContext c) { return show("auth", "response", c); }
    public boolean processFault(MessageContext c) { return show("auth", "fault", c); }
  }
}
