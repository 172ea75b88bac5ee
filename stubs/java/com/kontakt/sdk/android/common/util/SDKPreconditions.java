// Stand-in for the Kontakt.io SDK: com.kontakt.sdk.android.common.util.SDKPreconditions.
package com.kontakt.sdk.android.common.util;

public final class SDKPreconditions {
    private SDKPreconditions() {
    }

    /**
     * Only the form without a message is offered here, while the SDK's class also has checks that
     * take one.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null)
            throw new NullPointerException();
        return reference;
    }
}
