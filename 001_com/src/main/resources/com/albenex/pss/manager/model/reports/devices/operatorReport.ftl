[#ftl output_format="HTML"]
[#assign opr = OPERATOR_REPORT]
[#assign a = opr.analysis]
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${CRUMBS?last.title}</title></head>
<body>
<p>[#list CRUMBS as crumb]<a href="${crumb.path}">${crumb.title}</a>[#sep] &gt; [/#list]</p>
<h1>${CRUMBS?last.title}</h1>
<p>${DEVICES_REPORT.startTime?datetime} to ${DEVICES_REPORT.endTime?datetime}: ${a.fieldTripCount} field trips, ${UTIL.minPeriod(a.timeInField)} in field, ${UTIL.minPeriod(a.timeRecording)} recording, ${a.userStops} user stops</p>
<table border="1">
<tr><th>Day</th><th>Device</th><th>Field trips</th><th>In field</th><th>Recording</th><th>Idle</th><th>User stops</th></tr>
[#list opr.days as day]
[#list opr.getDayReports(day) as dr]
[#assign a = dr.analysis]
<tr><td>${day?date}</td><td><a href="device_${dr.filename}.html">${dr.slug}</a></td><td>${a.fieldTripCount}</td><td>${UTIL.minPeriod(a.timeInField)}</td><td>${UTIL.minPeriod(a.timeRecording)}</td><td>${UTIL.minPeriod(a.timeLostDeviceIdle)}</td><td>${a.userStops}</td></tr>
[/#list]
[/#list]
</table>
<p>Created ${TODAY?datetime} by ${brandCompanyShort} (<a href="${brandCompanyUrl}">${brandCompanyUrl}</a>)</p>
</body>
</html>
