package com.cj.bar;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * JSP tag which implements horizontal bar
 *
 * Data is specified as String 'values', valuesObject or valuesName parameters,
 * labels as labels, labelsObject or labelsName parameters.
 * Bar lengths can be positive and negative (with labels on right).
 *
 **/
public class Hbar implements Tag
{
   // Default value for bar width, if not specified
   private static final int DEFWIDTH = 125;

   // Default value for bar height, if not specified
   private static final int DEFHEIGHT = 125;

   // Background color - area not covered by the bar will have this color
   private static final String DEFBGCOLOR = "#FFFFFF";

   // Bar color - this is the color of the bar
   private static final String DEFFGCOLOR = "#000000";

   // Page context, set with setPageContext()
   private PageContext pageContext;

   // Parent JSP tag
   private Tag parent;

   // Bar width parameter
   private String width=null;

   // Bar height parameter
   private String height=null;

   // Bar background color
   private String bgcolor=null;

   // Bar foreground color
   private String fgcolor=null;

   // Bar labels
   private String labels=null;

   // Bar values
   private String values=null;

   // Bar values name
   private String valuesName=null;

   // Labels name
   private String labelsName=null;

   // Bar values object
   private Object valuesObject=null;

   // Labels object
   private Object labelsObject=null;

/**
 * Public methods for tag parameters
 **/

// Sets labels
public void setLabels(String labels) { this.labels = labels; }

// Gets labels
public String getLabels() { return labels; }

// Sets labels object
public void setLabelsObject(Object obj) { labelsObject=obj; }

// Gets labels object
public Object getLabelsObject() { return labelsObject; }

// Sets labels object name
public void setLabelsName(String name) { labelsName=name; }

// Gets labels object name
public Object getLabelsName() { return labelsName; }

// Sets bar values
public void setValues(String values) { this.values = values; }

// Gets bar values
public String getValues() { return values; }

// Sets bar values object
public void setValuesObject(Object obj) { valuesObject = obj; }

// Gets bar values object
public Object getValuesObject() { return valuesObject; }

// Sets bar values name
public void setValuesName(String name) { valuesName = name; }

// Gets bar values name
public Object getValuesName() { return valuesName; }

// Sets bar width
public void setWidth(String width) { this.width = width; }

// Get bar width
public String getWidth() { return width; }

// Sets bar height
public void setHeight(String height) { this.height = height; }

// Gets bar height
public String getHeight() { return height; }

// Sets bar background color
public void setBgcolor(String bgcolor) { this.bgcolor = bgcolor; }

// Gets bar background color
public String getBgcolor() { return bgcolor; }

// Sets bar foreground color
public void setFgcolor(String fgcolor) { this.fgcolor = fgcolor; }

// Gets bar foreground color
public String getFgcolor() { return fgcolor; }

/**
 * doStartTag method is not used, its purpose is solely to satisfy implementation
 * of the Tag interface.
 * @return SKIP_BODY This tag is not using any body content.
 **/
public int doStartTag() throws JspException {
	return(SKIP_BODY);
}

/**
 * doEndTag method is called when the tag is closed.
 **/
public int doEndTag() throws JspException {
	StringBuffer outString=new StringBuffer("");
	Vector vect,labelVector;
	String font;
	String firstWidth,lastWidth;
	String cellAttr,value;
	int    height;

	if(values==null && valuesObject==null && valuesName==null) { // Values not defined
		throw new JspException("Hbar: you have to set either values or valuesObject or valuesName parameter");
	}

	// Defaults are written through the setters, so the getters return them for the rest of this
	// call.
	if(getBgcolor()==null) { setBgcolor(DEFBGCOLOR); }
	if(getFgcolor()==null) { setFgcolor(DEFFGCOLOR); }

	// The font opening tag is built once and then reused for every label and message cell.
	font=new StringBuffer().append("<font color=\"").append(escapeHtml(getFgcolor())).append("\">").toString();

	if((vect = getVector())==null) {
		throw new JspException("Hbar: Could not get data");
	}

	outString.append(
					new StringBuffer()
						.append("<table width=\"").append(barWidth()).append("\" ")
						.append("height=\"").append(barHeight()).append("\" ")
						.append("border=\"0\" cellspacing=\"0\" ")
						.append("bgcolor=\"").append(escapeHtml(getBgcolor())).append("\"")
						.append(">\n").toString());

	if(vect==null) {
		outString.append(new StringBuffer().append("<tr><td>").append(font).append("Invalid data format</font></td></tr>").toString());
	} else if(vect.size()==0) {
		outString.append(new StringBuffer().append("<tr><td>").append(font).append("Could not get data</font></td></tr>").toString());
	} else {
		// The two spacer rows share the height with the bars: a height of 125 with 5 values gives
		// 125/7 = 17 pixels per row. When the result is 0, the height attribute is omitted.
		height = barHeight()/(vect.size()+2);

		if(height==0) { cellAttr = "<td"; }
		else { cellAttr = new StringBuffer().append("<td height=\"").append(height).append("\"").toString(); }

		boolean negValues;
		// Convert values to percentages; negValues is true if any value is negative
		negValues = proceedVector(vect);
		labelVector = getLabelVector();
		// Column widths depend on negative values and labels
		if(negValues) {
			firstWidth = "50%";
			lastWidth = "50%";
		} else if(labelVector==null) {
			firstWidth = "20%";
			lastWidth = "80%";
		} else {
			firstWidth = "5%";
			lastWidth = "95%";
		}

  /**
   * Let's get started with the table
   **/

  // Add an initial row
  // We need it just to set the first and last column's widths
		outString.append("<tr>");
		// This spacer row exists only to fix the two column widths for the rows below.
		outString.append(cellAttr);
		outString.append(new StringBuffer().append(" width=\"").append(firstWidth).append("\"").toString());
		outString.append(">&nbsp;</td>");

		outString.append(cellAttr);
		outString.append(new StringBuffer().append(" width=\"").append(lastWidth).append("\">&nbsp;</td>").toString());

		outString.append("</tr>\n");

		for(int i=0;i<vect.size();i++) {
			outString.append("<tr>");
			value = (String)vect.elementAt(i);
			outString.append(cellAttr);
			outString.append(" align=right");

  /**
   * Is this a negative length?
   * if so, we will be putting bars and labels on right side
   **/
			if(value.startsWith("-")) { // negative lengths
				// A negative bar grows leftward. It is right-aligned in the first column, after
				// the minus sign is stripped from its width, and its label goes in the second
				// column.
				outString.append(new StringBuffer().append(" width=\"").append(lastWidth).append("\">").toString());
				outString.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\"><tr>\n");
				outString.append("<td>&nbsp;</td>");
				outString.append(new StringBuffer().append("<td width=\"").append(value.substring(1)).append("%")
					.append("\" bgcolor=\"").append(getColor(value)).append("\" align=right")
					.append(">&nbsp;</td>\n").toString());
				outString.append("</tr></table>\n");
				outString.append("</td>\n");

				// Add its label
				outString.append(cellAttr);
				outString.append(new StringBuffer().append(" width=\"").append(lastWidth).append("\">").toString());
				outString.append(font);
				outString.append("&nbsp;");
				outString.append(getOneLabel(labelVector,i));
				outString.append("</font></td>\n");
			} else { // positive lengths
				// Add its label
				outString.append(new StringBuffer().append(" width=\"").append(firstWidth).append("\">").toString());
				outString.append(font);
				outString.append(getOneLabel(labelVector,i));
				outString.append("</font></td>\n");

				outString.append(cellAttr);
				outString.append(new StringBuffer().append(" width=\"").append(lastWidth).append("\">").toString());
				outString.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\"><tr>\n");
				outString.append(new StringBuffer().append("<td width=\"").append(value).append("%")
					.append("\" bgcolor=\"").append(getColor(value)).append("\">&nbsp;</td>\n").toString());
				outString.append("<td>&nbsp;</td>");
				outString.append("</tr></table>\n");
				outString.append("</td>\n");
			}

			outString.append("</tr>\n");
		}

