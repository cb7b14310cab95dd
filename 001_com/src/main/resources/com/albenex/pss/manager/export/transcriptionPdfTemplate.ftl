<!DOCTYPE html PUBLIC "-//OPENHTMLTOPDF//DOC XHTML Character Entities Only 1.0//EN" "">
<html xmlns="http://www.w3.org/1999/xhtml">
<head>
<style>${stylesheet}</style>
</head>
<body>
[#if metadataContents?has_content]
<h2>${metadataTableHeaderMain?html}</h2>
<table>
[#list metadataContents as field]
<tr><th>${field.fieldName?html}</th><td>${field.value?html}</td></tr>
[/#list]
</table>
[/#if]
[#if transcriptionContents?has_content]
<h2>${transcriptionHeaderMain?html}</h2>
<table>
<tr><th>${transcriptionHeaderTime?html}</th><th>${transcriptionHeaderSpeaker?html}</th><th>${transcriptionHeaderText?html}</th></tr>
[#list transcriptionContents as cue]
<tr><td>${cue.time}</td><td>${cue.speaker}</td><td>${cue.text}</td></tr>
[/#list]
</table>
[/#if]
</body>
</html>
