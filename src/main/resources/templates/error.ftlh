<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Recharge error</title></head>
<body>
<#if empty??>
<p>Recharge refused: a required field is empty.</p>
<#elseif validationfailed??>
<p>Recharge refused: apiuid validation failed.</p>
<#elseif repeatSubmit??>
<p>Recharge refused: this order was already submitted.</p>
<#else>
<p>Something went wrong. ${status!""} ${error!""}</p>
</#if>
</body>
</html>