   // Add a final row
		outString.append("<tr>");
		outString.append(cellAttr);
		outString.append(new StringBuffer().append(" width=\"").append(firstWidth).append("\"").toString());
		outString.append(">&nbsp;</td>");

		outString.append(cellAttr);
		outString.append(new StringBuffer().append(" width=\"").append(lastWidth).append("\">&nbsp;</td>").toString());

		outString.append("</tr>\n");
	}

	outString.append("</table>\n");

	try {
		pageContext.getOut().write(outString.toString());
	} catch (IOException e) {
		// Only the message of the IOException is kept in the JspException.
		throw new JspException(new StringBuffer().append("IO Error: ").append(e.getMessage()).toString());
	}

	// The rest of the page is still evaluated after the bar.
	return EVAL_PAGE;
}

public void release() {
   dropData();
}

/**
 * pageContext and parent are not cleared here, because the container sets them again.
 */
private void dropData() {
   // Reset all attributes to their default values.
   width=null;
   height=null;
   bgcolor=null;
   fgcolor=null;
   values=null;
   valuesObject=null;
   valuesName=null;
   labels=null;
   labelsObject=null;
   labelsName=null;
}

public void setPageContext(PageContext pageContext) {
   this.pageContext = pageContext;
}

public void setParent(Tag parent) {
   this.parent = parent;
}

