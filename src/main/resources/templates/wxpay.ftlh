<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>WeChat Pay</title></head>
<body>
<p>Scan with WeChat to pay.</p>
<img src="data:image/png;base64,${qrcode}" alt="WeChat Pay QR code">
<script>
setInterval(function () {
	fetch('/api/${apiuid?js_string}/recharge/query/${payuid?js_string}?site=${site?js_string}')
		.then(function (r) { return r.json(); })
		.then(function (d) { if (d.result == 1) { location.href = '${resulturl?js_string?no_esc}'; } });
}, 3000);
</script>
</body>
</html>
