<%@ page contentType="text/plain; charset=UTF-8" import="daum.monitor.TomcatMonitorFilter" %><%
  // ?msg=... sets this request's status and message; they show on http://127.0.0.1:7943/tomcat-status
  TomcatMonitorFilter.setStatus("K", request.getParameter("msg"));
  Thread.sleep(request.getParameter("sleep") == null ? 0 : Long.parseLong(request.getParameter("sleep")));
%>status <%= TomcatMonitorFilter.getStatus() %>, message <%= request.getParameter("msg") %>
