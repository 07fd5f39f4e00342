/*
 * Runs ApiClient against a TestApi server on a free local port. It covers records that the server
 * takes or refuses, the price text, password checks, a client whose token the server refuses, and
 * a server that has already stopped.
 */
package com.velsaria.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class ApiClientTest {

    @Test
    void postsRecordsAndReportsWhetherTheServerTookThem() throws IOException {
        try (TestApi api = new TestApi()) {
            ApiClient client = new ApiClient(api.url(), TestApi.TOKEN);
            assertTrue(client.sendPostRequest("[{\"id\":1}]"));
            assertEquals(List.of("[{\"id\":1}]"), api.posts);

            api.recordsStatus = 500;
            assertFalse(client.sendPostRequest("[{\"id\":2}]"));
        }
    }

    @Test
    void readsThePriceAndChecksPasswords() throws Exception {
        try (TestApi api = new TestApi()) {
            ApiClient client = new ApiClient(api.url(), TestApi.TOKEN);
            // The client keeps everything after the first colon of {"price": "1,500"}, so the
            // leading space and the closing brace belong to the expected text.
            assertEquals(" \"1,500\"}", client.getGamePrice());
            assertTrue(client.verifyAccess("desktop_close_app", TestApi.PASSWORD));
            assertFalse(client.verifyAccess("desktop_close_app", "wrong"));

            // TestApi answers 401 to any other bearer token: getGamePrice turns that into null,
            // while verifyAccess throws on the status.
            ApiClient refused = new ApiClient(api.url(), "other-token");
            assertNull(refused.getGamePrice());
            assertThrows(IOException.class, () -> refused.verifyAccess("desktop_close_app", TestApi.PASSWORD));
        }
    }

    @Test
    void anUnreachableServerGivesNoRecordsNoPriceAndAnError() throws IOException {
        String url;
        // The server is stopped as the block ends, so the client below only knows a URL where
        // nothing answers anymore.
        try (TestApi api = new TestApi()) {
            url = api.url();
        }
        ApiClient client = new ApiClient(url, TestApi.TOKEN);
        assertFalse(client.sendPostRequest("[{\"id\":1}]"));
        assertNull(client.getGamePrice());
        assertThrows(IOException.class, () -> client.verifyAccess("desktop_close_app", TestApi.PASSWORD));
    }
}
