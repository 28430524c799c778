package com.elvatra;

/**
 * Java wrapper around a native object addressed by swigCPtr; every method forwards to chilkatJNI
 * with that handle, so calls after delete() pass a zero handle.
 */
public class CkOmaDrm {
	  private long swigCPtr;
	  protected boolean swigCMemOwn;

	  /**
	   * cMemoryOwn decides whether delete() frees the native object; pass false when another owner
	   * will release it.
	   */
	  protected CkOmaDrm(long cPtr, boolean cMemoryOwn) {
	    swigCMemOwn = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  /**
	   * A null wrapper maps to a zero handle, which lets callers pass null through to native
	   * calls.
	   */
	  protected static long getCPtr(CkOmaDrm obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	    /**
	     * Acts only as a backstop when delete() was never called; the native object lives until
	     * the collector runs it, so call delete() explicitly to release it promptly.
	     */
	    @Override
	    protected void finalize() {
	        delete();
	    }

	    /**
	     * Synchronized and idempotent: the native object is freed at most once, even if delete()
	     * and finalize() race, and later calls do nothing because swigCPtr is already zero.
	     */
	    public synchronized void delete() {
	        if (swigCPtr != 0) {
	            if (swigCMemOwn) {
	                // Ownership is cleared before the native delete, so a re-entrant call cannot
	                // free the same pointer twice.
	                swigCMemOwn = false;
	    chilkatJNI.delete_CkOmaDrm(swigCPtr);
	            }
	            // The handle is zeroed even when this wrapper does not own the memory, so a
	            // non-owning wrapper stops using the pointer without freeing it.
	            swigCPtr = 0;
	        }
	    }

	    public CkOmaDrm() {
	      // The wrapper created here owns the new native object and frees it on delete().
	      this(chilkatJNI.new_CkOmaDrm(), true);
	    }


  /**
   * Methods taking a CkString or CkByteData write the result into that caller-supplied object,
   * passing both its native handle and the Java reference.
   */
  public void LastErrorXml(CkString str) {
    chilkatJNI.CkOmaDrm_LastErrorXml(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public void LastErrorHtml(CkString str) {
    chilkatJNI.CkOmaDrm_LastErrorHtml(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public void LastErrorText(CkString str) {
    chilkatJNI.CkOmaDrm_LastErrorText(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public void get_LastErrorHtml(CkString str) {
    chilkatJNI.CkOmaDrm_get_LastErrorHtml(swigCPtr, this, CkString.getCPtr(str), str);
  }

  /**
   * Lower-case accessors return the value as a Java String instead of filling a CkString.
   */
  public String lastErrorHtml() {
    return (chilkatJNI.CkOmaDrm_lastErrorHtml(swigCPtr, this));
  }

  public void get_LastErrorText(CkString str) {
    chilkatJNI.CkOmaDrm_get_LastErrorText(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public String lastErrorText() {
    return (chilkatJNI.CkOmaDrm_lastErrorText(swigCPtr, this));
  }

  public void get_LastErrorXml(CkString str) {
    chilkatJNI.CkOmaDrm_get_LastErrorXml(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public String lastErrorXml() {
    return (chilkatJNI.CkOmaDrm_lastErrorXml(swigCPtr, this));
  }

  public void get_Version(CkString str) {
    chilkatJNI.CkOmaDrm_get_Version(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public String version() {
    return (chilkatJNI.CkOmaDrm_version(swigCPtr, this));
  }

  public void get_DebugLogFilePath(CkString str) {
    chilkatJNI.CkOmaDrm_get_DebugLogFilePath(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public String debugLogFilePath() {
    return (chilkatJNI.CkOmaDrm_debugLogFilePath(swigCPtr, this));
  }

  public void put_DebugLogFilePath(String newVal) {
    chilkatJNI.CkOmaDrm_put_DebugLogFilePath(swigCPtr, this, newVal);
  }

  public boolean get_VerboseLogging() {
    return chilkatJNI.CkOmaDrm_get_VerboseLogging(swigCPtr, this);
  }

  public void put_VerboseLogging(boolean newVal) {
    chilkatJNI.CkOmaDrm_put_VerboseLogging(swigCPtr, this, newVal);
  }

  public boolean SaveLastError(String pathname) {
    return chilkatJNI.CkOmaDrm_SaveLastError(swigCPtr, this, pathname);
  }

  public void get_Base64Key(CkString str) {
    chilkatJNI.CkOmaDrm_get_Base64Key(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public String base64Key() {
    return (chilkatJNI.CkOmaDrm_base64Key(swigCPtr, this));
  }

  public void put_Base64Key(String newVal) {
    chilkatJNI.CkOmaDrm_put_Base64Key(swigCPtr, this, newVal);
  }

  public void get_ContentType(CkString str) {
    chilkatJNI.CkOmaDrm_get_ContentType(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public String contentType() {
    return (chilkatJNI.CkOmaDrm_contentType(swigCPtr, this));
  }

  public void put_ContentType(String newVal) {
    chilkatJNI.CkOmaDrm_put_ContentType(swigCPtr, this, newVal);
  }

  public void get_ContentUri(CkString str) {
    chilkatJNI.CkOmaDrm_get_ContentUri(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public String contentUri() {
    return (chilkatJNI.CkOmaDrm_contentUri(swigCPtr, this));
  }

  public void put_ContentUri(String newVal) {
    chilkatJNI.CkOmaDrm_put_ContentUri(swigCPtr, this, newVal);
  }

  public void get_DecryptedData(CkByteData outData) {
    chilkatJNI.CkOmaDrm_get_DecryptedData(swigCPtr, this, CkByteData.getCPtr(outData), outData);
  }

  public int get_DrmContentVersion() {
    return chilkatJNI.CkOmaDrm_get_DrmContentVersion(swigCPtr, this);
  }

  public void get_EncryptedData(CkByteData outData) {
    chilkatJNI.CkOmaDrm_get_EncryptedData(swigCPtr, this, CkByteData.getCPtr(outData), outData);
  }

  public void get_Headers(CkString str) {
    chilkatJNI.CkOmaDrm_get_Headers(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public String headers() {
    return (chilkatJNI.CkOmaDrm_headers(swigCPtr, this));
  }

  public void put_Headers(String newVal) {
    chilkatJNI.CkOmaDrm_put_Headers(swigCPtr, this, newVal);
  }

  public void get_IV(CkByteData outData) {
    chilkatJNI.CkOmaDrm_get_IV(swigCPtr, this, CkByteData.getCPtr(outData), outData);
  }

  /**
   * The IV is passed as a CkByteData handle, so the argument must be a live, undeleted wrapper.
   */
  public void put_IV(CkByteData propVal) {
    chilkatJNI.CkOmaDrm_put_IV(swigCPtr, this, CkByteData.getCPtr(propVal), propVal);
  }

  public boolean CreateDcfFile(String outPath) {
    return chilkatJNI.CkOmaDrm_CreateDcfFile(swigCPtr, this, outPath);
  }

  public boolean GetHeaderField(String name, CkString outStr) {
    return chilkatJNI.CkOmaDrm_GetHeaderField(swigCPtr, this, name, CkString.getCPtr(outStr), outStr);
  }

  public String getHeaderField(String name) {
    return (chilkatJNI.CkOmaDrm_getHeaderField(swigCPtr, this, name));
  }

  public String headerField(String name) {
    return (chilkatJNI.CkOmaDrm_headerField(swigCPtr, this, name));
  }

  public boolean LoadDcfData(CkByteData inData) {
    return chilkatJNI.CkOmaDrm_LoadDcfData(swigCPtr, this, CkByteData.getCPtr(inData), inData);
  }

  public boolean LoadDcfFile(String path) {
    return chilkatJNI.CkOmaDrm_LoadDcfFile(swigCPtr, this, path);
  }

  public void LoadUnencryptedData(CkByteData inData) {
    chilkatJNI.CkOmaDrm_LoadUnencryptedData(swigCPtr, this, CkByteData.getCPtr(inData), inData);
  }

  public boolean LoadUnencryptedFile(String path) {
    return chilkatJNI.CkOmaDrm_LoadUnencryptedFile(swigCPtr, this, path);
  }

  public boolean SaveDecrypted(String path) {
    return chilkatJNI.CkOmaDrm_SaveDecrypted(swigCPtr, this, path);
  }

  public void SetEncodedIV(String encodedIV, String encoding) {
    chilkatJNI.CkOmaDrm_SetEncodedIV(swigCPtr, this, encodedIV, encoding);
  }

  public boolean UnlockComponent(String code) {
    return chilkatJNI.CkOmaDrm_UnlockComponent(swigCPtr, this, code);
  }

}
