// Stand-in for JNLua's JavaFunction (com.naef.jnlua), which no registry here serves.
package com.naef.jnlua;

/** A Java function that Lua can call; it reads its arguments from the stack of its call. */
public interface JavaFunction {
    /** Returns how many values from the top of the stack the call returns to Lua. */
    int invoke(LuaState L);
}
