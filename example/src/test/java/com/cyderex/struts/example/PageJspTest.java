/*
 * Renders page10 through the links action and reads the values the page writes into elements by
 * id. Each test checks a different part: the page tag's output, link URLs, EL function results or
 * URL-fragment paths. The href helper returns a link's attribute value still HTML-escaped, so
 * callers replace &amp; with & before following it.
 */
package com.cyderex.struts.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** J16 page tag, J17 links, J18 EL functions and J27 URL-fragment paths, in the page JSP page10.jsp. */
public class PageJspTest {

    /**
     * Shared request for page10: text becomes the unit value shown, and code=2 is carried into the
     * product and item links.
     */
    private static final String PAGE10 = "/links.do?text=hello%20world&code=2";

    @BeforeClass
    public static void start() throws Exception {
        ExampleServer.start();
    }

    /** The href of the element with this id, as written. */
    private static String href(ExampleServer.Response page, String id) {
        // Matches only markup where the id attribute is followed by href after a single space. If
        // it is not found, the assertion fails with the page body as its message.
        Matcher matcher = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(page.body);
        assertTrue(page.body, matcher.find());
        return matcher.group(1);
    }

    @Test
    public void thePageTagPublishesThePageAndAProtectedContextIsNotStored() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        ExampleServer.Response page = client.page(PAGE10, "example page: page10");
        assertEquals("hello world", page.text("unit"));
        // An empty text parameter renders the unit as an empty string.
        assertEquals("", client.page("/links.do?text=&code=1", "example page: page10").text("unit"));
        assertEquals(ExampleServer.baseUrl() + ExampleServer.CONTEXT_PATH + "/", page.text("baseURI"));
        assertTrue(page.text("formBean"), page.text("formBean").startsWith("links.do?"));
        assertEquals("MM/dd/yyyy", page.text("datePattern"));
        assertEquals("true", page.text("hello"));
        // An ordinary page sets no Cache-Control. With mc=!p the context is protected, and the
        // response forbids caching and storing.
        assertNull(page.header("Cache-Control"));
        ExampleServer.Response protectedContext = client.page("/links.do?mc=!p", "example page: page10");
        assertEquals("no-store,no-cache, must-revalidate", protectedContext.header("Cache-Control"));
    }

    @Test
    public void aLinkWritesTheSignedUrlOfItsTargetWhichShowsTheTargetWithTheValues() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        ExampleServer.Response page = client.page(PAGE10, "example page: page10");
        String product = href(page, "product");
        // The product link must carry code=2 and a CRC signature, with & escaped as &amp; in HTML,
        // and end with the fragment #!link=ln4.
        assertTrue(product, product.matches("-/product[^?]*\\?.*&amp;code=2&amp;CRC=\\w+#!link=ln4"));
        // Following the unescaped link shows page2 for code 2, whose unit is Pear.
        assertEquals("Pear", client.page("/" + product.replace("&amp;", "&"), "example page: page2").text("unit"));
        assertTrue(href(page, "item").startsWith("-/item/2/hello%20world"));
    }

    @Test
    public void eachFunctionGivesItsAnswer() throws Exception {
        ExampleServer.Response page = new ExampleServer.Client().page(PAGE10, "example page: page10");
        // abbreviate shortens hello world to hello followed by three dots.
        assertEquals("hello...", page.text("abbreviate"));
        assertEquals("files/my%20notes.txt", page.text("encodeURL"));
        assertEquals("", page.text("startOperation"));
        assertEquals("true", page.text("accessible"));
        assertEquals("false", page.text("inaccessible"));
        assertEquals("true", page.text("condition"));
        assertEquals("Hello hello world, from " + ExampleServer.baseUrl() + "/demo/example/ in en", page.text("layout"));
        assertEquals("true", page.text("refreshed"));
        assertEquals("false", page.text("window"));
    }

    @Test
    public void withUrlFragmentsOnALinkIsAFragmentPathThatShowsItsTarget() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        // LanguageISOCtxParam=it puts the language into fragment paths, so the item link starts
        // it/item/1/hello and is followed by either ; or ? before further parameters.
        ExampleServer.Response page = client.page("/links.do?text=hello&code=1&LanguageISOCtxParam=it", "page10");
        String item = href(page, "item");
        assertTrue(item, item.startsWith("it/item/1/hello;") || item.startsWith("it/item/1/hello?"));
        ExampleServer.Response target = client.page("/" + item.replace("&amp;", "&"), "example page: page11");
        assertEquals("Apple", target.text("item"));
        assertEquals("hello", target.text("note"));
        // A fragment path can carry its language itself: /en/item/2/pear%20tart shows page11 in en
        // on a fresh client with no earlier request.
        assertEquals("en", new ExampleServer.Client().page("/en/item/2/pear%20tart", "page11").text("language"));
    }
}
