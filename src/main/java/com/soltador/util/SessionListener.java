/*
 * Counts visits per client IP address in a visitor_count table whenever the servlet container
 * creates an HTTP session, and stores the table-wide total on the new session as visitorCount. On
 * the first call it looks up the Spring web application context and the DataSource bean named by a
 * context-param. Later calls reuse both fields. The method is synchronized, so setup and database
 * work run one session at a time per listener instance. Session destruction does nothing.
 */
package com.soltador.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.sql.DataSource;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SessionListener implements HttpSessionListener {

    /**
     * Filled on the first sessionCreated call and reused afterwards; the null check in
     * sessionCreated is what limits setup to once.
     */
    WebApplicationContext ctx;

    DataSource datasource;

    /**
     * Millisecond pattern in the form Timestamp.valueOf accepts, so the formatted current time
     * parses back into a Timestamp.
     */
    static DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    public synchronized void sessionCreated(final HttpSessionEvent event) {

        if (this.ctx == null) {
            final ServletContext scontext = event.getSession()
                    .getServletContext();
            this.ctx = WebApplicationContextUtils
                    .getWebApplicationContext(scontext);

            // The data source bean name must be set as a context-param; without it, setup fails
            // before any query runs.
            if (scontext.getInitParameter("datasourceNameInApplicationConfig") == null)
                throw new NullPointerException(
                        "datasourceNameInApplicationConfig variable has not been set as context-param in web.xml");

            this.datasource = (DataSource) this.ctx
                    .getBean(scontext
                            .getInitParameter("datasourceNameInApplicationConfig"));

            if (this.datasource == null)
                throw new NullPointerException("datasource id not found.");

            // Only the session that triggers setup gets this starting value; the summed total
            // later overwrites it when that query returns a row.
            event.getSession().setAttribute("visitorCount", 0);
        }

        final HttpSession session = event.getSession();
        // Needs a request bound to the current thread;
        // RequestContextHolder.currentRequestAttributes throws IllegalStateException otherwise,
        // outside the try below.
        String ipAddr = ((ServletRequestAttributes) RequestContextHolder
                .currentRequestAttributes()).getRequest().getRemoteAddr();

        String getIpAddress = "SELECT * FROM visitor_count WHERE ip_address=?";

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet resultSet = null;

        try {
            con = datasource.getConnection();
            stmt = con.prepareStatement(getIpAddress);
            stmt.setString(1, ipAddr);
            resultSet = stmt.executeQuery();

            // A row exists for this IP, so the query is run again and the loop below can read
            // every match from the first row onward.
            if (resultSet.next()) {
                resultSet.close();
                resultSet = stmt.executeQuery();

                String lastsessionid = null;
                int val = 0;
                int visitorCountId = 0;

                // the last matching row wins
                while (resultSet.next()) {
                    lastsessionid = resultSet.getString("last_session_id");
                    val = resultSet.getInt("count");
                    visitorCountId = resultSet.getInt("visitor_count_id_pk");
                }

                // A matching stored session ID means this session was already counted, so nothing
                // is updated; otherwise a stored count of 4 becomes 5 and the new session ID is
                // saved.
                if (!lastsessionid.equals(session.getId())) {
                    val++;
                    Timestamp dateTime = Timestamp.valueOf(dtf.format(LocalDateTime.now()));
                    String updateVisitorCount = "UPDATE visitor_count SET count=?, last_visited_date=?, last_session_id=? where visitor_count_id_pk=?";

                    try (PreparedStatement updateStmt = con.prepareStatement(updateVisitorCount)) {
                        updateStmt.setInt(1, val);
                        updateStmt.setTimestamp(2, dateTime);
                        updateStmt.setString(3, session.getId());
                        updateStmt.setInt(4, visitorCountId);
                        updateStmt.execute();
                    }
                }

            }

            else {
                // Unknown IP: its row starts at count 1, with this session as its last session.
                System.out.println("Ip not found in DB");
                Timestamp dateTime = Timestamp.valueOf(dtf.format(LocalDateTime.now()));
                String saveVisitorCount = "INSERT INTO visitor_count (count, ip_address, last_visited_date, last_session_id) VALUES ( 1, ?, ?, ?)";

                try (PreparedStatement saveStmt = con.prepareStatement(saveVisitorCount)) {
                    saveStmt.setString(1, ipAddr);
                    saveStmt.setTimestamp(2, dateTime);
                    saveStmt.setString(3, session.getId());
                    saveStmt.execute();
                }

            }

            // Closed here so that stmt and resultSet can be reused for the total query.
            resultSet.close();
            stmt.close();

            // SUM over all rows yields a single row, so the loop sets the attribute once; counts
            // of 5 and 1 give a visitorCount of 6.
            String totalCount = "select SUM(count) from visitor_count vc";
            stmt = con.prepareStatement(totalCount);
            resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                session.setAttribute("visitorCount", resultSet.getInt(1));
            }
        }
        catch (final Exception e) {
            // Errors are printed and swallowed, so session creation still completes and
            // visitorCount keeps any earlier value.
            e.printStackTrace();
        } finally {
            // Each resource is checked for null, because an exception may leave later ones
            // unopened.
            try {
                if (resultSet != null) {
                    resultSet.close();
                    resultSet=null;
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
                if (con != null) {
                    con.close();
                    con = null;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nothing is decremented or removed when a session ends.
     */
    @Override
    public void sessionDestroyed(final HttpSessionEvent sessionEvent) {
    }

}
