/*
 * Maps curve names, aliases and OID strings to elliptic-curve parameter objects, loading each
 * curve's data on first use and caching the result. A fixed property table, filled once when the
 * class is initialized, does three jobs: it resolves an alias to a canonical name, lists candidate
 * names per field size, and lists which names are prime-field ("fp") or binary-field ("f2m")
 * curves. byName and bySize first search the shared cache of Entry records, then call loadCurve.
 * loadCurve has buildSpec instantiate a CurveProps class named after the curve and parse its hex
 * properties into an Fp or F2m parameter spec, then appends the result to the cache. byOID is
 * byName applied to the OID string.
 */
package com.zalmerix.ecc.scheme;

import com.zalmerix.ecc.curves.CurveProps;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.FpParams;
import com.zalmerix.ecc.spec.F2mParameterSpec;
import com.zalmerix.ecc.spec.FFParameterSpec;
import com.zalmerix.ecc.spec.FpParameterSpec;
import com.zalmerix.ecc.system.SystemConfig;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public final class CurveList {

  /**
   * Type codes stored in Entry.type and passed to bySize; bySize treats every value other than
   * FPCURVE as a binary-field request.
   */
  public static final int FPCURVE = 0;
  public static final int F2MCURVE = 1;

  /**
   * Table keys are built from these: "<alias>.resolveName" gives the canonical name, "size.<bits>"
   * gives a space-separated candidate list, and the bare "fp" or "f2m" key gives the names of that
   * field type.
   */
  private static final String RESOLVE_SUFFIX = ".resolveName";
  private static final String SIZE_PREFIX = "size.";
  private static final String  FP_TYPE = "fp";
  private static final String F2M_TYPE = "f2m";

  //curves loaded so far
  private static Vector curves;
  //name aliases, size lists and type lists
  private static Properties properties = new Properties(); 

  static {
    // The properties field is initialized before this block because it is declared earlier, so the
    // constructor can fill it; the one private instance exists only to run that filling.
    new CurveList();
  }

  private CurveList() {
    // Resolution is a single lookup, so each value must be a name that buildSpec can turn into a
    // curve class; canonical names map to themselves, e.g. "sect193r1" to "sect193r1".
    properties.put("sect193r1.resolveName", "sect193r1");
    properties.put("sect193r2.resolveName", "sect193r2");
    properties.put("size.163", "sect163k1 sect163r1 sect163r2"+
        " ec163a03 sect163rA sect163kA wTLS5");
    properties.put("secp192kA.resolveName", "secp192k1");
    properties.put("sect233r1.resolveName", "sect233r1");
    properties.put("secp160r1.resolveName", "secp160r1");
    properties.put("size.160", "secp160k1 secp160r1 secp160r2 ec160p01");
    // OID strings are ordinary alias keys, which is what lets byOID reuse byName, e.g.
    // "1.2.840.10045.3.1.7" resolves to "secp256r1".
    properties.put("1.2.840.10045.3.1.7.resolveName", "secp256r1");
    properties.put("K-163.resolveName", "sect163k1");
    properties.put("1.3.132.0.22.resolveName", "sect131r1");
    properties.put("1.3.132.0.23.resolveName", "sect131r2");
    properties.put("ec163a02.resolveName", "sect163k1");
    properties.put("1.3.132.0.24.resolveName", "sect193r1");
    // An alias may point at a differently named canonical entry; here "sect163kA" loads the class
    // for "ec163a03".
    properties.put("sect163kA.resolveName", "ec163a03");
    properties.put("ec163a03.resolveName", "ec163a03");
    properties.put("sect131r1.resolveName", "sect131r1");
    properties.put("1.3.132.0.25.resolveName", "sect193r2");
    properties.put("B-233.resolveName", "sect233r1");
    properties.put("sect131r2.resolveName", "sect131r2");
    properties.put("1.3.132.0.26.resolveName", "sect233k1");
    properties.put("K-233.resolveName", "sect233k1");
    properties.put("size.277", "sect277kA sect277kB sect277rA sect277rB");
    properties.put("sect163r1.resolveName", "sect163r1");
    properties.put("sect163r2.resolveName", "sect163r2");
    properties.put("sect233kA.resolveName", "sect233kA");
    properties.put("1.2.840.10045.3.1.1.resolveName", "secp192r1");
    properties.put("secp160k1.resolveName", "secp160k1");
    properties.put("ec192p01.resolveName", "ec192p01");
    properties.put("ec239b02.resolveName", "ec239b02");
    properties.put("secp224rA.resolveName", "secp224rA");
    properties.put("B-163.resolveName", "sect163r2");
    properties.put("secp192k1.resolveName", "secp192k1");
    properties.put("size.384", "P-384");
    properties.put("sect283r1.resolveName", "sect283r1");
    properties.put("sect163k1.resolveName", "sect163k1");
    properties.put("ec160p01.resolveName", "ec160p01");
    properties.put("sect233k1.resolveName", "sect233k1");
    properties.put("secp224kA.resolveName", "secp224k1");
    properties.put("B-409.resolveName", "B-409");
    properties.put("size.256", "secp256k1 secp256r1");
    properties.put("secp224r1.resolveName", "secp224r1");
    properties.put("K-409.resolveName", "K-409");
    properties.put("secp128rA.resolveName", "secp128r1");
    properties.put("secp128rB.resolveName", "secp128r2");
    properties.put("secp256r1.resolveName", "secp256r1");
    properties.put("P-256.resolveName", "secp256r1");
    properties.put("size.131", "sect131r1 sect131r2 sect131rA sect131rB");
    properties.put("1.3.132.0.15.resolveName", "sect163r2");
    properties.put("1.3.132.0.16.resolveName", "sect283k1");
    properties.put("1.3.132.0.17.resolveName", "sect283r1");
    properties.put("sect239k1.resolveName", "sect239k1");
    properties.put("sect277rA.resolveName", "sect277rA");
    properties.put("size.193", "sect193r1 sect193r2");
    properties.put("size.192", "secp192k1 secp192r1 ec192p01");
    properties.put("sect277rB.resolveName", "sect277rB");
    properties.put("sect283k1.resolveName", "sect283k1");
    properties.put("size.128", "secp128r1 secp128r2");
    properties.put("P-384.resolveName", "P-384");
    properties.put("1.3.132.0.30.resolveName", "secp160r2");
    properties.put("ec239a03.resolveName", "sect239k1");
    properties.put("1.3.132.0.31.resolveName", "secp192k1");
    properties.put("1.3.132.0.32.resolveName", "secp224k1");
    properties.put("secp256k1.resolveName", "secp256k1");
    properties.put("1.3.132.0.10.resolveName", "secp256k1");
    properties.put("1.3.132.0.33.resolveName", "secp224r1");
    properties.put("ec163b02.resolveName", "sect163r1");
    properties.put("secp128r1.resolveName", "secp128r1");
    properties.put("P-521.resolveName", "P-521");
    properties.put("ec113a01.resolveName", "ec113a01");
    properties.put("secp128r2.resolveName", "secp128r2");
    properties.put("secp192rA.resolveName", "secp192r1");
    properties.put("size.409", "B-409 K-409");
    properties.put("size.521", "P-521");
    properties.put("sect277kA.resolveName", "sect277kA");
    properties.put("size.239", "sect239k1 ec239b02");
    properties.put("sect277kB.resolveName", "sect277kB");
    properties.put("sect131rD.resolveName", "sect131r2");
    properties.put("size.233", "sect233k1 sect233r1 sect233kA sect233rA");
    properties.put("secp224k1.resolveName", "secp224k1");
    properties.put("size.113", "sect113r1 sect113r2 ec113a01");
    properties.put("B-283.resolveName", "sect283r1");
    properties.put("size.112", "secp112r1 secp112r2");
    properties.put("1.3.132.0.5.resolveName", "sect113r2");
    properties.put("K-571.resolveName", "K-571");
    properties.put("secp112r1.resolveName", "secp112r1");
    properties.put("sect193rA.resolveName", "sect193r1");
    properties.put("K-283.resolveName", "sect283k1");
    properties.put("1.3.132.0.6.resolveName", "secp112r1");
    properties.put("secp112r2.resolveName", "secp112r2");
    properties.put("1.3.132.0.7.resolveName", "secp112r2");
    properties.put("sect193rB.resolveName", "sect193r2");
    properties.put("1.3.132.0.8.resolveName", "secp160r1");
    properties.put("sect233rA.resolveName", "sect233rA");
    properties.put("1.3.132.0.9.resolveName", "secp160k1");
    properties.put("secp160r2.resolveName", "secp160r2");
    // Read only by bySize, which tests each candidate of a size list against this string.
    properties.put("fp", "secp112r1 secp112r2 secp128r1 secp128r2 secp160k1"+
                   " secp160r1 secp160r2 secp192k1 secp192r1 secp224k1 secp224r1"+
                   " secp256k1 secp256r1 ec160p01 ec192p01 P-384 P-521 secp224rA");
    properties.put("sect131rA.resolveName", "sect131rA");
    properties.put("sect131rB.resolveName", "sect131rB");
    properties.put("size.224", "secp224k1 secp224r1 secp224rA");
    properties.put("sect113r1.resolveName", "sect113r1");
    properties.put("sect131rC.resolveName", "sect131r1");
    properties.put("sect113r2.resolveName", "sect113r2");
    properties.put("secp192r1.resolveName", "secp192r1");
    properties.put("P-224.resolveName", "secp224r1");
    properties.put("1.3.132.0.27.resolveName", "sect233r1");
    properties.put("sect163rA.resolveName", "sect163rA");
    properties.put("1.3.132.0.28.resolveName", "secp128r1");
    properties.put("1.3.132.0.1.resolveName", "sect163k1");
    properties.put("size.571", "B-571 K-571");
    properties.put("1.3.132.0.29.resolveName", "secp128r2");
    properties.put("1.3.132.0.2.resolveName", "sect163r1");
    properties.put("1.3.132.0.3.resolveName", "sect239k1");
    properties.put("f2m", "sect113r1 sect113r2 sect131r1 sect131r2"+
                   " sect163k1 sect163kA sect163r1 sect163r2"+
                   " sect193r1 sect193r2 sect233k1 sect233r1"+
                   " sect239k1 sect283k1 sect283r1 ec113a01"+
                   " ec163a03 ec239b02 B-409 B-571 K-409"+
                   " K-571 sect131rA sect131rB sect163rA"+
                   " sect233kA sect233rA sect277kA sect277kB"+
                   " sect277rA sect277rB wTLS5");
    properties.put("1.3.132.0.4.resolveName", "sect113r1");
    properties.put("B-571.resolveName", "B-571");
    properties.put("size.283", "sect283k1 sect283r1");
    properties.put("1.3.132.0.18.resolveName", "ec113a01");
    properties.put("1.3.132.0.40.resolveName", "ec160p01");
    properties.put("1.3.132.0.13.resolveName", "ec163a03");
    properties.put("1.3.132.0.41.resolveName", "ec192p01");
    properties.put("1.3.132.0.14.resolveName", "ec239b02");
    properties.put("1.3.132.0.34.resolveName", "P-384");
    properties.put("1.3.132.0.35.resolveName", "P-521");
    properties.put("1.3.132.0.36.resolveName", "K-409");
    properties.put("1.3.132.0.37.resolveName", "B-409");
    properties.put("1.3.132.0.38.resolveName", "K-571");
    properties.put("1.3.132.0.39.resolveName", "B-571");
    properties.put("wTLS5.resolveName", "wTLS5");
    properties.put("1.2.840.10045.3.0.1.resolveName", "wTLS5");
    // curves is created here, and every lookup method iterates it, so no lookup may run before
    // this constructor completes.
    if (!properties.isEmpty()){
      curves = new Vector();
    } else {
      throw new IllegalStateException("cannot open curves list.");
    }
  }

  /**
   * Return the parameters of the curve with the given name.
   *
   *@param name This is the name of the curve that is sought.
   *@return The curve parameters. Null if the name is unknown.
   *@throws IllegalArgumentException if the curve cannot be loaded.
   **/
  public static ECParams byName(String name){
    // realName is the canonical name from the alias table; tmpName keeps "ImplicitlyCA" when it is
    // replaced, so the error message names what the caller passed.
    String realName;
    String tmpName = null;
    Enumeration out;

    //check if the curve is one of the defaults
    if (name.equals("ImplicitlyCA")){
      //use the default curve name
      tmpName = name;
      // The configured default curve name then goes through the same alias lookup, so it must
      // itself be a key in the alias table.
      name = SystemConfig.getConfig().getCurve();
    }

    // A null name fails earlier at name.equals; an unknown name returns null here, whereas a known
    // name whose class cannot be built throws below.
    realName = properties.getProperty(name+RESOLVE_SUFFIX);

    if (realName == null){
      return null;
    }

    //now find the curve by its realName
    out = curves.elements();
    // Linear scan of the cache by canonical name, so aliases of one curve, such as "P-256" and
    // "secp256r1", return the same cached ECParams object.
    while (out.hasMoreElements()){
      Entry curveEntry = (Entry)out.nextElement();
      if (curveEntry.name.equals(realName))
        return curveEntry.params;            
    }

    //must load the curve, since we couldn't find it
    ECParams cParams = loadCurve(realName);
    // loadCurve returns null when the curve class is missing or its data is incomplete or
    // malformed; on success it has already added the curve to the cache.
    if (cParams == null){
      //return the old name for error pinpointing
      if (tmpName != null){
        name = tmpName;
      }
      throw new IllegalArgumentException(name+" not found.");
    }
    return cParams;
  }

/**
  * Return the parameters of the curve identified
  * by the given OID.<br>
  * The oid is specified in a string format like:"1.3.132.0.8".
  *
  *@param oid This identifies the curve to get.
  *@return The curve parameters. Null if the OID is unknown.
  **/
  public static ECParams byOID(String oid){
    // Works because OIDs are stored as ".resolveName" aliases, e.g. "1.3.132.0.8" gives
    // "secp160r1"; an OID with no alias returns null.
    return byName(oid);
  }

  /**
   * Return the parameters of a curve with the given size and type.
   *
   *@param size This is the size of the field the curve is defined over.
   *@param type This is the type of field the curve is defined over.
   *       Valid inputs: FPCURVE = 0, 
   *       and F2MCURVE = 1.
   *@return The curve parameters. Null if the size is unknown.
   *@throws IllegalArgumentException if no curve of the given type has that size.
   **/
  public static ECParams bySize(int size, int type){
    Enumeration out;

    //first check if the curve was previously loaded
    out = curves.elements();
    // A cache hit matches the size reported by ECParams.getSize() and the stored type, so a curve
    // loaded earlier through byName can satisfy this request, and the first match in load order
    // wins.
    while (out.hasMoreElements()){
      Entry curveEntry = (Entry)out.nextElement();
      if (curveEntry.size == size && curveEntry.type == type)
        return curveEntry.params;
    }

    //must find the curve
    boolean found = false;
    String typeNames;
    // name first holds the candidate list and is then reused for the chosen candidate.
    String name = properties.getProperty(SIZE_PREFIX+size); //possibilities
    // An unlisted size returns null, while a listed size with no candidate of the requested type
    // throws below.
    if (name == null){
      return null;
    }

    //check to make sure we have the correct type as well
    if (type == FPCURVE){ //fp curve
      typeNames = properties.getProperty(FP_TYPE);
    } else { //F2M curve
      typeNames = properties.getProperty(F2M_TYPE);
    }

    if (typeNames == null){
      return null;
    }

    //now find the one that matches the correct type
    StringTokenizer strTok = new StringTokenizer(name);
    while (strTok.hasMoreTokens()){
      name = strTok.nextToken();
      // indexOf is a substring test on the space-separated type list. Size 192 with FPCURVE
      // tokenizes "secp192k1 secp192r1 ec192p01", finds "secp192k1" in the fp list and stops; size
      // 384 with F2MCURVE finds "P-384" nowhere in the f2m list and throws.
      if (typeNames.indexOf(name) != -1){
        found = true;
        break;
      } //if equals
    } //while

    if (found){
      // The candidate is loaded by its own name, without alias resolution, and a null from
      // loadCurve is returned as is.
      return loadCurve(name);
    } else { //then we have a problem
      throw new IllegalArgumentException("curve not found.");
    }
  }

  /**
   * Builds the spec for a canonical name and appends it to the cache with its size and field type,
   * or returns null without caching when buildSpec yields nothing usable. No duplicate check is
   * made here, so callers search the cache first.
   */
  private static ECParams loadCurve(String name){
    Object spec;
    ECParams cParams;

    spec = buildSpec(name);
    if (spec instanceof ECParams){
      cParams = (ECParams)spec;
    } else {
      return null;
    }  
    // The field type comes from whether the params implement FpParams; anything else is recorded
    // as F2MCURVE.
    curves.addElement(new Entry(name,
                                cParams.getSize(),
                                (cParams instanceof FpParams ? FPCURVE : F2MCURVE),
                                cParams));
    return cParams;
  }

  /**
   * Returns a parameter spec built from the curve's properties. It returns null when the class
   * cannot be loaded, the properties are empty, the type is unknown, a required value is absent or
   * a number cannot be parsed.
   */
  private static Object buildSpec(String className){
    Properties cParams; 

    //convert name to a compatible class format
    className = className.replace('-', '_');

    //load the curve dynamically
    try {
      // Hyphens were replaced first because they cannot appear in a Java class name, so "P-384"
      // loads com.zalmerix.ecc.curves.P_384; the class needs a public no-argument constructor and
      // must implement CurveProps.
      cParams = ((CurveProps)Class.forName("com.zalmerix.ecc.curves."
                                           +className).newInstance()).getProperties();
    } catch (Exception e){
      // Any failure, including a missing class, a failed cast or a failing constructor, is
      // reported as null.
      return null;
    }

    //check if there was a load error
    if (cParams.isEmpty()){
      return null;
    }

    //we have the correct curve class
    String initA, b, seed, pAtX, pAtY,
      order, cofactor, size, k1, k2, k3, oid;

    String type = cParams.getProperty("type");  
    // Only "fp" and "f2m" pass; the same test on type later decides which spec is built.
    if (type == null || !(type.equals(FP_TYPE) || type.equals(F2M_TYPE))){
      return null;
    }

    initA = cParams.getProperty("a");
    b = cParams.getProperty("b");
    pAtX = cParams.getProperty("baseAtX");
    pAtY = cParams.getProperty("baseAtY");
    order = cParams.getProperty("n");
    // Coefficients a and b, the base point coordinates and the order n are required. seed, h and
    // oid are read as optional, but a missing h makes Integer.parseInt throw
    // NumberFormatException, which ends in null.
    if (initA == null || b == null || pAtX == null || pAtY == null || order == null){
      return null;
    }

    seed = cParams.getProperty("seed");
    cofactor = cParams.getProperty("h");
    oid = cParams.getProperty("oid");

    // Stays null if parsing fails, which is what lets the empty catch lead to a null result.
    FFParameterSpec spec = null;

    try {
      if (type.equals(FP_TYPE)){
        size = cParams.getProperty("p");
        if (size == null) {
          return null;
        }
        // Every value is hex. A coefficient containing "-" is parsed as negative and added to p,
        // so a = "-3" with p = "17" gives 0x17 - 3 = 0x14. toByteArray yields big-endian
        // two's-complement bytes, which can carry a leading zero byte.
        spec = new FpParameterSpec(initA.indexOf("-") != -1 ?
                                   (new BigInteger(size, 16)).add(new BigInteger(initA, 16)).toByteArray() : 
                                   (new BigInteger(initA, 16)).toByteArray(),
                                   b.indexOf("-") != -1 ?
                                   (new BigInteger(size, 16)).add(new BigInteger(b, 16)).toByteArray() : 
                                   (new BigInteger(b, 16)).toByteArray(), 
                                   seed == null ? null :
                                   (new BigInteger(seed, 16)).toByteArray(),
                                   (new BigInteger(pAtX, 16)).toByteArray(), 
                                   (new BigInteger(pAtY, 16)).toByteArray(),
                                   (new BigInteger(order, 16)).toByteArray(),
                                   Integer.parseInt(cofactor, 16),
                                   (new BigInteger(size, 16)).toByteArray(), 
                                   className, oid);
      } else { //f2m spec
        // m is parsed as hex and passed as an int, and like p in the prime case it is what a
        // negative a or b is added to.
        size = cParams.getProperty("m");
        if (size == null){
          return null;
        }

        // Absent k1, k2 or k3 values are passed to the spec as -1.
        k1 = cParams.getProperty("k1");
        k2 = cParams.getProperty("k2");
        k3 = cParams.getProperty("k3");
        spec = new F2mParameterSpec(initA.indexOf("-") != -1 ?
                                    (new BigInteger(size, 16)).add(new BigInteger(initA, 16)).toByteArray() : 
                                    (new BigInteger(initA, 16)).toByteArray(),
                                    b.indexOf("-") != -1 ?
                                    (new BigInteger(size, 16)).add(new BigInteger(b, 16)).toByteArray() : 
                                    (new BigInteger(b, 16)).toByteArray(), 
                                    seed == null ? null :
                                    (new BigInteger(seed, 16)).toByteArray(),
                                    (new BigInteger(pAtX, 16)).toByteArray(), 
                                    (new BigInteger(pAtY, 16)).toByteArray(),
                                    (new BigInteger(order, 16)).toByteArray(),
                                    Integer.parseInt(cofactor, 16), Integer.parseInt(size, 16),
                                    (k1 == null ? -1 : Integer.parseInt(k1, 16)),
                                    (k2 == null ? -1 : Integer.parseInt(k2, 16)),
                                    (k3 == null ? -1 : Integer.parseInt(k3, 16)),
                                    className, oid);
      }
    } catch (NumberFormatException e){
      //malformed curve data yields null
    }
    // Null here means a NumberFormatException was caught; other exceptions from the spec
    // constructors propagate to the caller.
    return spec;
  }

  /**
   * Cache record for one loaded curve: its canonical name for byName, its size and type code for
   * bySize, and the shared parameters both return.
   */
  static class Entry {

    private String name;
    /**
     * Holds whatever ECParams.getSize() returned at load time, which bySize compares against its
     * size argument.
     */
    private int size;
    private int type;
    private ECParams params = null;

    Entry(String name, int size, int type, ECParams params){
      this.name = name;
      this.size = size;
      this.type = type;
      this.params = params;
    }
  }

}
