/*
 * Renders a vertical bar chart as nested HTML tables for a JSP custom tag, writing all of its
 * output from doEndTag. The container calls setPageContext and the attribute setters, and the body
 * is skipped. doEndTag checks that a value source is set, fills in default colours, and reads at
 * most five numbers through getVector. proceedVector then scales those numbers in place into pixel
 * heights. Labels come from getLabelVector. Two table rows are emitted: positive bars grow up to
 * the axis between the rows and negative bars hang below it, each label sitting on the opposite
 * side of the axis from its bar. release clears the attributes for reuse.
 */
package com.cj.bar;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

public class Vbar implements Tag
{
    /**
     * Applied by doEndTag when no colour attribute is set; getColor also paints zero-height bars
     * with the background colour so they do not show.
     */
    private static final String DEFBGCOLOR  =  "#FFFFFF";
    private static final String DEFFGCOLOR  =  "#000000";

    /**
     * Pixel sizes used by barWidth and barHeight whenever the attribute is missing, not an
     * integer, or not positive.
     */
    private static final int DEFWIDTH = 125;
    private static final int DEFHEIGHT = 125;

    private PageContext pageContext = null;
    private Tag parent;
    private String width = null;
    private String height = null;
    private String bgcolor = null;
    private String fgcolor = null;
    /**
     * values, valuesName and valuesObject are alternative data sources; getVector tries values
     * first, then valuesName, and uses valuesObject only when neither string is set.
     */
    private String values = null;
    private String valuesName = null;
    private String labelsName = null;
    private String labels = null;
    /**
     * Written by getVector and getLabelVector when a name is given, so a directly set object is
     * replaced by the scope lookup result, which may be null.
     */
    private Object valuesObject = null;
    private Object labelsObject = null;

