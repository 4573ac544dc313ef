// Stand-in for the host platform's error for a project name that no project has.
package com.garvozo.ignition.common.project;

public class ProjectNotFoundException extends Exception {
    public ProjectNotFoundException(String projectName) {
        super("Project not found: '" + projectName + "'");
    }
}
