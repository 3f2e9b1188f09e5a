/*
 * Runs WebServiceUtil's calls against the test backend, started before each test. It covers a
 * round trip with a non-ASCII code, a null body sent through callSingleService, and
 * callRemoteService returning null when a call fails.
 */
package com.brasato.streamza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServiceUtilTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    @Test
    public void nonAsciiCodeReachesTheBackendIntact() throws Exception {
        // The "ü" must survive encoding both ways, since the reply's site name contains it too.
        JSONObject request = new JSONObject().put("codes", new JSONArray().put("Zürich-7"));
        JSONObject reply = WebServiceUtil.callRemoteService("CheckSite", request);
        assertEquals("ok", reply.getString("status"));
        assertEquals("Zürich depot", reply.getJSONObject("site").getString("name"));
    }

    @Test
    public void singleServiceSendsANullBodyAsAnEmptyObject() throws Exception {
        // A null body must arrive as an empty object, which the backend answers with "no codes".
        assertEquals("no codes", WebServiceUtil.callSingleService("CheckSite", null).getString("status"));
    }

    @Test
    public void failedCallsGiveNull() {
        // An unknown service and a null body must both give null rather than throw.
        assertNull(WebServiceUtil.callRemoteService("NoSuchService", new JSONObject()));
        assertNull(WebServiceUtil.callRemoteService("CheckSite", null));
    }
}
