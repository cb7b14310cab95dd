package com.albenex.pss.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class CliParser {

    private static final Log LOG = Log.makeLog();

    private static final String TARGET_SETTER = "Target";
    private static final String TARGETS_SETTER = "Targets";

    private static final String COMMAND_HELP = "help";

    // A client which is the target of this CliParser can have an optional method
    // which will be called, if it exists, when the options and targets have been parsed.
    private static final String METHOD_PARSE_COMPLETE = "cliParseComplete";

    private static final HashSet<String> FORBIDDEN_NAMES = new HashSet<>();

    private static final HashMap<String, String> EMBEDDED_COMMANDS;
    static {
        FORBIDDEN_NAMES.add("HELP");
        FORBIDDEN_NAMES.add(TARGET_SETTER.toUpperCase(Locale.ROOT));
        FORBIDDEN_NAMES.add(TARGETS_SETTER.toUpperCase(Locale.ROOT));
        FORBIDDEN_NAMES.add(METHOD_PARSE_COMPLETE.toUpperCase(Locale.ROOT));

        EMBEDDED_COMMANDS = new HashMap<>();
        EMBEDDED_COMMANDS.put("H", COMMAND_HELP);
        EMBEDDED_COMMANDS.put("HELP", COMMAND_HELP);
    }

    private List<ArgParser>    argParsers = new ArrayList<>();

    // Our configuration of target requirements:
    private int          minTargets = 0;
    private int          maxTargets = Integer.MAX_VALUE;

    private boolean      showDiagnostics = false;
    private boolean      callParseComplete = false;

    // Map of parsed options.
    private HashMap<String,OptionValue> options = new HashMap<>();

    // An array of the any specified, parser targets.
    private List<String> targets = new ArrayList<>();

    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------

    public CliParser() {
        this(0, Integer.MAX_VALUE);
    }

    public CliParser(int minTargets, int maxTargets) {
        this.minTargets = minTargets;
        this.maxTargets = maxTargets;
    }

    public CliParser setCallParseComplete(boolean call) {
        this.callParseComplete = call;
        return this;
    }

    public CliParser setShowDiagnostics(boolean show) {
        this.showDiagnostics = show;
        return this;
    }

    public CliParser setMinTargets(int min) {
        this.minTargets = min;
        return this;
    }

    public CliParser setMaxTargets(int max) {
        this.maxTargets = max;
        return this;
    }

    /**
     * Add a boolean 'flag' - which will be set by a client method.
     *
     * Boolean flags are usually 'false' but are set to 'true' if the
     * option is specified on the command line.
     *
     * Eg.
     *     -v
     *     --verbose
     * the client should have a method,
     *     setVerbose(boolean)
     */
    public CliParser addFlag(String name, String desc, boolean shortCodeUpperCaseConvention, String... codes) {
        return addArgParser(new FlagArgParser(name, desc, shortCodeUpperCaseConvention, codes));
    }

    public CliParser addFlag(String name, String desc, String... codes) {
        return addFlag(name, desc, true, codes);
    }

    /**
     * Add a string option(s) - which will be set by a client method.
     *
     * Each corresponding option value will be set in a zero or one element array.
     * These arrays will all be consolidated into single parameter for a client method.
     *
     * In essence any specified option will appear once in the either zero lengthed or
     * maxValue lengthed String array.
     *
     * Eg. the client should have a method,
     *     setXyzzy(String[])
     */
    public CliParser addParam(String name, String desc, int minVals, int maxVals, String... codes) {
        if (minVals > maxVals)
            throw new RuntimeException("minValues > maxValues!");
        ParamArgParser parser = new ParamArgParser(name, desc, minVals, maxVals, codes);
        return addArgParser(parser);
    }

    public CliParser addParam(String name, String desc, String... codes) {
        return addParam(name, desc, 1, 1, codes);
    }

    public CliParser addIntParam(String name, String desc, String... codes) {
        ParamArgParser parser = new ParamArgParser(name, desc, 1, 1, ParamFormatter.intFormatter(), codes);
        return addArgParser(parser);
    }

    public CliParser addCommand(String name, String desc, String... codes) {
        return addParam(name, desc, 0, 0, codes);
    }

    private CliParser addArgParser(ArgParser parser) {
        // Option names become setter names, so names that would clash with setTarget, setTargets,
        // setHelp or the parse-complete hook are rejected, ignoring case.
        if (FORBIDDEN_NAMES.contains(parser.name.toUpperCase(Locale.ROOT)))
            throw new RuntimeException("Sorry - '" + parser.name + "' is a reserved method name.");
        for (String code : parser.getAllCodes())
            if (EMBEDDED_COMMANDS.containsKey(code.toUpperCase(Locale.ROOT)))
                throw new RuntimeException("Sorry - '" + code + "' is a reserved code.");
        argParsers.add(parser);
        return this;
    }

    public String toReport() {
        final String FORMAT = "  %-30s  \t%s\n";
        StringBuilder sb = new StringBuilder();
        sb.append("Options:\n");

        sb.append(String.format(FORMAT, "-h, --help", "Display this help text"));

        for (ArgParser argParser : argParsers) {

            StringBuilder sbCodes = new StringBuilder();
            for (String code : argParser.shortCodes) {
                if (sbCodes.length() != 0)
                    sbCodes.append(", ");
                sbCodes.append("-").append(code);
            }
            for (String code : argParser.longCodes) {
                if (sbCodes.length() != 0)
                    sbCodes.append(", ");
                sbCodes.append("--").append(code);
                if (argParser instanceof FlagArgParser)
                    sbCodes.append("[=true|false]");
            }

            if (argParser instanceof ParamArgParser) {
                ParamArgParser pap = (ParamArgParser) argParser;

                // One value shows as " <value>"; otherwise one placeholder is shown per required
                // value, e.g. min 2 max 4 gives " <value1> <value2> [...<value4>]".
                if (pap.maxValues == 1)
                    sbCodes.append(" <value>");
                else {
                    for (int v = 0; v < pap.minValues; ++v)
                        sbCodes.append(" <value").append(v + 1).append(">");
                }

                if (pap.maxValues == Integer.MAX_VALUE)
                    sbCodes.append("<values>");
                else if (pap.minValues < pap.maxValues)
                    sbCodes.append(" [...<value").append(pap.maxValues).append(">]");
            }

            sb.append(String.format(FORMAT, sbCodes, argParser.description));
        }
        return sb.toString();
    }

    /**
     * Parse the given command line, into a set of options, and populate the client (target)
     * with these options via its set methods.
     *
     * Any called method can throw 'CliException' subclasses to indicate problems.
     *
     * This method can throw an exception, but rather than leaving the client to catch
     * the exception, the JVM terminates with an appropriate message and error code of -1.
     *
     * Eg. a client should always call this method as their first operation,
     * they can assume that this method doesn't return if there's an error.
     *
     * @param args  Command line to parse.
     * @param client    Target for the parsed options.
     *
     */
    public void parseArgsOrDie(String[] args, Object client) {
        try {
            parseArgs(args, client);
        } catch (CliException x) {
            // We don't call "Log.report(x.getMessage())" as @parseArgs will have done this already.
            if(showDiagnostics)
                LOG.error(x, "Error parsing arguments");
            // The parse error details were already reported by parseArgs before exiting.
            System.exit(-1);
        }
    }

    /**
     * Parse the given command line, into a set of options, and populate the client (target)
     * with these options via its set methods.
     *
     * Any called method can throw CliException subclasses to indicate problems,
     * this method will throw such an exception, the client must arrange to catch
     * this exception, or better call parseArgsOrDie(), which terminates the JVM on errors,
     * for a cleaner application style client.
     *
     * @param args  Command line to parse.
     * @param client    Target for the parsed options.
     *
     * @throws CliException The arguments are invalid and/or could not be processed.
     *      Check the exception's cause for the root issue.
     */
    public void parseArgs(String[] args, Object client) throws CliException {

        // Setters are verified before parsing so a missing client method is reported even when no
        // argument uses it.
        checkClientMethods(client);

        parseEmbeddedCommands(args, client);

        try {
            // Clearing makes the parser reusable; results from an earlier call would otherwise
            // leak into this one.
            options.clear();
            targets.clear();

            Stack<String> stack = new Stack<>();
            // Pushing in reverse leaves args[0] on top, so popping yields arguments in their
            // original order.
            for (int index = args.length; --index >= 0;)
                stack.push(args[index]);

            while (!stack.isEmpty()) {
                String arg = stack.peek();
                // Only the first non-option argument switches to target parsing; parseTargetArgs
                // then consumes every remaining argument, so options after the first target are
                // taken as targets.
                if (isOptionArg(arg)) {
                    OptionValue value = parseArg(stack.pop(), stack);
                    // A repeated option replaces the earlier entry for the same name, so each
                    // setter is called at most once.
                    options.put(value.name, value);
                } else
                    parseTargetArgs(stack);
            }
            if (targets.size() < minTargets)
                throw new CliException("Not enough targets (expect at least " + minTargets + ")");

            callOptionSetters(client);
            if (callParseComplete)
                callParseComplete(client);
        } catch (CliException x) {

            Log.report("Sorry - I could not parse the arguments.");
            Log.report(x.getMessage());
            Log.report(toReport());
            throw x;
        }
    }

    private void parseEmbeddedCommands(String[] args, Object client) {

        if (args.length > 0) {
            String arg = args[0];
            // All leading dashes are stripped, so "h", "-h", "--help" and "---HELP" all trigger
            // help; only the first argument is examined.
            while (arg.startsWith("-"))
                arg = arg.substring(1);
            String embeddedCommand = EMBEDDED_COMMANDS.get(arg.toUpperCase(Locale.ROOT));

            if (COMMAND_HELP.equals(embeddedCommand)) {
                Log.report(toReport());
                // Help exits the JVM before any setter runs or any other argument is checked.
                System.exit(0);
            }
            // Extend here.
        }
    }

    /**
     * Decide if the string is an option arg - as opposed to a positional arg.
     *
     * The convention sez:
     * The possible options are '-x' (or '-X' for false) or '--xyzzy[=true|false]' for boolean flags, or
     * '-c <code>' or '--code <code>' or '--code=<code>' for other options.
     *
     * Any other non '-' leading args must be a place holder arg.
     * Negative integer args are allowed.
     */
    private boolean isOptionArg(String arg) {
        if (arg.startsWith("-")) {
            try {
                // A leading '-' followed by digits, e.g. "-42", is a positional value rather than
                // an option; "-" alone is still an option.
                Integer.parseInt(arg);
                return false;
            } catch (NumberFormatException nx) {
                return true; // The arg couldn't be a negative integer arg '-99999'
            }
        }
        return false;
    }

    private OptionValue parseArg(String arg, Stack<String> stack) throws CliException {
        ArgParser parser = findParserForArg(arg, stack);
        if (parser == null)
            throw new CliException("Unrecognised argument '" + arg + "'");
        return parser.parseArg(arg, stack);
    }

    private ArgParser findParserForArg(String arg, Stack<String> stack) {
        // Callers guarantee arg starts with '-', so one character can always be removed; a bare
        // "-" leaves an empty string, which matches no parser.
        arg = arg.substring(1);
        if (arg.isEmpty())
            return null;
        if (arg.startsWith("-")) {
            // Long form
            arg = arg.substring(1);
            if (arg.contains("="))
                arg = arg.substring(0, arg.indexOf('='));
            for (ArgParser parser : argParsers) {
                if (parser.matchesLongCode(arg))
                    return parser;
            }
        } else {
            // Short form
            String shortCode = arg.substring(0, 1);
            // Combined short flags are split by pushing the remainder back as a new option, e.g.
            // "-vq" matches 'v' and leaves "-q" on the stack to be parsed next.
            if (arg.length() > 1)
                stack.push("-" + arg.substring(1));
            for (ArgParser parser : argParsers) {
                if (parser.matchesShortCode(shortCode))
                    return parser;
            }
        }
        return null;
    }

    private void parseTargetArgs(Stack<String> stack) throws CliException {
        while (!stack.isEmpty()) {
            String target = stack.pop();
            targets.add(target);
            // The check runs as each target is added, so it fails as soon as the count passes
            // maxTargets.
            if (targets.size() > maxTargets)
                throw new CliException("Too many targets - can only have up to " + maxTargets);
        }
        // parseArgs checks minTargets again, so a command line without any target argument
        // is also rejected.
        if (targets.size() < minTargets)
            throw new CliException("Not enough targets (expect at least " + minTargets + ")");
    }

    // ===============================================================================
    // Private helper classes.

    @SuppressWarnings("hiding")
    private abstract class ArgParser {
        protected final String       name;
        protected final String       description;
        protected final List<String> shortCodes = new ArrayList<>();
        protected final List<String> longCodes = new ArrayList<>();
        private final List<String>   allCodes = new ArrayList<>();

        public ArgParser(String name, String desc, String... codes) {
            this.name = name;
            this.description = desc;

            // Single-character codes are short forms used with '-', longer ones are long forms
            // used with '--'.
            for (String code : codes) {
                if (code.startsWith("-"))
                    throw new RuntimeException("Error configuring option '" + name + "', code '" + code + "' - the code shouldn't include any leading '-' character.");
                if (code.length() == 1)
                    shortCodes.add(code);
                else
                    longCodes.add(code);
                allCodes.add(code);
            }
        }

        public List<String> getAllCodes() {
            return allCodes;
        }

        public boolean matchesShortCode(String label) {
            return matches(label, shortCodes, false);
        }

        public boolean matchesLongCode(String label) {
            return matches(label, longCodes, false);
        }

        protected boolean matches(String label, List<String> codes, boolean ignoreCase) {
            for (String code : codes)
                if (ignoreCase) {
                    if (code.equalsIgnoreCase(label))
                        return true;
                } else {
                    if (code.equals(label))
                        return true;
                }
            return false;
        }

        protected boolean isLongOption(String name) {
            return name.startsWith("--");
        }

        abstract public OptionValue parseArg(String arg, Stack<String> stack) throws CliException;

        /**
         * The parameter types of the called method.
         *
         * @param methodName    Note this is passed in just to generate useful error messages.
         *
         * @return our parameter types or an empty array if there's no setter param,
         * eg. a command.
         */
        abstract public Class<?>[] getSetterParamTypes(String methodName);

        /**
         * The parsed input args of the called method.
         *
         * @param option
         * @return our arg or an empty array if we have no args.
         */
        abstract public Object[] getSetterArgs(OptionValue option);
    }

    public class FlagArgParser extends ArgParser {
        private boolean shortCodeUpperCaseConvention;

        /**
         * The upper-case convention makes short-code matching case-insensitive, so the upper-case
         * letter can select the false value.
         */
        public FlagArgParser(String name, String desc, boolean shortCodeUpperCaseConvention, String[] codes) {
            super(name, desc, codes);
            this.shortCodeUpperCaseConvention = shortCodeUpperCaseConvention;
        }

        @Override
        public boolean matchesShortCode(String label) {
            return matches(label, shortCodes, shortCodeUpperCaseConvention);
        }

        @SuppressWarnings("unused")
        @Override
        public OptionValue parseArg(String name, Stack<String> unused) throws CliException {
            try {
                OptionValue value = new OptionValue(this);

                boolean isLong = isLongOption(name);

                while (name.startsWith("-"))
                    name = name.substring(1);

                if (isLong) {
                    if (name.contains("="))
                        value.value = Boolean.parseBoolean(name.substring(name.indexOf('=') + 1));
                    else
                        value.value = true; // Assume that '--help' == '--help true'
                } else {
                    if (shortCodeUpperCaseConvention)
                        // Using upper cased short form will revert to false value.
                        value.value = Character.isLowerCase(name.charAt(0));
                    else
                        value.value = true;
                }
                return value;
            } catch (Throwable t) {
                throw new CliException("Error parsing flag '" + name + "'", t);
            }
        }

        @Override
        public Class<?>[] getSetterParamTypes(String methodName) {
            return new Class<?>[] { boolean.class };
        }

        @Override
        public Object[] getSetterArgs(OptionValue option) {
            return new Object[] { option.value };
        }
    }

    public class ParamArgParser extends ArgParser {
        private final int            maxValues;
        private final int            minValues;
        private final ParamFormatter paramFormatter;

        /**
         * Construct a one parameter parser.
         */
        public ParamArgParser(String name, String desc, String... codes) {
            this(name, desc, 1, 1, codes);
        }

        /**
         * Construct a {@value maxValues} parameter parser. All the parameters (if any) are
         * concatenated into a single String array.
         */
        public ParamArgParser(String name, String desc, int minVals, int maxVals, String... codes) {
            this(name, desc, minVals, maxVals, ParamFormatter.stringFormatter(), codes);
        }

        /**
         * Construct a {@value maxValues} parameter parser. All the parameters (if any) are
         * concatenated into a single String array.
         */
        public ParamArgParser(String name, String desc, int minVals, int maxVals, ParamFormatter paramFormatter, String... codes) {
            super(name, desc, codes);
            this.minValues = minVals;
            this.maxValues = maxVals;
            this.paramFormatter = paramFormatter;
        }

        @SuppressWarnings("unused")
        @Override
        public OptionValue parseArg(String name, Stack<String> stack) throws CliException {
            String paramString = name;
            try {
                // Reuses an existing entry for this option so a repeated option keeps one
                // OptionValue, whose value is overwritten below.
                OptionValue value = options.get(this.name);
                if (value == null)
                    value = new OptionValue(this);

                boolean isLong = isLongOption(name);
                while (name.startsWith("-"))
                    name = name.substring(1);

                if (isLong) {
                    if (name.contains("=")) {
                        paramString = name.substring(0, name.indexOf('='));
                        // The text after '=' is pushed back onto the stack so it is collected
                        // below like a separate value, e.g. "--code=7" behaves as "--code 7".
                        stack.push(name.substring(name.indexOf('=') + 1));
                    }
                } else if (name.length() > 1) {
                    // This can be:
                    // e.g. '-p3' or  '-p 3'
                    // The attached value was pushed back with a leading '-', which is removed here.
                    paramString = "-" + name.substring(0, 1);
                    if (maxValues > 0)
                        stack.push(stack.pop().substring(1));
                }
                List<String> params = new ArrayList<>();
                // Collection stops at the first option-like argument, so a value starting with '-'
                // is only accepted when it parses as an integer.
                while (!stack.isEmpty() && params.size() < maxValues && !isOptionArg(stack.peek())) {
                    String param = stack.pop();
                    paramFormatter.check(param, paramString);
                    params.add(param);
                    // Stops as soon as maxValues are collected, leaving further arguments for
                    // options or targets, e.g. with max 3, "-x 1 2 3 -q" takes 1 2 3.
                    if (params.size() == this.maxValues)
                        // -x --xyx 1 2 3 -q
                        break;
                }
                if (params.size() < minValues)
                    throw new CliException("Not enough params for option '" + paramString + "'");
                // Values are stored as a String array even for single values; getSetterArgs
                // converts them to the setter's parameter type.
                value.value = params.toArray(new String[params.size()]);
                return value;
            } catch (Throwable t) {
                if (t instanceof CliException)
                    throw (CliException) t;
                else
                    throw new CliException("Error parsing arg '" + paramString + "'", t);
            }
        }

        @Override
        public Class<?>[] getSetterParamTypes(String methodName) {
            // A zero-value option is a command and is called through a no-argument setter.
            if (this.maxValues == 0)
                return new Class<?>[0];
            if (this.maxValues == 1)
                return new Class<?>[] { paramFormatter.getSoloClass() };
            return new Class<?>[] { paramFormatter.getArrayClass() };
        }

        @Override
        public Object[] getSetterArgs(OptionValue option) {
            if (this.maxValues == 0)
                return new Object[0];
            if (this.maxValues == 1)
                return new Object[] { paramFormatter.getSoloObject(option.value) };
            return new Object[] { paramFormatter.getArrayObject(option.value) };
        }
    }

    private static class ParamFormatter {
        private final Format format;
        private enum Format {
            STRING, INTEGER
        }
        private ParamFormatter(Format format) {
            this.format = format;
        }
        public static ParamFormatter intFormatter() {
            return new ParamFormatter(Format.INTEGER);
        }
        public static ParamFormatter stringFormatter() {
            return new ParamFormatter(Format.STRING);
        }
        public boolean isInteger() {
            return this.format == Format.INTEGER;
        }
        public void check(String param, String optionName) throws CliException {
            if (this.isInteger())
                try {
                    Integer.parseInt(param);
                } catch (NumberFormatException nx) {
                    throw new CliException("Parameter '" + param + "' for option '" + optionName + "' must be an integer");
                }
        }
        public Class<?> getSoloClass() {
            if (this.isInteger())
                return int.class;
            else
                return String.class;
        }
        public Class<?> getArrayClass() {
            if (this.isInteger())
                return new int[0].getClass();
            else
                return new String[0].getClass();
        }
        public Object getSoloObject(Object value) {
            if (((String[]) value).length == 0)
                return null;
            String str = ((String[]) value)[0];
            if (isInteger())
                return Integer.parseInt(str);
            else
                return str;
        }
        public Object getArrayObject(Object value) {
            String[] str = (String[]) value;
            if (isInteger()) {
                int[] ret = new int[str.length];
                for (int s = 0; s < ret.length; s++)
                    ret[s] = Integer.parseInt(str[s]);
                return ret;
            } else
                return str;
        }
    }

    public class OptionValue {
        public final String    name; // Name of the option, taken from its parser.
        public final ArgParser parser;
        public Object          value; // an 'argParser' type value. The object has already been checked OK.

        public OptionValue(ArgParser parser) {
            this.parser = parser;
            this.name = parser.name;
        }
    }

    public static class CliException extends Exception {
        private static final long serialVersionUID = 8534967926265691799L;

        public CliException(String msg) {
            super(msg);
        }

        public CliException(String msg, Throwable t) {
            super(msg, t);
        }
    }

    // ---------------------------------------------------------------------------
    // Private implementation.

    private void checkClientMethods(Object client) throws CliException {
        for (ArgParser parser : argParsers) {
            try {
                findSetter(client, parser.name, parser.getSetterParamTypes(parser.name));
            } catch (Throwable t) {
                throw new CliException("No setter for parser name: " + parser.name);
            }
        }

        // Target setters are only required when targets are allowed; maxTargets of 1 selects
        // setTarget(String), otherwise setTargets(String[]).
        if (maxTargets > 0)
            findTargetSetter(client); // throws CliException

        if (callParseComplete)
            findMethod(client, METHOD_PARSE_COMPLETE, new Class<?>[] { getClass() });
    }

    private void callOptionSetters(Object client) throws CliException {

        // HashMap iteration order is unspecified, so setters must not depend on being called in
        // command-line order.
        for (OptionValue option : options.values()) {
            String setterName = option.name;
            ArgParser parser = option.parser;
            Method method = findSetter(client, setterName, parser.getSetterParamTypes(parser.name));
            Object[] args = parser.getSetterArgs(option);
            doCallMethod(client, method, args, setterName);
        }

        if (targets.size() > 0) {
            Method method = findTargetSetter(client);
            Object[] args;
            // With maxTargets of 1 the single target is passed as a String to match setTarget.
            if (maxTargets == 1)
                args = new Object[] { targets.get(0) };
            else
                args = new Object[] { targets.toArray(new String[targets.size()]) };
            doCallMethod(client, method, args, "setTargets");
        }
    }

    private void doCallMethod(Object client, Method method, Object[] args, String optionName) throws CliException {
        try {
            method.invoke(client, args);
        } catch (InvocationTargetException ix) {
            // A CliException thrown by a client setter is rethrown unwrapped so its own message is
            // reported.
            if (ix.getTargetException() instanceof CliException)
                throw (CliException) ix.getTargetException();
            else
                throw new CliException("Internal Error calling '" + optionName + "'", ix);
        } catch (IllegalArgumentException iax) {
            System.err.println("iax");
        } catch (Exception x) {
            throw new CliException("Internal Error calling '" + optionName + "'", x);
        }
    }

    private Method findTargetSetter(Object client) throws CliException {
        if (maxTargets == 1)
            return findSetter(client, TARGET_SETTER, new Class<?>[] { String.class });
        else
            return findSetter(client, TARGETS_SETTER, new Class<?>[] { new String[0].getClass() });
    }

    private Method findSetter(Object client, String setterName, Class<?>[] paramTypes) throws CliException {
        // Option name "verbose" becomes "setVerbose"; the first character is upper-cased and the
        // rest kept as is.
        setterName = "set" + Character.toUpperCase(setterName.charAt(0)) + setterName.substring(1);
        return findMethod(client, setterName, paramTypes);
    }

    private Method findMethod(Object client, String methodName, Class<?>[] paramTypes) throws CliException {
        try {
            // getMethod finds only public methods, including inherited ones, with exactly these
            // parameter types.
            return client.getClass().getMethod(methodName, paramTypes);
        } catch (Exception x) {
            StringBuilder sb = new StringBuilder();
            for (int p = 0; p < paramTypes.length; ++p) {
                if (p != 0)
                    sb.append(", ");
                sb.append(paramTypes[p].getCanonicalName());
            }
            System.err.println("Method not found: looking for " + methodName + "(" + sb + ")");
            throw new CliException("Method not found: looking for " + methodName + "(" + sb + ")", x);
        }
    }

    private void callParseComplete(Object client) throws CliException {
        // The hook receives this parser as its single argument, so its parameter type must be
        // CliParser.
        Method method = findMethod(client, METHOD_PARSE_COMPLETE, new Class<?>[] { getClass() });
        doCallMethod(client, method, new Object[] { this }, METHOD_PARSE_COMPLETE);
    }
}
