/*
 * Runs SessionListener inside a Spring root context that is started on a mock servlet context, as
 * a container would start it. Each test starts the context and fires session-creation events
 * through visit, with a chosen remote address bound to the thread. It then reads back the
 * visitorCount session attribute. stopContext runs after each test to unbind the request and close
 * the context. The tests expect a per-address row in visitor_count, a visitorCount value summed
 * over all addresses, and a failure when no datasource name is configured.
 */
package com.soltador.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SessionListenerTest {

    /**
     * startContext replaces this on each restart, so visit and dataSource always use the current
     * context.
     */
    MockServletContext servletContext;

    ContextLoaderListener contextLoader;

    SessionListener listener;

    // Starts the root context as web.xml does, with a new SessionListener as the container makes one.
    void startContext(final boolean withDatasourceName) {
        this.servletContext = new MockServletContext();
        this.servletContext.addInitParameter("contextConfigLocation", "classpath:applicationContext.xml");
        if (withDatasourceName)
            this.servletContext.addInitParameter("datasourceNameInApplicationConfig", "dataSource");
        this.contextLoader = new ContextLoaderListener();
        this.contextLoader.contextInitialized(new ServletContextEvent(this.servletContext));
        this.listener = new SessionListener();
    }

    /**
     * The request is bound to the thread before the event fires because the listener gets only the
     * session, so it must take the remote address from the thread-bound request.
     */
    Object visit(final HttpSession session, final String ipAddr) {
        final MockHttpServletRequest request = new MockHttpServletRequest(this.servletContext);
        request.setRemoteAddr(ipAddr);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        this.listener.sessionCreated(new HttpSessionEvent(session));
        return session.getAttribute("visitorCount");
    }

    DataSource dataSource() {
        return (DataSource) WebApplicationContextUtils.getWebApplicationContext(this.servletContext).getBean("dataSource");
    }

    @After
    public void stopContext() {
        // Clearing the thread-bound request keeps one test's address from leaking into the next.
        RequestContextHolder.resetRequestAttributes();
        this.contextLoader.contextDestroyed(new ServletContextEvent(this.servletContext));
    }

    @Test
    public void countsNewSessionsPerAddressAndSumsThemAcrossRestarts() throws Exception {
        startContext(true);
        try (Connection con = dataSource().getConnection()) {
            // Emptying the table first makes the expected counts below hold no matter what earlier
            // runs stored.
            con.createStatement().execute("DELETE FROM visitor_count");
        }

        final MockHttpSession first = new MockHttpSession(this.servletContext);
        assertEquals(1, visit(first, "127.0.0.1"));
        // Firing the event again for the same session leaves the value at 1, so a repeated session
        // id is not counted twice.
        assertEquals(1, visit(first, "127.0.0.1"));
        final MockHttpSession second = new MockHttpSession(this.servletContext);
        assertEquals(2, visit(second, "127.0.0.1"));
        assertEquals(3, visit(new MockHttpSession(this.servletContext), "127.0.0.2"));

        try (Connection con = dataSource().getConnection();
                PreparedStatement stmt = con.prepareStatement(
                        "SELECT count, last_session_id, last_visited_date FROM visitor_count WHERE ip_address=?")) {
            stmt.setString(1, "127.0.0.1");
            final ResultSet resultSet = stmt.executeQuery();
            resultSet.next();
            assertEquals(2, resultSet.getInt("count"));
            assertEquals(second.getId(), resultSet.getString("last_session_id"));
            assertNotNull(resultSet.getTimestamp("last_visited_date"));
        }

        // After the restart the three stored sessions plus one new one give 4, so the value must
        // be read back from the table.
        stopContext();
        startContext(true);
        assertEquals(4, visit(new MockHttpSession(this.servletContext), "127.0.0.1"));
    }

    @Test
    public void firstSessionFailsWithoutDatasourceName() {
        startContext(false);
        final NullPointerException e = assertThrows(NullPointerException.class,
                () -> visit(new MockHttpSession(this.servletContext), "127.0.0.1"));
        assertEquals("datasourceNameInApplicationConfig variable has not been set as context-param in web.xml",
                e.getMessage());
    }
}
