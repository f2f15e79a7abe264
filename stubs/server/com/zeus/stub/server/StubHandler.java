// Stand-in backend server: one area's endpoints, registered with the server by endpoint key.
package com.zeus.stub.server;

/**
 * An area of the stand-in backend. Each area is one class listed in StubServer.HANDLERS; its
 * register method binds endpoint keys (of src/main/assets/zeus_api_paths) to endpoints.
 */
public interface StubHandler {

    void register(StubServer server);

    /** Answers a request that needs no signed-in user. */
    interface Endpoint {
        StubReply handle(StubRequest request);
    }

    /** Answers a request whose token header names a live session; the server answers 401 otherwise. */
    interface UserEndpoint {
        StubReply handle(StubRequest request, StubState.Account user);
    }
}