    //tag parameters
    public void setWidth(String width) {
        this.width = width;
    }
    public String getWidth() {
        return width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
    public String getHeight() {
        return height;
    }

    public void setBgcolor(String bgcolor) {
        this.bgcolor = bgcolor;
    }
    public String getBgcolor() {
        return bgcolor;
    }

    public void setFgcolor(String fgcolor) {
        this.fgcolor = fgcolor;
    }
    public String getFgcolor() {
        return fgcolor;
    }

    public void setValues(String values) {
        this.values = values;
    }
    public String getValues() {
        return values;
    }

    public void setValuesObject(Object vObj) {
        this.valuesObject = vObj;
    }
    public Object getValuesObject() {
        return valuesObject;
    }

    public void setValuesName(String valuesName) {
        this.valuesName = valuesName;
    }
    public Object getValuesName() {
        return valuesName;
    }

    public void setLabels(String labels) {
        this.labels = labels;
    }
    public String getLabels() {
        return labels;
    }

    public void setLabelsObject(Object lObj) {
        this.labelsObject = lObj;
    }
    public Object getLabelsObject() {
        return labelsObject;
    }

    public void setLabelsName(String labelsName) {
        this.labelsName = labelsName;
    }
    public Object getLabelsName() {
        return labelsName;
    }

    /**
     * Returning SKIP_BODY means any tag body is ignored; the whole chart is built in doEndTag.
     */
    public int doStartTag() throws JspException {
        return Tag.SKIP_BODY;
    }
    public int doEndTag() throws JspException {
        StringBuffer out = new StringBuffer("");
        StringBuffer tmp;
        Vector vec;
        Vector labelsVec;
        int i,k;
        String str, s, s2;
        String fontStart, cellWidth;
        int length;

        // At least one value source must be present before anything is written; labels are
        // optional and missing ones render as blanks.
        if ( (values == null) && (valuesObject == null) && (valuesName == null) ) {
            throw new JspException("Vbar: you have to set either values or valuesObject or valuesName parameter");
        }


        // set default BG and FG colors if they are not set
        if (getBgcolor() == null) {
            // The defaults are written into the attribute fields; release() clears them with the
            // other attributes.
            setBgcolor(DEFBGCOLOR);
        }

        if (getFgcolor() == null) {
            setFgcolor(DEFFGCOLOR);
        }


        // we need this for each FONT tag
        fontStart = MessageFormat.format("<font color=\"{0}\">", new Object[]{getFgcolor()} );


        // read the values
        if ( (vec = getVector()) == null ) {
            // getVector returns null when the named attribute is found in no scope, when the
            // object has an unsupported type, or when any token fails to parse as a number.
            throw new JspException("Vbar: Could not get data");
        }


        // start MAIN TABLE
        tmp = new StringBuffer();
        // The outer table uses the same parsed width and height as the scaling code, so bar
        // heights stay within the table height.
        tmp.append("<table width=\"");
        tmp.append(barWidth());
        tmp.append("\" height=\"");
        tmp.append(barHeight());
        tmp.append("\" border=\"0\" cellspacing=\"2\" bgcolor=\"");
        tmp.append(getBgcolor());
        tmp.append("\">\n");
        out.append(tmp.toString());


        if (vec == null) {
            // invalid data format
            s = MessageFormat.format("<tr><td>{0}Invalid data format</font></td></tr>", new Object[] {
                fontStart
            } );
            out.append(s);
        } else if (vec.size() == 0) {
            // no data
            s = MessageFormat.format("<tr><td>{0}Could not get data</font></td></tr>", new Object[] {
                fontStart
            } );
            out.append(s);
        } else {
            // some data. let's display it
            if ( (length = barWidth() / (vec.size() + 2) ) != 0) {
                // each cell has to have defined width
                cellWidth = MessageFormat.format("<td width=\"{0}\"", new Object[]{Integer.toString(length)} );
            } else {
                // The divisor counts every bar plus the two spacer cells at the row ends: width
                // 125 with 5 values gives 125 / 7 = 17. A quotient of 0 (for example width 5 with
                // 5 values) drops the width attribute. Integer.toString keeps MessageFormat from
                // adding digit grouping.
                cellWidth = "<td";
            }

            // change the values
            proceedVector(vec);
            // From here on vec holds scaled Strings such as "62" or "-31", not Doubles; labels are
            // read only after the values, and their index i pairs them with bars.
            labelsVec = getLabelVector();


            // first row: positive bars and labels of negative values
            out.append("<tr>");
            // This leading spacer cell and the matching one after the loop are the two extra cells
            // counted in the cell width divisor.
            out.append(cellWidth);
            out.append(" valign=\"bottom\"");
            out.append(">&nbsp;</td>");

            for (i=0; i<vec.size(); i++) {
                s = (String)vec.elementAt(i);

                out.append(cellWidth);
                out.append(" valign=\"bottom\">");

                // A negative value has no bar above the axis, so this cell holds the value's label
                // instead, pushed down to sit just above the axis.
                if (s.startsWith("-")) {
                    out.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\">\n");
                        out.append("<tr><td>&nbsp;</td></tr>");

                        // The label cell's width is the scaled magnitude with its sign stripped,
                        // the same number used for the bar's height in the second row.
                        s2 = MessageFormat.format("<tr><td width=\"{0}\" valign=\"bottom\">", new Object[]{s.substring(1)});
                        out.append(s2);
                        out.append(fontStart);
                        str = getOneLabel(labelsVec, i);

                        // Labels of one or two characters are written inline, and longer ones are
                        // stacked vertically so they fit a narrow column. An empty label becomes a
                        // non-breaking space so the cell keeps its layout.
                        if ( (length = str.length()) == 0) {
                            out.append("&nbsp;");
                        } else if ( (length == 1) || (length == 2) ) {
                            out.append(str);
                        } else {
                            // Each character is followed by a line break: "Jan" becomes J, a, n on
                            // three lines.
                            for (k=0; k<length; k++) {
                                out.append(str.charAt(k));
                                out.append("<br>");
                            }
                        }
                        out.append("</font></td></tr></table>\n");
                } else {
                    out.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\">\n");
                        out.append("<tr><td>&nbsp;</td></tr>");

                        // The bar is a cell whose height equals the scaled value in pixels,
                        // aligned to the bottom so it rises from the axis; getColor returns the
                        // background colour for "0" so the bar is invisible.
                        s2 = MessageFormat.format("<tr><td height=\"{0}\" bgcolor=\"{1}\" valign=\"bottom\">&nbsp;</td></tr>\n",
                            new Object[]{ s, getColor(s) } );
                        out.append(s2);
                    out.append("</table>\n");
                }
                out.append("</td>\n");
            }

            out.append(cellWidth);
            out.append(" valign=\"bottom\"");
            out.append(">&nbsp;</td>");

            out.append("</tr>\n");


            // second level labels
            out.append("<tr>");
            // Second row, below the axis: negative bars hang downward here and positive values get
            // their labels.
            out.append(cellWidth);
            out.append(" valign=\"top\"");
            out.append(">&nbsp;</td>");

            for (i=0; i<vec.size(); i++) {
                s = (String)vec.elementAt(i);
                out.append(cellWidth);
                out.append(" valign=\"top\" align=\"center\">");

                if (s.startsWith("-")) {
                    out.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\">\n");
                        // getColor is passed the signed string and strips the minus itself, while
                        // the height uses the magnitude only.
                        s2 = MessageFormat.format("<tr><td height=\"{0}\" bgcolor=\"{1}\" valign=\"top\" align=\"center\">&nbsp;</td></tr>\n",
                            new Object[] { s.substring(1), getColor(s) } );
                        out.append(s2);
                    out.append("</table>\n");
                } else {
                    out.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\">\n");
                        // As in the first row, the label cell width is set to the scaled bar
                        // height.
                        s2 = MessageFormat.format("<tr><td width=\"{0}\" valign=\"top\" align=\"center\">", new Object[]{s} );
                        out.append(s2);
                        out.append(fontStart);
                        str = getOneLabel(labelsVec, i);

                        if ( (length = str.length()) == 0) {
                            out.append("&nbsp;");
                        } else if ( (length == 1) || (length == 2) ) {
                            out.append(str);
                        } else {
                            for (k=0; k<length; k++) {
                                out.append(str.charAt(k));
                                out.append("<br>");
                            }
                        }
                        out.append("</font></td></tr></table>\n");
                }
                out.append("</td>\n");
            }
            out.append(cellWidth);
            out.append(" valign=\"top\"");
            out.append(">&nbsp;</td>");

            out.append("</tr>\n");
        }

        // end of MAIN TABLE
        out.append("</table>\n");


        // write the data
        try {
            // The whole chart is buffered and written in one call; an IOException is rethrown as a
            // JspException carrying only its message.
            pageContext.getOut().write(out.toString());
        } catch (IOException e) {
            throw new JspException("IO Error: " + e.getMessage());
        }

        /* EVAL_PAGE
        returned value of doEndTag indicates whether the rest of this page
        should be evaluated or not.
        */
        return Tag.EVAL_PAGE;
    }

    /**
     * Only the attribute fields are cleared, including any default colours doEndTag stored;
     * pageContext and parent stay until the container sets them again.
     */
    public void release() {
        dropData();
    }

    private void dropData() {
        width = null;
        height = null;
        bgcolor = null;
        fgcolor = null;
        values = null;
        valuesObject = null;
        valuesName = null;
        labels = null;
        labelsObject = null;
        labelsName = null;
    }

    public void setPageContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    public void setParent(Tag parent) {
        this.parent = parent;
    }

    public Tag getParent() {
        return parent;
    }

    //###########################################################################################
    private boolean proceedVector(Vector vec) {
        double value;
        double max = 0;
        int newVal;
        int i;
        int maxVal;
        boolean negativeValues = false;

        // Bars are scaled to the same height used for the outer table, so the largest magnitude
        // fills it.
        maxVal = barHeight();

        for (i=0; i<vec.size(); i++) {
            // The cast holds because getVector(String) fills the vector only with Doubles; the
            // first pass finds the largest absolute value.
            value = Math.abs(((Double)vec.elementAt(i)).doubleValue()); //abs value

            if (value > max) {
                max = value;
            }
        }

        // When every value is zero, dividing by 1 keeps every bar at height 0 instead of producing
        // NaN.
        if (max == 0) {
            max = 1;
        }



        for (i=0; i<vec.size(); i++) {
            value = ((Double)vec.elementAt(i)).doubleValue();
            // Scaling truncates toward zero. With height 125 and values 10, -5, 2.5, max is 10 and
            // the results are 125, 62 and 31.
            newVal = ((int)( Math.abs(value) * maxVal / max ));

            String s = "" + newVal;

            if (value < 0) {
                negativeValues = true;

                // A negative value keeps its sign only as a "-" prefix on the scaled string;
                // doEndTag tests for that prefix to choose the layout.
                s = MessageFormat.format("-{0}", new Object[]{s});
            }

            // Elements are replaced in place, turning the Double vector into a String vector that
            // doEndTag casts to String.
            vec.setElementAt(s, i);
        }

        return negativeValues;
    }

    //###########################################################################################
    private Vector getVector() {
        // valuesObject can be null at this stage
        if (values != null) {
            // An inline string takes precedence over both the named attribute and the object.
            return getVector(values);
        } else if (valuesName != null) {
            // Scopes are searched from narrowest to widest (page, request, session, application),
            // and the first non-null attribute wins.
            valuesObject = pageContext.getAttribute(valuesName, PageContext.PAGE_SCOPE);

            if (valuesObject == null) {
                valuesObject = pageContext.getAttribute(valuesName, PageContext.REQUEST_SCOPE);

                if (valuesObject == null) {
                    valuesObject = pageContext.getAttribute(valuesName, PageContext.SESSION_SCOPE);

                    if (valuesObject == null) {
                        valuesObject = pageContext.getAttribute(valuesName, PageContext.APPLICATION_SCOPE);
                    }
                }
            }
        }

        /* supported objects */

        if (valuesObject != null) {
            // Each supported type is flattened to a comma-joined string of its elements' toString
            // values and reparsed. An Iterator or Enumeration is advanced to its end, so one
            // stored in a scope is empty on a later render.
            if (valuesObject instanceof java.util.Enumeration) {
                return getVector( (java.util.Enumeration)valuesObject );
            } else if (valuesObject instanceof java.util.Collection) {
                return getVector( ((java.util.Collection)valuesObject).iterator() );
            } else if (valuesObject instanceof java.util.Iterator) {
                return getVector( (java.util.Iterator)valuesObject );
            } else if (valuesObject instanceof java.util.Vector) {
                return getVector( (java.util.Vector)valuesObject );
            } else if (valuesObject instanceof Object[]) {
                return getVector( (Object[])valuesObject );
            } else if (valuesObject instanceof String) {
                return getVector( (String)valuesObject );
            }
        }

        // Also reached when neither string is set and valuesObject is null.
        return null;
    }

    //###########################################################################################
    // convert values from Enumeration to a coma-separated string
    private Vector getVector(java.util.Enumeration enu) {
        // Elements are joined with commas and parsed again by getVector(String), so every source
        // type gets the same number parsing and the same five-value limit.
        StringBuffer tmp = new StringBuffer("");


        while( enu.hasMoreElements() ) {
            if (tmp.length() > 0) {
                tmp.append(",");
            }

            tmp.append( enu.nextElement() );
        }

        return getVector(tmp.toString());
    }

    //###########################################################################################
    // convert values from Iterator to a coma-separated string
    private Vector getVector(java.util.Iterator iter) {
        StringBuffer tmp = new StringBuffer("");


        while( iter.hasNext() ) {
            if (tmp.length() > 0) {
                tmp.append(",");
            }

            tmp.append( iter.next() );
        }

        return getVector(tmp.toString());
    }

    //###########################################################################################
    // convert values from Vector to a coma-separated string
    private Vector getVector(java.util.Vector vec) {
        StringBuffer tmp = new StringBuffer("");


        for (int i=0; i<vec.size(); i++) {
            if (i != 0) {
                tmp.append(",");
            }

            tmp.append( vec.elementAt(i) );
        }

        return getVector(tmp.toString());
    }

    //###########################################################################################
    // convert values from Object[] to a coma-separated string
    private Vector getVector(Object[] objArr) {
        StringBuffer tmp = new StringBuffer("");

        for (int i=0; i<objArr.length; i++) {
            if (i != 0) {
                tmp.append(",");
            }

            tmp.append( objArr[i] );
        }

        return getVector(tmp.toString());
    }

    //###########################################################################################
    // convert a coma-separated string to Vector
    private Vector getVector(String s) {
        // Both comma and space separate tokens, so "1, 2 3" yields three values, and repeated
        // separators produce no empty tokens.
        StringTokenizer st = new StringTokenizer(s, ", ");
        Vector vec = new Vector();
        int count = 0;
        String tmp;

        while (st.hasMoreTokens()) {
            tmp = st.nextToken();

            // A single trailing percent sign is dropped, so "50%" counts as 50.
            if ( tmp.endsWith("%") ) {
                tmp = tmp.substring(0,tmp.length()-1);
            }

            try {
                vec.addElement(new Double(tmp));
            } catch (Exception e) {
                // One unparsable token discards the whole vector, and doEndTag then throws.
                return null;
            }

            // Parsing stops after five values; later tokens are never read, even invalid ones.
            if (++count >= 5) {
                break;
            }
        }

        return vec;
    }

    //###########################################################################################
    private int barHeight() {
        int h;

        try {
            // A null or non-numeric attribute throws NumberFormatException here, which the catch
            // turns into the default.
            h = Integer.parseInt(getHeight());
        } catch (Exception e) {
            h = DEFHEIGHT;
        }

        if (h <= 0) {
            h = DEFHEIGHT;
        }

        return h;
    }

    //###########################################################################################
    private int barWidth() {
        int w;

        try {
            w = Integer.parseInt(getWidth());
        } catch (Exception e) {
            w = DEFWIDTH;
        }

        if (w <= 0) {
            w = DEFWIDTH;
        }

        return w;
    }

    //###########################################################################################
    private Vector getLabelVector() {
        // labelsObject can be null at this stage
        if (labels != null) {
            // Label sources use the same precedence and scope order as getVector.
            return getLabelVector(labels);
        } else if (labelsName != null) {
            labelsObject = pageContext.getAttribute(labelsName, PageContext.PAGE_SCOPE);


            if (labelsObject == null) {
                labelsObject = pageContext.getAttribute(labelsName, PageContext.REQUEST_SCOPE);

                if (labelsObject == null) {
                    labelsObject = pageContext.getAttribute(labelsName, PageContext.SESSION_SCOPE);

                    if (labelsObject == null) {
                        labelsObject = pageContext.getAttribute(labelsName, PageContext.APPLICATION_SCOPE);
                    }
                }
            }
        }

        /*
        supported objects:
            Enumeration
            Collection
            Iterator
            Vector
            Object[]
            String
        */
        if (labelsObject != null) {
            if (labelsObject instanceof java.util.Enumeration) {
                return getLabelVector( (java.util.Enumeration)labelsObject );
            } else if (labelsObject instanceof java.util.Collection) {
                return getLabelVector( ((java.util.Collection)labelsObject).iterator() );
            } else if (labelsObject instanceof java.util.Iterator) {
                return getLabelVector( (java.util.Iterator)labelsObject );
            } else if (labelsObject instanceof java.util.Vector) {
                return getLabelVector( (java.util.Vector)labelsObject );
            } else if (labelsObject instanceof Object[]) {
                return getLabelVector( (Object[])labelsObject );
            } else if (labelsObject instanceof String) {
                return getLabelVector( (String)labelsObject );
            }
        }

        // A null label vector is allowed; getOneLabel then returns an empty string for every bar.
        return null;
    }

    //###########################################################################################
    // convert labels from Enumeration to a coma-separated string
    private Vector getLabelVector(java.util.Enumeration enu) {
        StringBuffer tmp = new StringBuffer("");

        while( enu.hasMoreElements() ) {
            if (tmp.length() > 0) {
                tmp.append(",");
            }

            tmp.append( enu.nextElement() );
        }

        return getLabelVector(tmp.toString());
    }

    //###########################################################################################
    // convert labels from Iterator to a coma-separated string
    private Vector getLabelVector(java.util.Iterator iter) {
        StringBuffer tmp = new StringBuffer("");

        while( iter.hasNext() ) {
            if (tmp.length() > 0) {
                tmp.append(",");
            }

            tmp.append( iter.next() );
        }

        return getLabelVector(tmp.toString());
    }

    //###########################################################################################
    // convert labels from Vector to a coma-separated string
    private Vector getLabelVector(java.util.Vector vec) {
        StringBuffer tmp = new StringBuffer("");

        for (int i=0; i<vec.size(); i++) {
            if (i != 0) {
                tmp.append(",");
            }

            tmp.append( vec.elementAt(i) );
        }

        return getLabelVector(tmp.toString());
    }

    //###########################################################################################
    // convert labels from Object[] to a coma-separated string
    private Vector getLabelVector(Object[] objArr) {
        StringBuffer tmp = new StringBuffer("");

        for (int i=0; i<objArr.length; i++) {
            if (i != 0) {
                tmp.append(",");
            }

            tmp.append( objArr[i] );
        }

        return getLabelVector(tmp.toString());
    }

    //###########################################################################################
    // convert a coma-separated string to Vector
    private Vector getLabelVector(String s) {
        StringTokenizer str;
        Vector vec = new Vector();

        if ( s != null) {
            // Only commas separate labels, so labels may contain spaces; each token is trimmed.
            // Empty entries are skipped, so "a,,b" gives two labels and "b" pairs with the second
            // bar.
            str = new StringTokenizer(s, ",");

            while ( str.hasMoreTokens() ) {
                vec.addElement( str.nextToken().trim() );
            }

            return vec;
        }

        return vec;
    }

    //###########################################################################################
    private String getOneLabel(Vector vec, int index) {
        // Bars beyond the last label, or any bar when no labels exist, get an empty label.
        if (vec == null) {
            return "";
        }

        if ( (index < vec.size()) && (index >= 0) ) {
            // MessageFormat turns the element into its display string.
            return MessageFormat.format("{0}", new Object[]{ vec.elementAt(index) } );
        }

        return "";
    }

    //###########################################################################################
    private String getColor(String s) {
        String s2;

        if (s.startsWith("-")) {
            s2 = s.substring(1);
        } else {
            s2 = s;
        }

        // An empty or zero scaled height takes the background colour, so no visible bar is drawn.
        if (s2.equals("")) {
            return getBgcolor();
        }

        if (s2.equals("0")) {
            return getBgcolor();
        }

        return getFgcolor();
    }
}
