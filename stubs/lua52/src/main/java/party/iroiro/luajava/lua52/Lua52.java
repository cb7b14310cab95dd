/*
 * STAND-IN (stubs/lua52): replaces party.iroiro.luajava.lua52.Lua52, which no registry serves. It
 * runs scripts on the served Lua 5.4 (party.iroiro.luajava:lua54) and adds the Lua 5.2 library
 * that 5.4 dropped, bit32, written in Lua on 5.4's integer operators. Where 5.2 and 5.4 differ
 * (5.4 has integers beside floats, so e.g. tostring(10 // 1) is "10" not "10.0"), scripts get 5.4.
 */
package party.iroiro.luajava.lua52;

import party.iroiro.luajava.AbstractLua;
import party.iroiro.luajava.Lua;
import party.iroiro.luajava.LuaException;

/**
 * Exposes the luajava Lua interface on the Lua 5.4 natives from Lua52Natives.get(); newThread
 * wraps each new coroutine state in another Lua52 that shares the main state's natives.
 */
public class Lua52 extends AbstractLua {

    /** Lua 5.2's bit32 (unsigned 32-bit operations), on 5.4's integer bitwise operators. */
    private static final String BIT32 = """
        local M = 0xFFFFFFFF
        local function u(x)
          return ((x // 1) % 4294967296) | 0
        end
        local function fold(op, init, ...)
          local r = init
          for i = 1, select('#', ...) do r = op(r, u((select(i, ...)))) end
          return r
        end
        local b = {}
        function b.band(...) return fold(function(a, c) return a & c end, M, ...) end
        function b.bor(...) return fold(function(a, c) return a | c end, 0, ...) end
        function b.bxor(...) return fold(function(a, c) return a ~ c end, 0, ...) end
        function b.bnot(x) return ~u(x) & M end
        function b.btest(...) return b.band(...) ~= 0 end
        function b.lshift(x, n)
          n = n // 1
          if n < 0 then return b.rshift(x, -n) end
          if n >= 32 then return 0 end
          return (u(x) << n) & M
        end
        function b.rshift(x, n)
          n = n // 1
          if n < 0 then return b.lshift(x, -n) end
          if n >= 32 then return 0 end
          return u(x) >> n
        end
        function b.arshift(x, n)
          x = u(x); n = n // 1
          if n < 0 then return b.lshift(x, -n) end
          if x & 0x80000000 == 0 then return b.rshift(x, n) end
          if n >= 32 then return M end
          return ((x >> n) | ~(M >> n)) & M
        end
        function b.lrotate(x, n)
          x = u(x); n = (n // 1) % 32
          return ((x << n) | (x >> (32 - n))) & M
        end
        function b.rrotate(x, n) return b.lrotate(x, -(n // 1)) end
        local function field(f, w)
          f = f // 1; w = (w or 1) // 1
          if f < 0 then error("field cannot be negative", 3) end
          if w <= 0 then error("width must be positive", 3) end
          if f + w > 32 then error("trying to access non-existent bits", 3) end
          return f, w
        end
        function b.extract(x, f, w)
          f, w = field(f, w)
          return (u(x) >> f) & ((1 << w) - 1)
        end
        function b.replace(x, v, f, w)
          f, w = field(f, w)
          local m = ((1 << w) - 1) << f
          return (u(x) & ~m | (u(v) << f) & m) & M
        end
        bit32 = b
        """;

    public Lua52() throws LinkageError {
        super(Lua52Natives.get());
    }

    protected Lua52(long L, int id, AbstractLua main) {
        super(main.getLuaNatives(), L, id, main);
    }

    @Override
    protected AbstractLua newThread(long L, int id, AbstractLua mainThread) {
        return new Lua52(L, id, mainThread);
    }

    /** Opens a standard library; "bit32" is the one from BIT32 above. */
    @Override
    public void openLibrary(String name) {
        if ("bit32".equals(name)) {
            // The chunk assigns the global bit32, so the library is made of Lua closures created
            // in this state rather than Lua 5.2's C functions.
            run(BIT32);
        } else {
            super.openLibrary(name);
        }
    }

    /** Lua 5.4's status codes (5.2's, but for LUA_ERRGCMM, which 5.4 no longer reports). */
    @Override
    public LuaException.LuaError convertError(int code) {
        switch (code) {
            case 0: return LuaException.LuaError.OK;
            case 1: return LuaException.LuaError.YIELD;
            case 2: return LuaException.LuaError.RUNTIME;
            case 3: return LuaException.LuaError.SYNTAX;
            case 4: return LuaException.LuaError.MEMORY;
            // In Lua 5.2's numbering, 5 is LUA_ERRGCMM and 6 is LUA_ERRERR; here 5 is taken as
            // 5.4's message-handler error and 6 throws.
            case 5: return LuaException.LuaError.HANDLER;
            default: throw new LuaException(LuaException.LuaError.RUNTIME, "Unrecognized error code");
        }
    }

    @Override
    public Lua.LuaType convertType(int code) {
        switch (code) {
            case -1: return Lua.LuaType.NONE;
            case 0: return Lua.LuaType.NIL;
            case 1: return Lua.LuaType.BOOLEAN;
            case 2: return Lua.LuaType.LIGHTUSERDATA;
            case 3: return Lua.LuaType.NUMBER;
            case 4: return Lua.LuaType.STRING;
            case 5: return Lua.LuaType.TABLE;
            case 6: return Lua.LuaType.FUNCTION;
            case 7: return Lua.LuaType.USERDATA;
            case 8: return Lua.LuaType.THREAD;
            default: throw new LuaException(LuaException.LuaError.RUNTIME, "Unrecognized type code");
        }
    }
}
