<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>To the bank</title></head>
<body onload="document.forms[0].submit()">
<form method="post" action="${action}">
<#list fields as name, value>
<input type="hidden" name="${name}" value="${value!""}">
</#list>
<noscript><button type="submit">Continue to the bank</button></noscript>
</form>
</body>
</html>
