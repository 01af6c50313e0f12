/*
 * Tests GrayFilter with proxy requests backed by a header map and a lambda chain that copies
 * GRAY_HEADER_INFO_DATA while the chain runs. Each case also checks that the value is gone
 * afterwards, whether the chain returns or throws.
 */
package com.calvatro.soa.filter;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.calvatro.soa.filter.GrayFilter.GrayHeaderInfo;

public class GrayFilterTest {

    /**
     * getHeader answers from the map, so an absent header reads as null, and every other method
     * returns null.
     */
    private static <T> T request(Class<T> type, Map<String, String> headers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> "getHeader".equals(method.getName()) ? headers.get(args[0]) : null));
    }

    private static GrayHeaderInfo captured(GrayFilter filter, Map<String, String> headers) throws Exception {
        // One-slot array so the lambda can hand back what it saw; the response passed is null.
        GrayHeaderInfo[] seen = new GrayHeaderInfo[1];
        filter.doFilter(request(HttpServletRequest.class, headers), null,
                (req, res) -> seen[0] = GrayFilter.GRAY_HEADER_INFO_DATA.get());
        // Checked after doFilter returns, so a value left on the thread fails the test.
        assertNull(GrayFilter.GRAY_HEADER_INFO_DATA.get());
        return seen[0];
    }

    @Test
    public void capturesBothHeadersOnlyWhileTheChainRuns() throws Exception {
        assertEquals(new GrayHeaderInfo("v2", "blue"),
                captured(new GrayFilter("team"), Map.of("dy-route-tag", "v2", "team", "blue")));
    }

    @Test
    public void blankGroupNameReadsTheGrayGroupHeader() throws Exception {
        // The blank name " " makes the filter read gray-group, while team is ignored and the
        // missing dy-route-tag gives a null routeTag.
        assertEquals(new GrayHeaderInfo(null, "green"),
                captured(new GrayFilter(" "), Map.of("gray-group", "green", "team", "blue")));
    }

    @Test
    public void removesTheHeadersWhenTheChainThrows() throws Exception {
        ServletException thrown = new ServletException("boom");
        FilterChain chain = (req, res) -> {
            throw thrown;
        };
        try {
            new GrayFilter(null).doFilter(request(HttpServletRequest.class, Map.of("dy-route-tag", "v2")), null, chain);
            fail();
        } catch (ServletException e) {
            // The same instance must come out, so the filter rethrows rather than wraps.
            assertSame(thrown, e);
        }
        assertNull(GrayFilter.GRAY_HEADER_INFO_DATA.get());
    }

    @Test
    public void skipsTheChainForANonHttpRequest() throws Exception {
        // The chain calls fail(), so this passes only if a non-HTTP request never reaches it.
        new GrayFilter(null).doFilter(request(ServletRequest.class, Map.of()), null, (req, res) -> fail());
    }

    @Test
    public void grayHeaderInfoIsANullSafeValue() {
        assertEquals(new GrayHeaderInfo("v2", "blue"), new GrayHeaderInfo("v2", "blue"));
        assertEquals(new GrayHeaderInfo(null, null), new GrayHeaderInfo(null, null));
        assertEquals(new GrayHeaderInfo(null, "blue").hashCode(), new GrayHeaderInfo(null, "blue").hashCode());
        assertNotEquals(new GrayHeaderInfo("v2", "blue"), new GrayHeaderInfo("v2", "red"));
        assertNotEquals(new GrayHeaderInfo("v2", "blue"), new GrayHeaderInfo("v1", "blue"));
        assertNotEquals(new GrayHeaderInfo(null, "blue"), new GrayHeaderInfo("v2", "blue"));
        assertNotEquals(new GrayHeaderInfo("v2", null), new GrayHeaderInfo("v2", "blue"));
        // Pins the exact text, with a null field printed as null.
        assertEquals("GrayFilter.GrayHeaderInfo(routeTag=v2, grayGroup=null)", new GrayHeaderInfo("v2", null).toString());
    }
}
