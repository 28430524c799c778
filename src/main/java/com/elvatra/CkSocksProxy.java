/*
 * Wraps a native SOCKS proxy object behind a raw address held in swigCPtr, and every public method
 * forwards to a static chilkatJNI native function, passing that address and this wrapper. Text
 * values come back in two styles: filled into a caller-supplied CkString, or returned directly as
 * a Java String. Numeric and boolean properties pass through unchanged. The native object lives
 * until delete runs, either called explicitly or from finalize, and only when this wrapper owns
 * it.
 */
package com.elvatra;

@SuppressWarnings("all")
public class CkSocksProxy {
  /**
   * Native address of the wrapped object; it is reset to 0 by delete, and every forwarding method
   * passes whatever value it holds at the time of the call.
   */
  private long swigCPtr;
  /**
   * True only when this wrapper is responsible for freeing the native object; delete clears it so
   * the native free happens at most once.
   */
  protected boolean swigCMemOwn;

  /**
   * Adopts an existing native address; with cMemoryOwn false, delete detaches from the object
   * without freeing it.
   */
  protected CkSocksProxy(long cPtr, boolean cMemoryOwn)
   {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Maps a null wrapper to address 0, so callers can pass a missing object to native code without
   * dereferencing null in Java.
   */
  protected static long getCPtr(CkSocksProxy obj)
   {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Garbage collection falls back to delete; after an explicit delete the pointer is already 0, so
   * this does nothing further.
   */
  protected void finalize()
   {
    delete();
  }

  /**
   * Synchronized so an explicit call and the finalizer cannot both pass the ownership check and
   * free the same native object twice.
   */
  public synchronized void delete()
   {
    if(swigCPtr != 0 && swigCMemOwn) {
      // Ownership is dropped before the native free, so a repeated or concurrent call sees false
      // and skips the free.
      swigCMemOwn = false;
      chilkatJNI.delete_CkSocksProxy(swigCPtr);
    }
    // The address is cleared even when the object was not owned, so this wrapper no longer refers
    // to it afterwards.
    swigCPtr = 0;
  }

  public CkSocksProxy() {
    // Creates a fresh native object and marks it owned, so delete or finalize will free it.
    this(chilkatJNI.new_CkSocksProxy(), true);
  }

  public void LastErrorXml(CkString outStr) {
    // The CkString's native address and the CkString itself are both passed; getCPtr sends 0 when
    // outStr is null.
    chilkatJNI.CkSocksProxy_LastErrorXml(swigCPtr, this, CkString.getCPtr(outStr), outStr);
  }

  public void LastErrorHtml(CkString outStr) {
    chilkatJNI.CkSocksProxy_LastErrorHtml(swigCPtr, this, CkString.getCPtr(outStr), outStr);
  }

  public void LastErrorText(CkString outStr) {
    chilkatJNI.CkSocksProxy_LastErrorText(swigCPtr, this, CkString.getCPtr(outStr), outStr);
  }

  public void get_LastErrorHtml(CkString outStr) {
    chilkatJNI.CkSocksProxy_get_LastErrorHtml(swigCPtr, this, CkString.getCPtr(outStr), outStr);
  }

  public String lastErrorHtml() {
    // Lowercase accessors return the value as a Java String instead of filling a CkString.
    return chilkatJNI.CkSocksProxy_lastErrorHtml(swigCPtr, this);
  }

  public void get_LastErrorText(CkString outStr) {
    chilkatJNI.CkSocksProxy_get_LastErrorText(swigCPtr, this, CkString.getCPtr(outStr), outStr);
  }

  public String lastErrorText() {
    return chilkatJNI.CkSocksProxy_lastErrorText(swigCPtr, this);
  }

  public void get_LastErrorXml(CkString outStr) {
    chilkatJNI.CkSocksProxy_get_LastErrorXml(swigCPtr, this, CkString.getCPtr(outStr), outStr);
  }

  public String lastErrorXml() {
    return chilkatJNI.CkSocksProxy_lastErrorXml(swigCPtr, this);
  }

  public void get_Version(CkString outStr) {
    chilkatJNI.CkSocksProxy_get_Version(swigCPtr, this, CkString.getCPtr(outStr), outStr);
  }

  public String version() {
    return chilkatJNI.CkSocksProxy_version(swigCPtr, this);
  }

  public void get_DebugLogFilePath(CkString outStr) {
    chilkatJNI.CkSocksProxy_get_DebugLogFilePath(swigCPtr, this, CkString.getCPtr(outStr), outStr);
  }

  public String debugLogFilePath() {
    return chilkatJNI.CkSocksProxy_debugLogFilePath(swigCPtr, this);
  }

  public void put_DebugLogFilePath(String newPathName) {
    chilkatJNI.CkSocksProxy_put_DebugLogFilePath(swigCPtr, this, newPathName);
  }

  public boolean get_VerboseLogging() {
    return chilkatJNI.CkSocksProxy_get_VerboseLogging(swigCPtr, this);
  }

  public void put_VerboseLogging(boolean newVal) {
    chilkatJNI.CkSocksProxy_put_VerboseLogging(swigCPtr, this, newVal);
  }

  /**
   * The boolean result is whatever the native call reports; this wrapper adds no checks of its
   * own.
   */
  public boolean SaveLastError(String path) {
    return chilkatJNI.CkSocksProxy_SaveLastError(swigCPtr, this, path);
  }

  public boolean get_AllowUnauthenticatedSocks5() {
    return chilkatJNI.CkSocksProxy_get_AllowUnauthenticatedSocks5(swigCPtr, this);
  }

  public void put_AllowUnauthenticatedSocks5(boolean newVal) {
    chilkatJNI.CkSocksProxy_put_AllowUnauthenticatedSocks5(swigCPtr, this, newVal);
  }

  public boolean get_AuthenticatedSocks5() {
    return chilkatJNI.CkSocksProxy_get_AuthenticatedSocks5(swigCPtr, this);
  }

  public void get_ClientIp(CkString outStr) {
    chilkatJNI.CkSocksProxy_get_ClientIp(swigCPtr, this, CkString.getCPtr(outStr), outStr);
  }

  public String clientIp() {
    return chilkatJNI.CkSocksProxy_clientIp(swigCPtr, this);
  }

  public int get_ClientPort() {
    return chilkatJNI.CkSocksProxy_get_ClientPort(swigCPtr, this);
  }

  public boolean get_ConnectionPending() {
    return chilkatJNI.CkSocksProxy_get_ConnectionPending(swigCPtr, this);
  }

  public void get_ListenBindIpAddress(CkString outStr) {
    chilkatJNI.CkSocksProxy_get_ListenBindIpAddress(swigCPtr, this, CkString.getCPtr(outStr), outStr);
  }

  public String listenBindIpAddress() {
    return chilkatJNI.CkSocksProxy_listenBindIpAddress(swigCPtr, this);
  }

  public void put_ListenBindIpAddress(String newIp) {
    chilkatJNI.CkSocksProxy_put_ListenBindIpAddress(swigCPtr, this, newIp);
  }

  public void get_Login(CkString outStr) {
    chilkatJNI.CkSocksProxy_get_Login(swigCPtr, this, CkString.getCPtr(outStr), outStr);
  }

  public String login() {
    return chilkatJNI.CkSocksProxy_login(swigCPtr, this);
  }

  public void get_OutboundBindIpAddress(CkString outStr) {
    chilkatJNI.CkSocksProxy_get_OutboundBindIpAddress(swigCPtr, this, CkString.getCPtr(outStr), outStr);
  }

  public String outboundBindIpAddress() {
    return chilkatJNI.CkSocksProxy_outboundBindIpAddress(swigCPtr, this);
  }

  public void put_OutboundBindIpAddress(String newIp) {
    chilkatJNI.CkSocksProxy_put_OutboundBindIpAddress(swigCPtr, this, newIp);
  }

  public int get_OutboundBindPort() {
    return chilkatJNI.CkSocksProxy_get_OutboundBindPort(swigCPtr, this);
  }

  public void put_OutboundBindPort(int newPort) {
    chilkatJNI.CkSocksProxy_put_OutboundBindPort(swigCPtr, this, newPort);
  }

  public void get_Password(CkString outStr) {
    chilkatJNI.CkSocksProxy_get_Password(swigCPtr, this, CkString.getCPtr(outStr), outStr);
  }

  public String password() {
    return chilkatJNI.CkSocksProxy_password(swigCPtr, this);
  }

  public void get_ServerIp(CkString outStr) {
    chilkatJNI.CkSocksProxy_get_ServerIp(swigCPtr, this, CkString.getCPtr(outStr), outStr);
  }

  public String serverIp() {
    return chilkatJNI.CkSocksProxy_serverIp(swigCPtr, this);
  }

  public int get_ServerPort() {
    return chilkatJNI.CkSocksProxy_get_ServerPort(swigCPtr, this);
  }

  public int get_SocksVersion() {
    return chilkatJNI.CkSocksProxy_get_SocksVersion(swigCPtr, this);
  }

  public boolean AllowConnection() {
    return chilkatJNI.CkSocksProxy_AllowConnection(swigCPtr, this);
  }

  /**
   * This form fills outStr and reports success as a boolean, while the two String-returning forms
   * below give only the text.
   */
  public boolean GetTunnelsXml(CkString outStr) {
    return chilkatJNI.CkSocksProxy_GetTunnelsXml(swigCPtr, this, CkString.getCPtr(outStr), outStr);
  }

  public String getTunnelsXml() {
    return chilkatJNI.CkSocksProxy_getTunnelsXml(swigCPtr, this);
  }

  public String tunnelsXml() {
    return chilkatJNI.CkSocksProxy_tunnelsXml(swigCPtr, this);
  }

  /**
   * The port value is forwarded as given, with no range check in Java.
   */
  public boolean Initialize(int port) {
    return chilkatJNI.CkSocksProxy_Initialize(swigCPtr, this, port);
  }

  public boolean ProceedSocks5() {
    return chilkatJNI.CkSocksProxy_ProceedSocks5(swigCPtr, this);
  }

  public boolean RejectConnection() {
    return chilkatJNI.CkSocksProxy_RejectConnection(swigCPtr, this);
  }

  /**
   * The ms argument is forwarded unchanged as an int.
   */
  public boolean StopAllTunnels(int ms) {
    return chilkatJNI.CkSocksProxy_StopAllTunnels(swigCPtr, this, ms);
  }

  public boolean UnlockComponent(String unlockCode) {
    return chilkatJNI.CkSocksProxy_UnlockComponent(swigCPtr, this, unlockCode);
  }

  public boolean WaitForConnection(int maxWaitMillisec) {
    return chilkatJNI.CkSocksProxy_WaitForConnection(swigCPtr, this, maxWaitMillisec);
  }

}
