/*
 * Starts Jetty on a free port over the webapp folder with annotation scanning, then drives pages
 * over real HTTP. A process-wide CookieManager keeps the session cookie between calls, so a
 * sign-in through /login?role= holds until /logout. As ADMIN the test adds a menu and a privilege.
 * It then checks that a VIEWER sees the menu link but is refused the admin pages, and finally
 * deletes the menu.
 */
package jallalor.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The pages as a browser gets them from src/main/webapp in Jetty, signed in through the stand-in. */
public class ViewsTest {

    private static Server server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 takes any free port; page reads the bound one back from the first connector.
        server = new Server(0);
        // Annotation scanning runs before jetty-web.xml processing, so annotated classes in the
        // webapp get registered.
        Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
                AnnotationConfiguration.class.getName());
        WebAppContext app = new WebAppContext("src/main/webapp", "/");
        // Only container jars whose names contain taglibs or jsp are scanned, which is where the
        // JSP tag libraries come from.
        app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*(taglibs|jsp)[^/]*\\.jar$");
        app.setParentLoaderPriority(true);
        server.setHandler(app);
        server.start();
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        // The cookie handler is process-wide, so it is cleared along with the server.
        CookieHandler.setDefault(null);
    }

    /** The page at path after redirects; a form is posted when there is one. */
    private static String page(String path, String form) throws Exception {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Bodies of error statuses come from the error stream, since getInputStream throws for
        // them.
        InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The \A delimiter makes the whole body one token; an empty body yields the empty string
        // instead.
        try (Scanner scanner = new Scanner(body, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    @Test
    public void adminPagesAndAMenuForAnotherRole() throws Exception {
        page("/login?role=ADMIN", null);
        String list = page("/sidebar_add", "li=views&href=menu_view.jsp&span=Views+%26+co&web_servlet=menu&parent=0&role=VIEWER&sort=0");
        // The form's %26 arrives as & and the list escapes it to &amp;. DOTALL lets the match run
        // across lines to that row's edit link and capture its id.
        Matcher edit = Pattern.compile("Views &amp; co</td>.*?sidebar_edit\\?id=(\\d+)", Pattern.DOTALL).matcher(list);
        assertTrue(list, edit.find());
        assertTrue(page("/sidebar_edit?id=" + edit.group(1), null).contains("value=\"Views &amp; co\""));
        assertTrue(page("/sidebar_add", null).contains("<option value=\"0\">"));
        String privileges = page("/privilege_add", "user_group=VIEWER&privilege_value=VIEW,DELETE");
        assertTrue(privileges, privileges.contains("<input name=\"privilege_value\" value=\"VIEW,DELETE\"/>"));

        page("/logout", null);
        page("/login?role=VIEWER", null);
        assertTrue(page("/menu_view.jsp", null).contains("<a href=\"menu_view.jsp\">Views &amp; co</a>"));
        assertTrue(page("/sidebar_list", null).contains("Not allowed"));
        assertTrue(page("/menu_edit", null).contains("Not allowed"));
        page("/login?role=ADMIN", null);
        // As ADMIN again, the menu is deleted so it does not linger in later runs; the list that
        // follows must no longer show it.
        assertFalse(page("/sidebar_delete?id=" + edit.group(1), null).contains("Views &amp; co"));
    }
}
