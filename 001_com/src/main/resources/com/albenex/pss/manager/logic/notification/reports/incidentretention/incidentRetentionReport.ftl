[#ftl output_format="HTML"]
[#assign n = INCIDENT_RETENTION_NOTIFICATION]
[#macro items list]
<table border="1">
<tr><th>Scheduled deletion</th><th>Incident</th><th>Owner</th></tr>
[#list list as item]
<tr><td>${item.scheduledDeletionTime}</td><td><a href="${item.url}">${item.label}</a></td><td>${item.ownerUsername}</td></tr>
[/#list]
</table>
[/#macro]
<p>${n.shortPeriodCount} incidents are scheduled for deletion within ${n.shortPeriodDays} days:</p>
[@items n.itemsShortPeriod/]
<p>${n.longPeriodCount} more incidents are scheduled for deletion within ${n.longPeriodDays} days:</p>
[@items n.itemsLongPeriod/]
[#if n.trimmedItems > 0]
<p>Only ${n.maxVisible} incidents are listed; ${n.trimmedItems} more are not shown.</p>
[/#if]
<p><a href="${n.incidentsUrl}">View the incidents</a></p>
