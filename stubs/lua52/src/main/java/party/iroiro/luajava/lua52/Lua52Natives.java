/*
 * STAND-IN (stubs/lua52): replaces party.iroiro.luajava.lua52.Lua52Natives, which no registry
 * serves. It is the served Lua 5.4 natives (party.iroiro.luajava:lua54) plus the one Lua 5.2 C
 * call that the server makes and that those natives don't bind, lua_gc.
 */
package party.iroiro.luajava.lua52;

import party.iroiro.luajava.lua54.Lua54Natives;

public class Lua52Natives extends Lua54Natives {

    /** lua_gc's "what": the memory in use, in KB. */
    public static final int LUA_GCCOUNT = 3;
    /** lua_gc's "what": the remainder of the memory in use, in bytes. */
    public static final int LUA_GCCOUNTB = 4;

    private static Lua52Natives instance;

    protected Lua52Natives() {
        super();
    }

    static synchronized Lua52Natives get() {
        if (instance == null) {
            try {
                instance = new Lua52Natives();
            } catch (IllegalStateException e) {
                throw new LinkageError("Unable to find natives or init", e);
            }
        }
        return instance;
    }

    /**
     * lua_gc of the Lua C API for the memory counts (LUA_GCCOUNT in KB, LUA_GCCOUNTB the bytes
     * beyond), read through the base library's collectgarbage("count"), which Lua 5.4 keeps. Other
     * requests, and a state without collectgarbage, give -1.
     */
    public int lua_gc(long L, int what, int data) {
        if (what != LUA_GCCOUNT && what != LUA_GCCOUNTB) {
            return -1;
        }
        int top = lua_gettop(L);
        try {
            if (luaL_dostring(L, "local gc = collectgarbage; return gc and gc('count') or -1") != 0) {
                return -1;
            }
            double kb = lua_tonumber(L, -1);
            if (kb < 0) {
                return -1;
            }
            return what == LUA_GCCOUNT ? (int) kb : (int) Math.round((kb - Math.floor(kb)) * 1024);
        } finally {
            lua_settop(L, top);
        }
    }
}
