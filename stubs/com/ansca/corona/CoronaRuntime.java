// Stand-in for the engine runtime's CoronaRuntime (com.ansca.corona), which no registry here serves.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

/** A running Lua app: its Lua state, where require "a.b.c" loads the plug-in class a.b.c.LuaLoader. */
public class CoronaRuntime {
    private final LuaState luaState = new LuaState();

    CoronaRuntime() {
        // A searcher after package.preload's: it answers with a new LuaLoader, which require then
        // invokes with the module name.
        luaState.load("table.insert(package.searchers, 2, ...)", "=runtime");
        luaState.pushJavaFunction(L -> {
            String name = L.toString(1);
            try {
                L.pushJavaFunction((JavaFunction) Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                L.pushString("\n\tno class '" + name + ".LuaLoader'");
            }
            return 1;
        });
        luaState.call(1, 0);
    }

    public LuaState getLuaState() {
        return luaState;
    }
}
