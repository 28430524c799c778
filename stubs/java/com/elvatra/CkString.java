package com.elvatra;

/*
 * Stand-in for the Chilkat CkString class: only what CkOmaDrm and CkSocksProxy need to compile.
 * There is no native object behind it, so its address is always 0.
 */
public class CkString {
  protected static long getCPtr(CkString obj) {
    return 0;
  }
}
