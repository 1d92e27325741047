<html><body>
<form action="xqbridge" method="post" enctype="multipart/form-data">
Mapping: <input type="text" name="mapping" value="books"><br>
File: <input type="file" name="file"><br>
<input type="submit" value="Insert">
</form>
</body></html>
