[#ftl output_format="HTML"]
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${CRUMBS?last.title}</title></head>
<body>
<p>[#list CRUMBS as crumb]<a href="${crumb.path}">${crumb.title}</a>[#sep] &gt; [/#list]</p>
<h1>${CRUMBS?last.title}</h1>
<p>${DEVICES_REPORT.startTime?datetime} to ${DEVICES_REPORT.endTime?datetime}</p>
<h2>Devices</h2>
<table border="1">
<tr><th>Device</th><th>Name</th><th>Field trips</th><th>In field</th><th>Recording</th><th>Idle</th><th>Lost, no battery</th>[#if !DEVICES_REPORT.hideNoVideoColumn]<th>Lost, no video</th>[/#if][#if !DEVICES_REPORT.hideOtherColumn]<th>Lost, other</th>[/#if]<th>Lost, media full</th><th>User stops</th><th>Battery failures</th><th>Log</th></tr>
[#list DEVICES_REPORT.deviceReports as dr]
[#assign a = dr.analysis]
<tr><td><a href="device_${dr.filename}.html">${dr.slug}</a></td><td>${dr.deviceName!}</td><td>${a.fieldTripCount}</td><td>${UTIL.minPeriod(a.timeInField)}</td><td>${UTIL.minPeriod(a.timeRecording)}</td><td>${UTIL.minPeriod(a.timeLostDeviceIdle)}</td><td>${UTIL.minPeriod(a.timeLostNoBattery)}</td>[#if !DEVICES_REPORT.hideNoVideoColumn]<td>${UTIL.minPeriod(a.timeLostNoVideo)}</td>[/#if][#if !DEVICES_REPORT.hideOtherColumn]<td>${UTIL.minPeriod(a.timeLostOther)}</td>[/#if]<td>${UTIL.minPeriod(a.timeLostMediaFull)}</td><td>${a.userStops}</td><td>${dr.batteryFailCount}</td><td><a href="logs_${dr.filename}.html">Log entries</a></td></tr>
[/#list]
</table>
<h2>Operators</h2>
<table border="1">
<tr><th>Operator</th><th>Field trips</th><th>In field</th><th>Recording</th><th>Idle</th><th>User stops</th></tr>
[#list DEVICES_REPORT.operatorReports as opr]
[#assign a = opr.analysis]
<tr><td><a href="operator_${opr.operatorId?c}.html">${opr.operatorName}</a></td><td>${a.fieldTripCount}</td><td>${UTIL.minPeriod(a.timeInField)}</td><td>${UTIL.minPeriod(a.timeRecording)}</td><td>${UTIL.minPeriod(a.timeLostDeviceIdle)}</td><td>${a.userStops}</td></tr>
[/#list]
</table>
<p>Created ${TODAY?datetime} by ${brandCompanyShort} (<a href="${brandCompanyUrl}">${brandCompanyUrl}</a>)</p>
</body>
</html>
