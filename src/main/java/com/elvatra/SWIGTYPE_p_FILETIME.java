/*
 * Holds an unowned native FILETIME address that it never frees; getCPtr maps a null wrapper to 0.
 */
package com.elvatra;

@SuppressWarnings("all")
public class SWIGTYPE_p_FILETIME {
  private long swigCPtr;

  /**
   * futureUse is ignored, so this wrapper never takes ownership.
   */
  protected SWIGTYPE_p_FILETIME(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  /**
   * Starts with a zero address.
   */
  protected SWIGTYPE_p_FILETIME() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_FILETIME obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
