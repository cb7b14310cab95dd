[#ftl output_format="HTML"]
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${CRUMBS?last.title}</title></head>
<body>
<p>[#list CRUMBS as crumb]<a href="${crumb.path}">${crumb.title}</a>[#sep] &gt; [/#list]</p>
<h1>${DEVICE_REPORT.deviceName!} (${DEVICE_REPORT.deviceSerial}): ${CRUMBS?last.title}</h1>
<table border="1">
<tr><th>Time</th><th>Event</th><th>Text</th><th>User</th><th>Operator</th></tr>
[#list DEVICE_REPORT.auditEntries![] as e]
<tr><td>${e.timestamp?datetime}</td><td>${e.eventType!}</td><td>${e.text!}</td><td>${e.username!}</td><td>${e.deviceOperatorName!}</td></tr>
[/#list]
</table>
<p>Created ${TODAY?datetime} by ${brandCompanyShort} (<a href="${brandCompanyUrl}">${brandCompanyUrl}</a>)</p>
</body>
</html>
