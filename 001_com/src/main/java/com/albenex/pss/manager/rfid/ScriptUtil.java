package com.albenex.pss.manager.rfid;

import com.albenex.pss.util.Log;

import java.time.Instant;
import java.util.Base64;

import party.iroiro.luajava.Lua;
import party.iroiro.luajava.LuaException;
import party.iroiro.luajava.lua52.Lua52;
import party.iroiro.luajava.lua52.Lua52Natives;
import party.iroiro.luajava.value.LuaValue;

/**
 * Runs user-supplied Lua post-processing scripts in a restricted Lua 5.2 state. Each call gets a
 * fresh state with CPU and memory limits and a whitelisted environment.
 */
public class ScriptUtil {
    private static final Log LOG = Log.makeLog();
    /**
     * The limit hook fires once per this many VM instructions, so a script can run up to this many
     * instructions past either limit before it is stopped.
     */
    private static final int INSTRUCTIONS_PER_HOOK = 100;
    /**
     * Compared against the whole state's heap in KB. This includes the libraries and helpers
     * loaded before the script runs, not just the script's own allocations.
     */
    private static final long SCRIPT_MAX_MEMORY_KB = 128; // Set your memory limit (Kilobytes)

    private record LibraryFunction( String name, String code ) {}

    /**
     * Helper functions exposed to scripts by name. Each snippet must evaluate to a single
     * function.
     */
    private static final LibraryFunction[] LIBRARY_FUNCTIONS = {

        new LibraryFunction( "isHex", """
            return function(str)
                return str:match("^[0-9A-Fa-f]+$") ~= nil
            end
            """),

        new LibraryFunction( "byteOrderReverse", """
            return function(str)
                local reversed = ""
                for i = #str, 1, -2 do
                    reversed = reversed .. str:sub(i-1, i)
                end
                return reversed
            end
            """),

        new LibraryFunction( "hexToDecimalString", """
            return function(hex)
                if ( #hex % 2 ~= 0 ) then
                    return nil
                end
                local n = tonumber(hex, 16)
                if ( n == nil ) then
                    return tostring(n)
                end
                local digits = { 0 }
                for i = 1, #hex do
                    local carry = tonumber(hex:sub(i, i), 16)
                    if ( carry == nil ) then
                        return tostring(n)
                    end
                    for j = 1, #digits do
                        local v = digits[j] * 16 + carry
                        digits[j] = v % 10
                        carry = (v - v % 10) / 10
                    end
                    while carry > 0 do
                        digits[#digits + 1] = carry % 10
                        carry = (carry - carry % 10) / 10
                    end
                end
                local out = ""
                for j = #digits, 1, -1 do
                    out = out .. string.format("%d", digits[j])
                end
                return out
            end
            """),

        new LibraryFunction( "startsWith", """
            return function(str, start)
                return str:sub(1, #start) == start
            end
            """),
    };

    /**
     * Replaces rep on the shared string table so one call can't build a huge string. For example,
     * string.rep("ab", 2000) raises an error.
     */
    private static final String FUNCTION_OVERRIDES =
            """
            do
              local _orig_rep = string.rep
              function string.rep(s, n)
                if n > 1024 then error('String repetition too large') end
                return _orig_rep(s, n)
              end
            end
            """;

    /**
     * Returned to callers of checkScript. On failure, result is null and error holds the message.
     */
    public static class RfidScriptCheckResultAdto {
        public String result;
        public String error;

        public RfidScriptCheckResultAdto() {
        }

        public RfidScriptCheckResultAdto( String result, String error ) {
            this.result = result;
            this.error = error;
        }
    }

    /**
     * Checks whether the given script runs successfully on the given input data,
     *
     * @param script the script to test
     * @param initial the test input data
     * @param expected the expected output data
     * @return an ADTO containing the output of the script and an error message if it failed
     */
    public static RfidScriptCheckResultAdto checkScript( String script, String initial, String expected ) {
        // If expected is null, the output is not compared. A mismatch still returns the actual
        // result alongside the error.
        String result;
        String error = null;
        try {
            // Checks use a fixed 5000 ms run-time limit.
            result = executeScriptProcess( script, initial, 5000 );
            if ( expected != null && !expected.equals( result )) {
                error = String.format( "Expected '%s' but got '%s'", expected, result );
            }
        }
        catch ( Exception e ) {
            // Any failure, including a timeout or memory limit, ends up here with the exception
            // message as the error.
            return new RfidScriptCheckResultAdto( null, e.getMessage() );
        }
        return new RfidScriptCheckResultAdto( result, error );
    }

    /**
     * Loads the Lua script into the environment ensuring that the environment is used over _G.
     *
     * Useful for adding libraries that aren't loaded automatically.
     *
     * @param L the Lua instance
     * @param chunk the Lua script as a string
     * @param chunkName a name for the chunk
     * @param env a Lua table containing the environment to use when executing
     * @return the result of compiling the script - a function that can be executed to run the script
     * @throws LuaException if the script failed to compile
     */
    static LuaValue loadScript( Lua L, String chunk, String chunkName, LuaValue env ) throws LuaException {
        // Mode "t" accepts only source text, not precompiled bytecode. env becomes the chunk's
        // _ENV, so globals resolve there instead of in _G.
        LuaValue load = L.get( "load" );
        LuaValue[] ret = load.call( chunk, chunkName, "t", env );
        // On a compile error, load returns nil plus a message, so a second value means failure.
        if ( ret.length > 1 ) {
            throw new LuaException( LuaException.LuaError.RUNTIME, ret[1].toString() );
        }
        return ret[0];
    }

