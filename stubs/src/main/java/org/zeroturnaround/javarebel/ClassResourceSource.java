// Stand-in for the host agent's SDK (the host can't be had here): only what the plugin calls.
package org.zeroturnaround.javarebel;

public interface ClassResourceSource {
}
