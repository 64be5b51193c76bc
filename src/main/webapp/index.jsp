<%@ taglib uri="bar" prefix="bar" %>
<html>
<head><title>Bar charts</title></head>
<body>
<h2>hbar from a values string</h2>
<bar:hbar values="10,-20,5" labels="North,South,East" width="300" height="150" fgcolor="#336699"/>

<h2>vbar from valuesName, labels from labelsObject</h2>
<% request.setAttribute("sales", java.util.Arrays.asList(40, 75, -20, 60)); %>
<bar:vbar valuesName="sales" labelsObject='<%= new String[] {"Q1", "Q2", "Q3", "Q4"} %>' width="300" height="150" bgcolor="#EEEEEE" fgcolor="#993300"/>
</body>
</html>