public Tag getParent() {
   return(this.parent);
}

/**
 * Normalizes sizes of the bars and converts them to Strings
 * Sets widths of the bars to values between 0 and 99%
 * Return TRUE if at least one value is negative
 **/
private boolean proceedVector(Vector dataVect) {
	int j,i;
	Double tempDouble;
	double max,maxh;
	String valString;
	boolean negValues = false;

   // Find maximum value
	max=0;
	for(i=0;i<dataVect.size();i++) {
		tempDouble = (Double)dataVect.elementAt(i);
			if((maxh=Math.abs(tempDouble.doubleValue())) > max) { max = maxh; }
	}

	// When every value is zero, a divisor of 1 keeps the scaling finite and turns every bar into
	// "0".
	if(max==0) { max=1; }

	// Each Double is replaced in place by a percentage String, so this call must come before the
	// row loop, which casts elements to String. The largest absolute value maps to 99 and the int
	// cast truncates: 10, -20, 5 give max 20 and become "49", "-99", "24".
	for(i=0;i<dataVect.size();i++) {
		tempDouble = (Double)dataVect.elementAt(i);
		// Largest absolute value becomes 99%
		j = (int)(99*Math.abs(tempDouble.doubleValue())/max);			
		valString = new StringBuffer().append(j).toString();			
		
		// negValues => some of the bars are negative
		if(tempDouble.doubleValue()<0) { 
			negValues = true;
			// A small negative value can scale to "-0", which getColor still treats as an empty
			// bar.
			valString = new StringBuffer().append("-").append(valString).toString();
		}

		// Store back as a string, it will be a percentage value
		dataVect.setElementAt(valString,i);
	}

	return negValues;
}

/**
 * Creates Vector containing bar values
 * At most 5 values are taken.
 *
 **/
private Vector getVector() {
   // Both valuesObject and valuesName are set to null by dropData().
	if( values!=null ) {
		// The values string takes priority over valuesName and valuesObject.
		return getVector(values);
	}

	if(valuesName!=null) {
		// A name found in page, request, session or application scope, searched in that order,
		// overwrites valuesObject. If no scope has it, valuesObject ends up null, so a name always
		// overrides a directly set object.
		if( (valuesObject=pageContext.getAttribute(valuesName,PageContext.PAGE_SCOPE))==null ) {
			if( (valuesObject=pageContext.getAttribute(valuesName,PageContext.REQUEST_SCOPE))==null ) {
				if( (valuesObject=pageContext.getAttribute(valuesName,PageContext.SESSION_SCOPE))==null ) {
					valuesObject=pageContext.getAttribute(valuesName,PageContext.APPLICATION_SCOPE);
				}
			}
		}
	}
		
	if(valuesObject!=null) {
		// Every container is joined into a comma string and parsed again, so each element's
		// toString must be a number. An element whose text holds a comma or space is split into
		// several tokens.
		if(valuesObject instanceof Enumeration) {
			return getVector((Enumeration)valuesObject);
		} else if(valuesObject instanceof Collection) {
			return getVector(((Collection)valuesObject).iterator());
		} else if(valuesObject instanceof Iterator) {
			return getVector((Iterator)valuesObject);
		} else if(valuesObject instanceof Vector) {
			return getVector((Vector)valuesObject);
		} else if(valuesObject instanceof Object[]) {
			return getVector((Object[])valuesObject);
		} else if(valuesObject instanceof String) {
			return getVector((String)valuesObject);
		}
	}

	return null;
}

