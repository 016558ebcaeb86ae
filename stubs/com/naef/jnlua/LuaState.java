// Stand-in for JNLua's LuaState (com.naef.jnlua), which no registry here serves: JNLua's stack
// semantics, with the Lua work handed on to LuaJ.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * A Lua state with the standard libraries. Each call of a Java function sees a stack of its own
 * holding its arguments: index 1 is the first, negative indexes count from the top.
 */
public class LuaState {
    /** Pseudo-index of the registry, where ref() keeps values between calls. */
    public static final int REGISTRYINDEX = -1001000;

    /**
     * The standard libraries are open at construction, unlike JNLua, where a new LuaState has none
     * until openLibs is called.
     */
    private final Globals globals = JsePlatform.standardGlobals();
    /**
     * A separate table that starts empty, unlike Lua's registry, which already holds the main
     * thread and the globals at keys 1 and 2.
     */
    private final LuaTable registry = new LuaTable();
    private int nextRef = 1;
    private List<LuaValue> stack = new ArrayList<>();

    private LuaValue value(int index) {
        if (index == REGISTRYINDEX) {
            return registry;
        }
        int i = index > 0 ? index - 1 : stack.size() + index;
        return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NIL;
    }

    private LuaValue pop() {
        return stack.remove(stack.size() - 1);
    }

    private LuaValue function(final JavaFunction function) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                List<LuaValue> caller = stack;
                stack = new ArrayList<>();
                for (int i = 1; i <= args.narg(); i++) {
                    stack.add(args.arg(i));
                }
                try {
                    int n = function.invoke(LuaState.this);
                    return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[0]));
                } finally {
                    stack = caller;
                }
            }
        };
    }

    /** Makes a module table of the functions, sets it as global and in package.loaded, and pushes it. */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        LuaTable module = new LuaTable();
        for (NamedJavaFunction f : functions) {
            module.set(f.getName(), function(f));
        }
        globals.set(moduleName, module);
        globals.get("package").get("loaded").set(moduleName, module);
        stack.add(module);
    }

    /** Compiles a chunk of Lua and pushes it as a function. */
    public void load(String chunk, String chunkName) {
        stack.add(globals.load(chunk, chunkName));
    }

    /** Calls the function below the nargs arguments on top, popping both, and pushes nresults results. */
    public void call(int nargs, int nresults) {
        int base = stack.size() - nargs - 1;
        LuaValue f = stack.get(base);
        LuaValue[] args = stack.subList(base + 1, stack.size()).toArray(new LuaValue[0]);
        stack.subList(base, stack.size()).clear();
        Varargs results = f.invoke(args);
        for (int i = 1; i <= nresults; i++) {
            stack.add(results.arg(i));
        }
    }

    public int getTop() {
        return stack.size();
    }

    public boolean isString(int index) {
        return value(index).isstring();
    }

    public boolean isNumber(int index) {
        return value(index).isnumber();
    }

    public boolean isBoolean(int index) {
        return value(index).isboolean();
    }

    public boolean isTable(int index) {
        return value(index).istable();
    }

    public boolean isFunction(int index) {
        return value(index).isfunction();
    }

    /** The string or number at the index as text; null for any other value. */
    public String toString(int index) {
        LuaValue v = value(index);
        return v.isstring() ? v.tojstring() : null;
    }

    public int toInteger(int index) {
        return value(index).tonumber().toint();
    }

    public double toNumber(int index) {
        return value(index).tonumber().todouble();
    }

    public String checkString(int index) {
        return value(index).checkjstring();
    }

    public boolean checkBoolean(int index) {
        return value(index).checkboolean();
    }

    /** Converts the value at the index: nil is null, and a Lua array of strings is a String[]. */
    public <T> T checkJavaObject(int index, Class<T> type) {
        LuaValue v = value(index);
        if (v.isnil()) {
            return null;
        }
        if (type == String[].class && v.istable()) {
            String[] strings = new String[v.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = v.get(i + 1).checkjstring();
            }
            return type.cast(strings);
        }
        throw new LuaError("bad argument #" + index + " (" + type.getSimpleName() + " expected, got " + v.typename() + ")");
    }

    public void getField(int index, String key) {
        stack.add(value(index).get(key));
    }

    /** Sets table[key] of the table at the index to the value on top, and pops that value. */
    public void setField(int index, String key) {
        LuaValue table = value(index);
        table.set(key, pop());
    }

    public void rawGet(int index, int key) {
        stack.add(value(index).rawget(key));
    }

    public void newTable(int arrayCount, int recordCount) {
        stack.add(new LuaTable(arrayCount, recordCount));
    }

    public void pushString(String s) {
        stack.add(LuaValue.valueOf(s));
    }

    public void pushBoolean(boolean b) {
        stack.add(LuaValue.valueOf(b));
    }

    public void pushInteger(int n) {
        stack.add(LuaValue.valueOf(n));
    }

    public void pushJavaFunction(JavaFunction function) {
        stack.add(function(function));
    }

    /** Pops the value on top into the table at the index and returns the key that now holds it. */
    public int ref(int index) {
        // Keys count up from 1 and are never handed out again after unref, unlike luaL_ref, which
        // skips the registry's own keys and reuses freed ones.
        int ref = nextRef++;
        value(index).rawset(ref, pop());
        return ref;
    }

    public void unref(int index, int ref) {
        value(index).rawset(ref, LuaValue.NIL);
    }
}
