package org.idoox.xmlrpc;

/**
 * Interface fields are implicitly public, static and final.
 */
public interface Constants {
  /** The SOAP 1.2 "next" role. */
  String URI_SOAP12_ACTOR_NEXT = "http://www.w3.org/2003/05/soap-envelope/role/next";
}