private Vector getVector(Enumeration valuesEnum) {
	StringBuffer res=new StringBuffer("");

	while(valuesEnum.hasMoreElements()) {
		if(res.length()>0) { res.append(","); }
		res.append(valuesEnum.nextElement());
	}

	return getVector(res.toString());
}

private Vector getVector(Iterator valuesIterator) {
	StringBuffer res=new StringBuffer("");

	while(valuesIterator.hasNext()) {
		if(res.length()>0) { res.append(","); }
		res.append(valuesIterator.next());
	}

	return getVector(res.toString());
}

private Vector getVector(Vector vect) {
	StringBuffer res=new StringBuffer("");

	for(int i=0;i<vect.size();i++) {
		if(i!=0) { res.append(","); }
		res.append(vect.elementAt(i));
	}

	return getVector(res.toString());
}

private Vector getVector(Object[] objArr) {
	StringBuffer res=new StringBuffer("");

	for(int i=0;i<objArr.length;i++) {
		if(i!=0) { res.append(","); }
		res.append(objArr[i]);
	}

	return getVector(res.toString());
}
	
private Vector getVector(String value) {
	StringTokenizer tokens = new StringTokenizer(value,", ");
	int j=0;
	Vector dataVect=new Vector();
	String tempString;
  Double tempDouble;

	// Only the first five tokens are read, with comma or space as separator and an optional
	// trailing % dropped. Any token that does not parse rejects the whole set as null, and
	// doEndTag then throws. An empty string yields an empty Vector, not null.
	while(tokens.hasMoreTokens() && j<5) {
		tempString=tokens.nextToken();

		// If value comes with % sign, remove it
		if(tempString.endsWith("%")) {
			tempString = tempString.substring(0,tempString.length()-1);
		}

    try {
      tempDouble = new Double(tempString);
    } catch(Exception ex) {
      return null;
    }

		dataVect.addElement(tempDouble);
		j++;
	}

	return dataVect;
}

private int barHeight() {
	int	d;
	try {
		// A missing, non-numeric, zero or negative height falls back to 125.
		d=Integer.parseInt(getHeight());
	} catch(Exception e) {
		d=DEFHEIGHT;
	}
	if(d <=0) { d=DEFHEIGHT; }

	return d;
}

private int barWidth() {
	int	d;
	try {
		// A missing, non-numeric, zero or negative width falls back to 125.
		d=Integer.parseInt(getWidth());
	} catch(Exception e) {
		d=DEFWIDTH;
	}
	if(d<=0) { d=DEFWIDTH; }

	return d;
}

