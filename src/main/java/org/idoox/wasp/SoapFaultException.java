/*
 * Unchecked exception with no message or fields of its own.
 */
package org.idoox.wasp;

public class SoapFaultException extends RuntimeException {
}
