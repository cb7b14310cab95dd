/*
 * ConfigScript utilities library. A configuration script run by "manage-service -run-config-script"
 * loads it with loadScript("Util"). It wraps the runner (_system, a ConfigScriptRunner) so that a
 * script works with JavaScript values: JSON from the runner and from the REST API is parsed, and
 * objects given to the API calls are sent as JSON. A failed request or check ends the script with
 * an error; the value of a script's last statement, when it is an integer, is its exit code (write
 * "n | 0" for a computed one).
 */
var Util = (function () {

    // Passes an absent argument on to Java as null rather than as "undefined".
    function opt(value) {
        return value === undefined ? null : value;
    }

    function toJson(body) {
        if (body === undefined || body === null) {
            return null;
        }
        return typeof body === "string" ? body : JSON.stringify(body);
    }

    // A JSON response gives the parsed value, any other the text; an empty body gives null.
    function content(response) {
        var text = response.content;
        if (text === null || text.length === 0) {
            return null;
        }
        return response.isJson() ? JSON.parse(text) : String(text);
    }

    return {
        /** The command line arguments after the script name, as an object of name: value. */
        args: function () {
            return JSON.parse(_system.getCommandLineArgs());
        },

        arg: function (name, defaultValue) {
            var args = this.args();
            return args.hasOwnProperty(name) ? args[name] : opt(defaultValue);
        },

        serverUri: function () {
            return String(_system.getServerUri());
        },

        scriptFile: function () {
            return String(_system.getScriptFile());
        },

        scriptDir: function () {
            return String(_system.getScriptDir());
        },

        /** Absolute paths of the files in a directory (relative to the script) matching a glob. */
        listFiles: function (directory, pattern) {
            return JSON.parse(_system.listFiles(opt(directory), pattern === undefined ? "*" : pattern));
        },

        readFile: function (path) {
            return String(_system.readFile(path));
        },

        readJson: function (path) {
            return JSON.parse(_system.readFile(path));
        },

        get: function (path) {
            return content(_system.apiGet(path));
        },

        put: function (path, body) {
            return content(_system.apiPut(path, toJson(body)));
        },

        post: function (path, body) {
            return content(_system.apiPost(path, toJson(body)));
        },

        remove: function (path) {
            return content(_system.apiDelete(path));
        },

        putFile: function (path, file, mediaType) {
            return content(_system.apiPutFile(path, file, opt(mediaType)));
        },

        postFile: function (path, file, mediaType) {
            return content(_system.apiPostFile(path, file, opt(mediaType)));
        },

        createAttachmentRecord: function (path, file) {
            return content(_system.apiCreateAttachmentRecord(path, file));
        },

        uploadHelpFile: function (locale, file) {
            _system.uploadHelpFile(locale, file);
        },

        deleteHelpFile: function (locale) {
            _system.deleteHelpFile(locale);
        },

        fail: function (message) {
            _system.fail(String(message));
        },

        check: function (condition, message) {
            if (!condition) {
                this.fail(message);
            }
        }
    };
})();
