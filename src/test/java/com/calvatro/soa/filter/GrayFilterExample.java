/*
 * Starts a local server whose one servlet prints the header info GrayFilter holds for the current
 * request, so the filter can be tried by hand with real HTTP headers. The filter is mapped to
 * every path and runs before the servlet on each plain request.
 */
package com.calvatro.soa.filter;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Starts an embedded Jetty that answers each request with what GrayFilter captured.
 * Arguments: [grayGroup] [port], port 8080 when absent.
 */
public class GrayFilterExample {

    public static void main(String[] args) throws Exception {
        Server server = new Server(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        ServletContextHandler context = new ServletContextHandler();
        // With no arguments the group name passed in is null.
        context.addFilter(new FilterHolder(new GrayFilter(args.length > 0 ? args[0] : null)), "/*",
                EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // The servlet runs inside the filter chain, so this reads the value set for this
                // request.
                resp.getWriter().println(GrayFilter.GRAY_HEADER_INFO_DATA.get());
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        // Blocks the main thread until the server stops.
        server.join();
    }
}
