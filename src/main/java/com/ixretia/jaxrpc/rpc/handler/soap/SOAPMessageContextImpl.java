/*
 * Carries one SOAP message through a handler chain, along with a roles array, a mutable property
 * map and a position that setPosition supplies. The property methods read and write that map
 * directly. initProperties replaces its contents in place, so anyone holding the map from
 * getProperties sees the change. createBookmark passes the current position and the map to
 * Bookmark.createBookmark.
 */
package com.ixretia.jaxrpc.rpc.handler.soap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContext;

public class SOAPMessageContextImpl implements WaspSOAPMessageContext {
   private SOAPMessage message;
   private Map properties;
   private String[] roles;
   private HandlerRepository.DirectionPositionEntry position;

   public SOAPMessageContextImpl() {
      this(null, null, null);
   }

   public SOAPMessageContextImpl(SOAPMessage message) {
      this(message, null, null);
   }

   /**
    * A null roles array becomes an empty array, and a null map becomes a new HashMap, so no other
    * method checks for null; a given map is kept rather than copied.
    */
   public SOAPMessageContextImpl(SOAPMessage message, String[] roles, Map properties) {
      this.message = message;
      this.roles = roles == null ? new String[0] : roles;
      this.properties = properties == null ? new HashMap(11, 0.75F) : properties;
   }

   public SOAPMessage getMessage() {
      return this.message;
   }

   public void setMessage(SOAPMessage message) {
      this.message = message;
   }

   public String[] getRoles() {
      return this.roles;
   }

   public void setProperty(String name, Object value) {
      this.properties.put(name, value);
   }

   public Object getProperty(String name) {
      return this.properties.get(name);
   }

   public void removeProperty(String name) {
      this.properties.remove(name);
   }

   public boolean containsProperty(String name) {
      return this.properties.containsKey(name);
   }

   public Iterator getPropertyNames() {
      return this.properties.keySet().iterator();
   }

   public Bookmark createBookmark() {
      // Position stays null until setPosition is called.
      return Bookmark.createBookmark(this.position, this.properties);
   }

   public void setPosition(HandlerRepository.DirectionPositionEntry position) {
      this.position = position;
   }

   public Map getProperties() {
      return this.properties;
   }

   public void initProperties(Map initFrom) {
      // Clearing first drops any key that initFrom lacks.
      this.properties.clear();
      this.properties.putAll(initFrom);
   }

   public Object clone() {
      // Only the property map is copied; the clone shares the message and roles array.
      return new SOAPMessageContextImpl(this.message, this.roles, new HashMap(this.properties));
   }
}
