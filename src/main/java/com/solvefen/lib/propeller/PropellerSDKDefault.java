package com.solvefen.lib.propeller;

/**
 * Default values of dynamic data that are not plain literals.
 */
final class PropellerSDKDefault
{
    // Prevents instantiation, including via reflection.
    private PropellerSDKDefault()
    {
        throw new AssertionError("Cannot instantiate " + this.getClass().getSimpleName());
    }

    /**
     * Milliseconds to wait before closing a transaction session that has no goods to acknowledge.
     */
    public static final Long TRANSACTION_ACKNOWLEDGEMENT_AUTO_DISCONNECT_DELAY = 1000L;
}
