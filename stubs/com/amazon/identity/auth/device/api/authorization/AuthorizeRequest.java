// Stand-in for Login with Amazon: a sign-in request for some scopes, and the context that receives
// its outcome.
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

public final class AuthorizeRequest {
    final RequestContext requestContext;

    private AuthorizeRequest(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public static final class Builder {
        private final RequestContext requestContext;

        public Builder(RequestContext requestContext) {
            this.requestContext = requestContext;
        }

        public Builder addScopes(Scope... scopes) {
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(requestContext);
        }
    }
}
