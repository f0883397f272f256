/*
 * Drives the administration console at /admin.do through ExampleServer clients and checks its
 * effects inside the running application. The main test walks one session in order: login form,
 * refused login, accepted login, module update against the Hibernate database taken from the RTX
 * manager in the servlet context, bundle update, then logout. Each step depends on the state the
 * previous one left. The other two tests run throwaway copies whose model descriptor has the admin
 * attributes rewritten, and stop them in finally so the copies are deleted.
 */
package com.cyderex.struts.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.db.HibernateService;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.servlet.ServletContext;

import org.apache.commons.codec.binary.Hex;
import org.apache.struts.util.MessageResources;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.eclipse.jetty.webapp.WebAppContext;
import org.hibernate.Session;
import org.junit.Test;

/** J13: the administration console over the example's model and its in-memory database. */
public class AdminConsoleTest {

    @Test
    public void consoleLogsInShowsTheApplicationAndBringsModulesAndMessagesInLine() throws Exception {
        ServletContext sc = ExampleServer.start().getServletContext();
        ExampleServer.Client client = new ExampleServer.Client();
        // Before any login the console answers with the login form, recognised by its password
        // input.
        assertTrue(client.get("/admin.do").body.contains("name=\"password\""));
        String refused = client.post("/admin.do", "userName=admin&password=wrong").body;
        assertTrue(refused.contains("Login failed, wrong username or password."));
        assertFalse(refused.contains("Protected modules"));

        // The session cookie must be replaced on a successful login, so the id seen before it may
        // not survive.
        String before = client.cookies.get("JSESSIONID");
        String console = client.post("/admin.do", "userName=admin&password=secret").body;
        assertNotEquals(before, client.cookies.get("JSESSIONID"));
        Document model = new SAXReader().read(new File("src/main/webapp/WEB-INF/descr/_model.descr"));
        // Host name, port, path and the unit and page counts are compared with the live server and
        // with the model file on disk.
        assertTrue(console.contains("<td>" + InetAddress.getLocalHost().getHostName() + " ("));
        assertTrue(console.contains("<th>Port</th><td>" + new URL(ExampleServer.baseUrl()).getPort() + "</td>"));
        assertTrue(console.contains("<th>Path</th><td>/demo/example</td>"));
        assertTrue(console.contains("<th>Units</th><td>" + model.selectNodes("//unit").size() + "</td>"));
        assertTrue(console.contains("<th>Pages</th><td>" + model.selectNodes("//page").size() + "</td>"));
        // Pending changes are offered as checkbox values of the form id|name|domain: sv2 and area2
        // to add, sv0 to delete.
        assertTrue(console.contains("name=\"addedModules\" value=\"sv2|Reserved|example\""));
        assertTrue(console.contains("name=\"addedModules\" value=\"area2|Reports|example\""));
        assertTrue(console.contains("name=\"deletedModules\" value=\"sv0|Retired|example\""));
        assertTrue(console.contains("<li>it.goodbye</li>") && console.contains("<li>fr.goodbye</li>"));

        RTXManager rtx = (RTXManager) sc.getAttribute("com.cyderex.struts.RTX");
        Session session = ((HibernateService) rtx.getService("db1.hibernate")).getSessionFactory().openSession();
        try {
            session.beginTransaction();
            // A second sv0 row with another name and domain is inserted first, to show that the
            // delete matches all three parts and leaves this row in place.
            session.createSQLQuery("insert into Module (oid, moduleID, moduleName, moduleDomainName) values (2, 'sv0', 'Kept', 'other')").executeUpdate();
            session.getTransaction().commit();
            // Only sv2 is checked for adding, so area2 stays pending. %7C is the encoded pipe and
            // button%3AupdateModules the encoded button name.
            assertEquals(302, client.post("/admin.do", "addedModules=sv2%7CReserved%7Cexample"
                + "&deletedModules=sv0%7CRetired%7Cexample&button%3AupdateModules=Update").status);
            // Rows are flattened column by column and ordered by moduleID: the kept sv0 row comes
            // first, then the added sv2 row.
            assertEquals(Arrays.asList(new Object[] { "sv0", "Kept", "other", "sv2", "Reserved", "example" }),
                Arrays.asList(session.createQuery("select m.moduleID, m.moduleName, m.moduleDomainName from Module m"
                    + " order by m.moduleID").list().stream().flatMap(row -> Arrays.stream((Object[]) row)).toArray()));
        } finally {
            session.close();
        }
        console = client.get("/admin.do").body;
        assertFalse(console.contains("sv2|Reserved|example") || console.contains("sv0|Retired|example"));
        assertTrue(console.contains("area2|Reports|example"));

        // The bundle update redirects. Afterwards no keys are reported missing or invalid, and the
        // Italian locale resolves both keys through the shared MessageResources.
        assertEquals(302, client.post("/admin.do", "button%3AupdateBundle=Update").status);
        console = client.get("/admin.do").body;
        assertTrue(console.contains("Missing keys: 0") && console.contains("Invalid keys: 0"));
        MessageResources messages = (MessageResources) sc.getAttribute("org.apache.struts.action.MESSAGE");
        assertEquals("Goodbye", messages.getMessage(Locale.ITALIAN, "goodbye"));
        assertEquals("Benvenuto", messages.getMessage(Locale.ITALIAN, "welcome"));

        // Logout by link redirects and drops the login, so the form is shown again.
        assertEquals(302, client.get("/admin.do?link=logout").status);
        assertTrue(client.get("/admin.do").body.contains("name=\"password\""));
    }

    /** Without admin credentials in the model an empty login form gives no access. */
    @Test
    public void withoutAdminCredentialsNobodyLogsIn() throws Exception {
        // Replacing the credential attributes with an empty string leaves the model with no admin
        // user or password.
        WebAppContext webApp = ExampleServer.launchWithModel("username=\"admin\" password=\"secret\"", "");
        try {
            String admin = ExampleServer.baseUrl(webApp.getServer()) + ExampleServer.CONTEXT_PATH + "/admin.do";
            assertTrue(new ExampleServer.Client().post(admin, "userName=&password=").body.contains("name=\"password\""));
        } finally {
            ExampleServer.stop(webApp);
        }
    }

    /** With cryptedPassword="true" the model holds a PBKDF2WithHmacSHA1 hash "iterations:salt:hash". */
    @Test
    public void hashedAdminPasswordLetsTheRightPasswordIn() throws Exception {
        // Builds the stored value as 1000:hex(salt):hex(hash). A 16-byte random salt gives 32 hex
        // digits, and a 160-bit key gives 20 bytes, which is 40 hex digits.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(new PBEKeySpec("s3cret".toCharArray(), salt, 1000, 160)).getEncoded();
        WebAppContext webApp = ExampleServer.launchWithModel("password=\"secret\" cryptedPassword=\"false\"",
            "password=\"1000:" + Hex.encodeHexString(salt) + ":" + Hex.encodeHexString(hash) + "\" cryptedPassword=\"true\"");
        try {
            String admin = ExampleServer.baseUrl(webApp.getServer()) + ExampleServer.CONTEXT_PATH + "/admin.do";
            ExampleServer.Client client = new ExampleServer.Client();
            // The old plain password is now refused, and only the password the hash was derived
            // from is accepted.
            assertTrue(client.post(admin, "userName=admin&password=secret").body.contains("Login failed"));
            assertTrue(client.post(admin, "userName=admin&password=s3cret").body.contains("Protected modules"));
        } finally {
            ExampleServer.stop(webApp);
        }
    }
}
