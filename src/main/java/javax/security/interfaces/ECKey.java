package javax.security.interfaces;

/**
 * An elliptic curve key.
 */
public interface ECKey {
    /**
     * Returns the domain parameters the key belongs to.
     */
    ECParams getParams();
}
