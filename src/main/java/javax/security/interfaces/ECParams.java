package javax.security.interfaces;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Elliptic curve domain parameters of the public EC API; implemented by
 * {@link javax.security.spec.ECParameterSpec}.
 */
public interface ECParams extends AlgorithmParameterSpec {
}
