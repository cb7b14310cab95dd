[#ftl output_format="HTML"]
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${CRUMBS?last.title}</title></head>
<body>
<p>[#list CRUMBS as crumb]<a href="${crumb.path}">${crumb.title}</a>[#sep] &gt; [/#list]</p>
<h1>${CRUMBS?last.title}</h1>
<p>${SITES_REPORT.startTime?datetime} to ${SITES_REPORT.endTime?datetime} (${SITES_REPORT.totalHours} hours)</p>
<table border="1">
<tr><th>Site</th><th>Online hours</th><th>Offline hours</th><th>Bytes</th></tr>
[#list SITES_REPORT.siteReports as site]
<tr><td>${site.siteName}</td><td>${site.hours}</td><td>${SITES_REPORT.totalHours - site.hours}</td><td>${site.bytes}</td></tr>
[/#list]
</table>
<p>Created ${TODAY?datetime} by ${brandCompanyShort} (<a href="${brandCompanyUrl}">${brandCompanyUrl}</a>)</p>
</body>
</html>
