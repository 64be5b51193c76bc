/*
 * Tests the bar-chart tags by checking the HTML they write for values given as strings, as scoped
 * attribute names, or as lists, arrays, enumerations and iterators. Each test configures a tag
 * from start, then end runs the tag lifecycle and returns only the HTML that call added, tracked
 * by the written offset. Error cases use assertThrows, which expects the JspException from
 * doEndTag.
 */
package com.cj.bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

/**
 * Drives the tags as a JSP container does: setPageContext, setParent, the setters, doStartTag,
 * doEndTag; then reads the HTML written to the page.
 */
public class BarTagsTest {
    /**
     * JUnit builds a new test instance per test, so written starts at zero alongside the fresh
     * page from newPage.
     */
    private MockPageContext page;
    // Length of the page already returned by end(), so each call returns one tag's output.
    private int written;

    @Before
    public void newPage() {
        page = new MockPageContext();
    }

    /**
     * Must run before end or assertThrows, since both rely on the page context set here; the null
     * parent makes the tag top-level.
     */
    private <T extends Tag> T start(T tag) {
        tag.setPageContext(page);
        tag.setParent(null);
        return tag;
    }

    /**
     * The flush is needed because the page's JspWriter buffers output and the response would
     * otherwise lack this tag's HTML. For example, if the first call leaves 300 characters, it
     * returns all 300 and sets written to 300; the next call returns only what follows them.
     */
    private String end(Tag tag) throws Exception {
        assertEquals(Tag.SKIP_BODY, tag.doStartTag());
        assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
        page.getOut().flush();
        String all = ((MockHttpServletResponse) page.getResponse()).getContentAsString();
        String html = all.substring(written);
        written = all.length();
        return html;
    }

    @Test
    public void hbarFromValuesStringWithLabels() throws Exception {
        Hbar bar = start(new Hbar());
        bar.setValues("10,-20,5");
        bar.setLabels("a,b,c");
        String html = end(bar);

        // Width and height are not set, so the table shows 125 for both.
        assertTrue(html.startsWith("<table width=\"125\" height=\"125\" border=\"0\" cellspacing=\"0\" bgcolor=\"#FFFFFF\">"));
        assertTrue(html.contains("<td height=\"25\" width=\"50%\">&nbsp;</td><td height=\"25\" width=\"50%\">&nbsp;</td>"));
        assertTrue(html.contains("<font color=\"#000000\">a&nbsp;</font></td>\n"
            + "<td height=\"25\" width=\"50%\"><table width=\"100%\" border=\"0\" cellspacing=\"0\"><tr>\n"
            + "<td width=\"49%\" bgcolor=\"#000000\">"));
        // The negative bar grows leftward, its label to its right.
        assertTrue(html.contains("<td>&nbsp;</td><td width=\"99%\" bgcolor=\"#000000\" align=right>&nbsp;</td>\n"
            + "</tr></table>\n</td>\n<td height=\"25\" width=\"50%\"><font color=\"#000000\">&nbsp;b&nbsp;</font>"));
        // Each bar's percent appears one below its share of the largest magnitude: 5 of 20 is 25%,
        // written 24%, and -20 is 100%, written 99%.
        assertTrue(html.contains("<td width=\"24%\" bgcolor=\"#000000\">"));
    }

    @Test
    public void vbarFromValuesNameInRequestScopeWithLabelsObject() throws Exception {
        // The same name holds other data in application scope, yet the heights follow the
        // request-scope list.
        page.getServletContext().setAttribute("data", Arrays.asList(1, 1));
        page.setAttribute("data", Arrays.asList(50, -100), PageContext.REQUEST_SCOPE);
        Vbar bar = start(new Vbar());
        bar.setValuesName("data");
        // The space before d in the string does not reach the output, which shows d alone.
        bar.setLabelsObject("up, d");
        // With height 200 and largest magnitude 100, 50 gives a 100-high bar and -100 gives a
        // 200-high bar.
        bar.setHeight("200");
        String html = end(bar);

        assertTrue(html.startsWith("<table width=\"125\" height=\"200\" border=\"0\" cellspacing=\"2\" bgcolor=\"#FFFFFF\">"));
        assertTrue(html.contains("<td height=\"100\" bgcolor=\"#000000\" valign=\"bottom\">"));
        assertTrue(html.contains("<td height=\"200\" bgcolor=\"#000000\" valign=\"top\" align=\"center\">"));
        // The label cell under a positive bar takes the bar's whole height as its width.
        assertTrue(html.contains("<td width=\"100\" valign=\"top\" align=\"center\"><font color=\"#000000\">up</font>"));
        // A one-character label of a negative bar is written whole, not stacked.
        assertTrue(html.contains("<font color=\"#000000\">d</font>"));
        assertFalse(html.contains("<br>"));
    }

