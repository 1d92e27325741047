<html><body>
<form action="xqbridge" method="get">
<textarea name="exec" rows="8" cols="60"></textarea><br>
<input type="submit" value="Query">
</form>
</body></html>
