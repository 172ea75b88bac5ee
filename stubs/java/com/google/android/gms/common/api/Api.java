// Stand-in for play-services-base: com.google.android.gms.common.api.Api (names an API a GoogleApiClient uses).
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }

        interface NoOptions extends NotRequiredOptions {
        }
    }
}
