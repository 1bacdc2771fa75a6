/*
 * Stand-in for the browser's script window (netscape.javascript.JSObject of the old Java
 * plug-in), which the JDK no longer has: the window's eval prints the script it is given.
 * Compile and run with jdk.jsobject left out (--limit-modules java.desktop), or that
 * module hides this class.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    /** Returns the script window of the page that holds the applet. */
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    /** Prints the script instead of running it. */
    public Object eval(String script) {
        System.out.println(script);
        return null;
    }
}
