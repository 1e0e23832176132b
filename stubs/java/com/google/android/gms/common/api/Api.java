// Stand-in for Google Play services (common.api): an API token passed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
}
