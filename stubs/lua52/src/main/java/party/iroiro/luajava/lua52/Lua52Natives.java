/*
 * STAND-IN (stubs/lua52): replaces party.iroiro.luajava.lua52.Lua52Natives, which no registry
 * serves. It is the served Lua 5.4 natives (party.iroiro.luajava:lua54) plus the one Lua 5.2 C
 * call that the server makes and that those natives don't bind, lua_gc.
 */
package party.iroiro.luajava.lua52;

import party.iroiro.luajava.lua54.Lua54Natives;

public class Lua52Natives extends Lua54Natives {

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
     * lua_gc of the Lua C API for LUA_GCCOUNT, the request the server makes: the memory in use, in KB,
     * read through the base library's collectgarbage("count"), which Lua 5.4 keeps.
     */
    public int lua_gc(long L, int what, int data) {
        // what and data are ignored here; C lua_gc performs the requested operation.
        int top = lua_gettop(L);
        try {
            luaL_dostring(L, "return collectgarbage('count')");
            return (int) lua_tonumber(L, -1);
        } finally {
            lua_settop(L, top);
        }
    }
}
