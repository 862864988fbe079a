package com.idoox.soap;

import java.util.Arrays;

import javax.xml.namespace.QName;

/**
 * Thrown when a header marked mustUnderstand is declared by no handler.
 */
public class MustUnderstandException extends RuntimeException {
  /**
   * Each name prints as {namespace}local, such as {urn:t}Unknown.
   */
  public MustUnderstandException(QName[] headers) {
    super("Headers not understood: " + Arrays.toString(headers));
  }
}
