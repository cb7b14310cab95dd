[#ftl output_format="HTML"]
[#assign dr = DEVICE_REPORT]
[#assign a = dr.analysis]
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${CRUMBS?last.title}</title></head>
<body>
<p>[#list CRUMBS as crumb]<a href="${crumb.path}">${crumb.title}</a>[#sep] &gt; [/#list]</p>
<h1>${CRUMBS?last.title}</h1>
<p>${dr.deviceName!} (${dr.deviceSerial}), ${DEVICES_REPORT.startTime?datetime} to ${DEVICES_REPORT.endTime?datetime}: <a href="logs_${dr.filename}.html">Log entries</a></p>
<table border="1">
<tr><td>Field trips</td><td>${a.fieldTripCount}</td></tr>
<tr><td>In field</td><td>${UTIL.minPeriod(a.timeInField)}</td></tr>
<tr><td>Recording</td><td>${UTIL.minPeriod(a.timeRecording)}</td></tr>
<tr><td>Idle</td><td>${UTIL.minPeriod(a.timeLostDeviceIdle)}</td></tr>
<tr><td>Lost, no battery</td><td>${UTIL.minPeriod(a.timeLostNoBattery)}</td></tr>
<tr><td>Lost, no video</td><td>${UTIL.minPeriod(a.timeLostNoVideo)}</td></tr>
<tr><td>Lost, other</td><td>${UTIL.minPeriod(a.timeLostOther)}</td></tr>
<tr><td>Lost, media full</td><td>${UTIL.minPeriod(a.timeLostMediaFull)}</td></tr>
<tr><td>Low battery</td><td>${UTIL.minPeriod(a.timeWithLowBattery)}</td></tr>
<tr><td>User stops</td><td>${a.userStops}</td></tr>
<tr><td>Battery failures</td><td>${dr.batteryFailCount}</td></tr>
</table>
<h2>Field trips</h2>
<table border="1">
<tr><th>Start</th><th>End</th><th>Operator</th></tr>
[#list dr.inFieldPeriods as p]
<tr><td>${p.startTime?datetime}</td><td>${(p.endTime?datetime)!}</td><td>${p.deviceOperatorName}</td></tr>
[/#list]
</table>
<h2>Periods</h2>
<table border="1">
<tr><th>Start</th><th>End</th><th>State</th></tr>
[#list dr.periods as p]
<tr><td>${p.startTime?datetime}</td><td>${(p.endTime?datetime)!}</td><td>${p.state}</td></tr>
[/#list]
</table>
<p>Created ${TODAY?datetime} by ${brandCompanyShort} (<a href="${brandCompanyUrl}">${brandCompanyUrl}</a>)</p>
</body>
</html>
