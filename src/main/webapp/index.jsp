<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Visitors</title></head>
<body>
<p>Visitors: ${visitorCount}</p>
</body>
</html>
