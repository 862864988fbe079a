/*
 * Checked exception that carries only a message string.
 */
package com.ixretia.wasp.rpc.handler;

public class HandlerRepositoryException extends Exception {
  public HandlerRepositoryException(String message) {
    super(message);
  }
}
