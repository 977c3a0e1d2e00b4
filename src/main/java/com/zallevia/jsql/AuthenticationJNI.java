/*
 * Loads the native library when the class is first initialised and sets enabled only if the load
 * succeeds. A failed load is swallowed, so callers must check enabled before calling any native
 * method.
 */
package com.zallevia.jsql;

class AuthenticationJNI
{
  public static boolean enabled = false;
  static
  {
    try
    {
      String s = "JSQLTrustedAuthentication";
      System.loadLibrary(s);
      AuthenticationProcessor.log("Loaded DLL:"+s);
      enabled = true;
    }
    catch(UnsatisfiedLinkError e)
    {
    }
  }
  public native static String nativeConnect(String server,int serverPort,String database,String appName,int timeout,int proxyPort,String loginDatabase,int encrypted);
  public native static int nativeConnectNoParams();
  public native static void javaLog(String logStr);
  public native static int getProxyPortForThisJVM();
  public native static void releaseProxyPortForThisJVM(int port);
}
