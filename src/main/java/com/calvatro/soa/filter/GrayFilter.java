/*
 * Reads two headers from each HTTP request, a fixed "dy-route-tag" header and a header whose name
 * is set at construction, and wraps their values in an immutable GrayHeaderInfo. The object is
 * placed in a static thread-local before the rest of the chain runs, so code on the same thread
 * inside chain.doFilter can read it. A finally block removes it again whether the chain returns or
 * throws.
 */
package com.calvatro.soa.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 拦截灰度信息
 */
public class GrayFilter implements Filter {

    /**
     * Holds the current request's header info only while chain.doFilter runs on this thread; at
     * other times get() returns null.
     */
    public static final ThreadLocal<GrayHeaderInfo> GRAY_HEADER_INFO_DATA = new ThreadLocal<>();

    public static final String DY_PREFIX = "dy-";
    /**
     * Resolves to "dy-route-tag".
     */
    public static final String ROUTE_TAG_KEY = DY_PREFIX + "route-tag";
    public static final String GRAY_GROUP = "gray-group";
    /**
     * The name of the header to read, not its value.
     */
    private final String grayGroup;

    public GrayFilter(String grayGroup) {
        // A null, empty or whitespace-only name falls back to "gray-group".
        if (StringUtils.isBlank(grayGroup)) {
            grayGroup = GRAY_GROUP;
        }
        this.grayGroup = grayGroup;
    }


    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        if (!(request instanceof HttpServletRequest)) {
            // A request that is not HTTP ends here, without reaching the chain and without setting
            // the thread-local.
            return;
        }

        HttpServletRequest httpServletRequest = (HttpServletRequest) request;

        String routeTag = httpServletRequest.getHeader(ROUTE_TAG_KEY);
        // An absent header makes getHeader return null, and that null is stored as is.
        String grayGroup = httpServletRequest.getHeader(this.grayGroup);

        GrayHeaderInfo info = new GrayHeaderInfo(routeTag, grayGroup);
        GRAY_HEADER_INFO_DATA.set(info);
        try {
            chain.doFilter(request, response);
        } finally {
            // Removing the value stops a pooled thread from showing this request's tags to the
            // next request it serves.
            GRAY_HEADER_INFO_DATA.remove();
        }
    }

    /**
     * Immutable pair of header values; equals and hashCode compare both fields and treat two nulls
     * as equal.
     */
    public final static class GrayHeaderInfo {
        private final String routeTag;
        private final String grayGroup;

        public GrayHeaderInfo(final String routeTag, final String grayGroup) {
            this.routeTag = routeTag;
            this.grayGroup = grayGroup;
        }

        public String getRouteTag() {
            return this.routeTag;
        }

        public String getGrayGroup() {
            return this.grayGroup;
        }

        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof GrayFilter.GrayHeaderInfo)) {
                return false;
            } else {
                GrayFilter.GrayHeaderInfo other = (GrayFilter.GrayHeaderInfo)o;
                Object this$routeTag = this.getRouteTag();
                Object other$routeTag = other.getRouteTag();
                if (this$routeTag == null) {
                    if (other$routeTag != null) {
                        return false;
                    }
                } else if (!this$routeTag.equals(other$routeTag)) {
                    return false;
                }

                Object this$grayGroup = this.getGrayGroup();
                Object other$grayGroup = other.getGrayGroup();
                if (this$grayGroup == null) {
                    if (other$grayGroup != null) {
                        return false;
                    }
                } else if (!this$grayGroup.equals(other$grayGroup)) {
                    return false;
                }

                return true;
            }
        }

        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            Object routeTag = this.getRouteTag();
            // A null field adds 43, so with both fields null the result is (1*59+43)*59+43 = 6061.
            result = result * PRIME + (routeTag == null ? 43 : routeTag.hashCode());
            Object grayGroup = this.getGrayGroup();
            result = result * PRIME + (grayGroup == null ? 43 : grayGroup.hashCode());
            return result;
        }

        public String toString() {
            return "GrayFilter.GrayHeaderInfo(routeTag=" + this.getRouteTag() + ", grayGroup=" + this.getGrayGroup() + ")";
        }
    }

}
