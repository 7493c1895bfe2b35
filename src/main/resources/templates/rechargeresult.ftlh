<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Recharge result</title>
<meta http-equiv="refresh" content="${time!3};url=${resulturl}">
</head>
<body>
<#if err?? && err?size gt 0>
<p>Payment failed.</p>
<#else>
<p>Payment done.</p>
</#if>
<p><a href="${resulturl}">Back to the site</a></p>
</body>
</html>