    @Test
    public void valuesAndLabelsFromObjects() throws Exception {
        Hbar hbar = start(new Hbar());
        hbar.setValuesObject(Arrays.asList(1, 4));
        hbar.setLabelsObject(new Object[] {"one", "four"});
        String html = end(hbar);
        assertTrue(html.contains("width=\"5%\""));
        // As above, 1 of 4 is 25%, written 24%.
        assertTrue(html.contains("<td width=\"24%\" bgcolor=\"#000000\">"));
        assertTrue(html.contains("<font color=\"#000000\">four&nbsp;</font>"));

        Vbar vbar = start(new Vbar());
        // An Enumeration of strings, where "30%" is the largest value and so takes the full
        // default height of 125.
        vbar.setValuesObject(new Vector<Object>(Arrays.asList("30%", "0")).elements());
        vbar.setLabelsObject(Arrays.asList("abc", "z").iterator());
        html = end(vbar);
        assertTrue(html.contains("<td height=\"125\" bgcolor=\"#000000\" valign=\"bottom\">"));
        // A zero bar takes the background color.
        assertTrue(html.contains("<td height=\"0\" bgcolor=\"#FFFFFF\" valign=\"bottom\">"));
        // A label longer than 2 characters is stacked one character per line.
        assertTrue(html.contains("<font color=\"#000000\">a<br>b<br>c<br></font>"));
    }

    @Test
    public void errorPaths() throws Exception {
        // With no values source set, both tags fail at doEndTag.
        for (Tag tag : new Tag[] {start(new Hbar()), start(new Vbar())}) {
            assertThrows(tag, "you have to set either values");
        }

        Hbar hbar = start(new Hbar());
        hbar.setValues("1,x");
        assertThrows(hbar, "Could not get data");
        Vbar vbar = start(new Vbar());
        vbar.setValuesName("missing");
        assertThrows(vbar, "Could not get data");

        // These instances failed above. With an empty values string they write an error row
        // instead of throwing.
        hbar.setValues("");
        assertTrue(end(hbar).contains("<tr><td><font color=\"#000000\">Could not get data</font></td></tr>"));
        vbar.setValues("");
        assertTrue(end(vbar).contains("<tr><td><font color=\"#000000\">Could not get data</font></td></tr>"));
    }

    @Test
    public void reusedInstanceKeepsAttributesUntilReleased() throws Exception {
        Hbar hbar = start(new Hbar());
        hbar.setValues("5");
        hbar.setLabels("old");
        hbar.setWidth("300");
        hbar.setBgcolor("#123456");
        // A pooled instance is used again with the same attributes, without the setters.
        assertEquals(end(hbar), end(hbar));
        // After release, width, bgcolor and labels fall back to their defaults, as the asserts
        // below show.
        hbar.release();
        assertThrows(hbar, "you have to set either values");
        hbar.setValuesObject(new Object[] {"5"});
        String html = end(hbar);
        assertTrue(html.startsWith("<table width=\"125\" height=\"125\" border=\"0\" cellspacing=\"0\" bgcolor=\"#FFFFFF\">"));
        assertFalse(html.contains("old"));

        Vbar vbar = start(new Vbar());
        vbar.setValues("5");
        vbar.setLabels("old");
        vbar.setFgcolor("#654321");
        assertEquals(end(vbar), end(vbar));
        vbar.release();
        assertThrows(vbar, "you have to set either values");
        vbar.setValues("5");
        html = end(vbar);
        assertFalse(html.contains("#654321"));
        assertFalse(html.contains("old"));
    }

    /**
     * The return value of doStartTag is not checked here. The message is matched as a substring,
     * and the real text is shown if it does not match.
     */
    private void assertThrows(Tag tag, String message) throws Exception {
        tag.doStartTag();
        try {
            tag.doEndTag();
            fail("JspException expected");
        } catch (JspException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