private Vector getLabelVector() {
   // Both labelsObject and labelsName are set to null by dropData().
	if( labels!=null ) {
		// The labels string takes priority over labelsName and labelsObject. A labelsName that is
		// not found in any scope leaves labelsObject null.
		return getLabelVector(labels);
	}

	if(labelsName!=null) {
		if( (labelsObject=pageContext.getAttribute(labelsName,PageContext.PAGE_SCOPE))==null ) {
			if( (labelsObject=pageContext.getAttribute(labelsName,PageContext.REQUEST_SCOPE))==null ) {
				if( (labelsObject=pageContext.getAttribute(labelsName,PageContext.SESSION_SCOPE))==null ) {
					labelsObject=pageContext.getAttribute(labelsName,PageContext.APPLICATION_SCOPE);
				}
			}
		}
	}
		
	if(labelsObject!=null) {
		if(labelsObject instanceof Enumeration) {
			return getLabelVector((Enumeration)labelsObject);
		} else if(labelsObject instanceof Collection) {
			return getLabelVector(((Collection)labelsObject).iterator());
		} else if(labelsObject instanceof Iterator) {
			return getLabelVector((Iterator)labelsObject);
		} else if(labelsObject instanceof Vector) {
			return getLabelVector((Vector)labelsObject);
		} else if(labelsObject instanceof Object[]) {
			return getLabelVector((Object[])labelsObject);
		} else if(labelsObject instanceof String) {
			return getLabelVector((String)labelsObject);
		}
	}

	return null;
}

private Vector getLabelVector(Enumeration labelsEnum) {
	StringBuffer res=new StringBuffer("");

	while(labelsEnum.hasMoreElements()) {
		if(res.length()>0) { res.append(","); }
		res.append(labelsEnum.nextElement());
	}

	return getLabelVector(res.toString());
}

private Vector getLabelVector(Iterator labelsIterator) {
	StringBuffer res=new StringBuffer("");

	while(labelsIterator.hasNext()) {
		if(res.length()>0) { res.append(","); }
		res.append(labelsIterator.next());
	}

	return getLabelVector(res.toString());
}

private Vector getLabelVector(Vector vect) {
	StringBuffer res=new StringBuffer("");

	for(int i=0;i<vect.size();i++) {
		if(i!=0) { res.append(","); }
		res.append(vect.elementAt(i));
	}

	return getLabelVector(res.toString());
}

private Vector getLabelVector(Object[] objArr) {
	StringBuffer res=new StringBuffer("");

	for(int i=0;i<objArr.length;i++) {
		if(i!=0) { res.append(","); }
		res.append(objArr[i]);
	}

	return getLabelVector(res.toString());
}
	
private Vector getLabelVector(String value) {
	Vector labelVect=new Vector();
	StringTokenizer tokens;

	if(value!=null) {
		// Labels are split on commas only and trimmed, so a label may contain inner spaces. Empty
		// fields such as ",," are skipped, which shifts every later label onto an earlier bar.
		tokens = new StringTokenizer(value,",");

		while( tokens.hasMoreTokens() ) {
			labelVect.addElement(tokens.nextToken().trim());
		}
	}

	return labelVect;
}

private String getOneLabel(Vector labelVect,int num) {
	if(labelVect==null) {
		return "";
	}

	// A missing label prints a plain space so the cell keeps its height. A null vector, meaning no
	// labels were given, prints nothing.
	if(num<labelVect.size() && num>=0) {
		// Labels are escaped because they come from page data.
		return new StringBuffer().append(escapeHtml((String)labelVect.elementAt(num))).append("&nbsp;").toString();
	}

	return "&nbsp;";
}

private String getColor(String value) {
	String w;

	if(value.startsWith("-")) { w=value.substring(1); }
	else { w=value; }

	// A zero-width bar, "0" or "-0", is painted in the background color so that no visible sliver
	// remains.
	if(w.equals("")) {
		return escapeHtml(getBgcolor());
	} else if(w.equals("0")) {
		return escapeHtml(getBgcolor());
	} else {
		return escapeHtml(getFgcolor());
	}
}

private static String escapeHtml(String s) {
	// null passes through unchanged. Otherwise the five HTML-special characters are replaced so
	// that colors and labels cannot break out of attributes or markup.
	if(s==null) { return s; }
	StringBuffer res=new StringBuffer(s.length());
	for(int i=0;i<s.length();i++) {
		char c=s.charAt(i);
		switch(c) {
			case '<': res.append("&lt;"); break;
			case '>': res.append("&gt;"); break;
			case '&': res.append("&amp;"); break;
			case '"': res.append("&quot;"); break;
			case '\'': res.append("&#39;"); break;
			default: res.append(c);
		}
	}
	return res.toString();
}

} // end of class
