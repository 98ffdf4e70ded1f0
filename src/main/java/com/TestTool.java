/*
 * One start call is all that Athena asks of the tool.
 */
package com;

/**
 * A debug tool that, when it is on the class path, Athena finds by reflection
 * (com.testtool.TestToolManager.getInstance()) and starts.
 */
public interface TestTool {
    void start();
}
