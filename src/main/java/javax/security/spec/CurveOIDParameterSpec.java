package javax.security.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Names a curve by its object identifier, e.g. "1.3.132.0.7".
 */
public class CurveOIDParameterSpec implements AlgorithmParameterSpec {
    private final String oid;

    /**
     * The string is kept as given; its form is not checked.
     */
    public CurveOIDParameterSpec(String oid) {
        this.oid = oid;
    }

    public String getOID() {
        return oid;
    }
}
