package com.zalmerix.ecc.rsa;

/**
 * Implemented by padding encoders whose largest input depends on the padded block length.
 */
public interface outputSizeSelectable {
    /**
     * Gives the largest input length that fits a padded block of the given length.
     */
    int maxIn(int paddedBlockLen);
}
