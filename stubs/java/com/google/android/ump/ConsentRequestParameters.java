// Stand-in for Google's User Messaging Platform (not served by the registries here): an update's
// parameters, of which the project sets none.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
