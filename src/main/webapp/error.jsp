<html><body>
<p>Error: <%= request.getParameter("message") %></p>
<a href="<%= request.getParameter("url") %>">Back</a>
</body></html>
