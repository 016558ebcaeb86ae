// Stand-in for JNLua's NamedJavaFunction (com.naef.jnlua), which no registry here serves.
package com.naef.jnlua;

/** A Java function with the name under which LuaState.register puts it in a module table. */
public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