    /**
     * Executes the given Lua script on the given data and returns the result.
     *
     * The script must return a single string, number or boolean result.
     *
     * @param script the Lua script
     * @param data the input data
     * @param maxRunTimeMs the maximum time the script may run for, in milliseconds
     * @return the script's output
     * @throws LuaException if any Lua error occurred
     */
    public static String executeScriptProcess( String script, String data, long maxRunTimeMs ) throws LuaException {
        Instant start = Instant.now();
        // try-with-resources closes the native state on every exit path, including limit errors.
        try ( Lua L = new Lua52() ) {  // Set to execute Lua 5.2

            // Open only required libraries for safety
            L.openLibrary( "string" );
            L.openLibrary( "bit32" );
            // debug is opened only to install the hook here. It is never copied into env, so
            // scripts cannot remove the hook.
            L.openLibrary( "debug" );

            // Resource limits for CPU and RAM
            L.register( "hook", (lua, args) -> {
                // 3 = LUA_GCCOUNT: memory in use, in KB
                int memUsed = ((Lua52Natives)L.getLuaNatives()).lua_gc( L.getMainState().getPointer(), 3, 0);
                if ( memUsed >= SCRIPT_MAX_MEMORY_KB) {
                    LOG.warn("Script memory usage exceeded: %s KB script: %s", memUsed, mungeScript( script ));
                    lua.error("Script memory usage exceeded");
                    return new LuaValue[0];
                }
                Instant now = Instant.now();
                if ( now.isAfter( start.plusMillis( maxRunTimeMs ))) {
                    lua.error("Script execution time limit exceeded");
                    return new LuaValue[0];
                }
                return new LuaValue[0];
            });
            // The empty event mask with a count makes the hook fire on instruction count only, not
            // on calls, returns or lines.
            L.run(String.format("debug.sethook( hook, \"\", %s )", INSTRUCTIONS_PER_HOOK ));

            // Preload safe libraries
            L.newTable();
            // Takes the table just pushed by newTable as the script's environment.
            LuaValue env = L.get();
            env.set( "string", L.get( "string" ));
            env.set( "bit32", L.get( "bit32" ));

            // Explicit whitelist approach - only add what you want
            env.set( "error", L.get( "error" ));
            env.set( "tostring", L.get( "tostring" ));
            env.set( "tonumber", L.get( "tonumber" ));

            // Add additional functions
            for ( var lib : LIBRARY_FUNCTIONS) {
                LuaValue func = L.eval( lib.code )[0];
                env.set( lib.name(), func );
            }

            // Add function overrides
            loadScript( L, FUNCTION_OVERRIDES, "safe_script", env ).call();

            // Wrap the script in a function
            String function = "return function( data )\n" + script + "\nend";

            // Load the script as a function
            LuaValue wrapped = loadScript( L, function, "script", env );

            // Execute the outer function to get the extracted function
            LuaValue func = wrapped.call()[0];

            // Execute the extracted function with data as a parameter
            LuaValue[] res = func.call( data );

            // Extract the result
            if ( res.length > 0 ) {

                // Get result value
                String output;
                // Only the first returned value is used. Any extra values are ignored.
                LuaValue returned = res[0];
                if ( returned != null ) {
                    switch ( returned.type() ) {
                        case NIL:
                        case NONE:
                            output = null;
                            break;

                        case STRING:
                        case NUMBER:
                        case BOOLEAN:
                            // Convert to string
                            output = returned.toString();
                            break;

                        case TABLE:
                            throw new LuaException( LuaException.LuaError.RUNTIME, "Returning tables is not supported" );

                        default:
                            throw new LuaException( LuaException.LuaError.RUNTIME, "Unsupported return type: " + returned.type() );
                    }
                }
                else {
                    output = null;
                }
                return output;

            }
            else {
                throw new LuaException( LuaException.LuaError.RUNTIME, "No result returned" );
            }
        }
        catch ( LuaException e ) {
            LOG.warn("Lua error: %s\n script: %s", e.getMessage(), mungeScript( script ));
            throw e;
        }
        catch ( Throwable e ) {
            // Non-Lua failures are logged in full, but the caller only gets a generic message.
            LOG.error("Lua script generated Java error: %s\n script: %s", e.getMessage() != null ? e.getMessage() : e.toString(), mungeScript( script ));
            throw new LuaException( LuaException.LuaError.UNKNOWN, "Failed. See logs." );
        }
    }

    /**
     * Base64 keeps a multi-line script on one log line, wrapped in << >>. Null or empty input is
     * returned as is. For example, "x" becomes "<<eA==>>".
     */
    public static String mungeScript( String script ) {
        if ( script != null && !script.isEmpty()) {
            script = script.trim();
            script = Base64.getEncoder().encodeToString( script.getBytes());
            script = "<<" + script + ">>";
        }
        return script;
    }
}
