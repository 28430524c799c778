/* Stand-in for the native Chilkat library: an empty library, so that System.loadLibrary("chilkat")
   finds something to load. The Java stand-ins under stubs/java do the work in the JVM. */
