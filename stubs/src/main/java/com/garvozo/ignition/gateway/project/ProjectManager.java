// Stand-in for the host platform's project manager: projects are folders on disk; changes go to lifecycle factories.
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.ScriptManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Layout: {@code <projects folder>/<project>/<module id>/<type id>/<folder path>/<data files>}, e.g.
 * {@code projects/demo/com.garvozo.sfc/charts/folder/mychart/sfc.xml} is the resource "folder/mychart"
 * of type com.garvozo.sfc/charts with the data key "sfc.xml". A folder without files is a folder
 * resource. An optional {@code <project>/project.json} may say {"enabled": false} or
 * {"inheritable": true}; a project is runnable when enabled and not inheritable.
 */
public class ProjectManager {
    private static final Logger LOG = LoggerFactory.getLogger(ProjectManager.class);
    public static final String PROJECT_FILE = "project.json";

    private final Path projectsFolder;
    private final Supplier<ScriptManager> scriptManagerFactory;
    private final Map<String, RuntimeProject> projects = new TreeMap<>();
    private final Map<String, ScriptManager> scriptManagers = new ConcurrentHashMap<>();
    private final List<ProjectLifecycleFactory<?>> factories = new CopyOnWriteArrayList<>();

    public ProjectManager(Path projectsFolder, Supplier<ScriptManager> scriptManagerFactory) {
        this.projectsFolder = projectsFolder;
        this.scriptManagerFactory = scriptManagerFactory;
        projects.putAll(readAll());
    }

    public Path getProjectsFolder() {
        return projectsFolder;
    }

    /** The project of that name; the scope is not used, every scope sees the same resources. */
    public synchronized Optional<RuntimeProject> getProject(String name, int scope) {
        return Optional.ofNullable(projects.get(name));
    }

    public synchronized List<String> getProjectNames() {
        return List.copyOf(projects.keySet());
    }

    /** The script manager of the project, made on first use. */
    public ScriptManager getProjectScriptManager(String projectName) {
        synchronized (this) {
            if (!projects.containsKey(projectName)) {
                throw new IllegalArgumentException("Project not found: '" + projectName + "'");
            }
        }
        return scriptManagers.computeIfAbsent(projectName, n -> scriptManagerFactory.get());
    }

    /**
     * Writes the resource's data files (replacing those it had) and announces the change; an empty
     * map makes a folder. A project that does not exist yet is created.
     */
    public void createOrModify(String projectName, ResourcePath path, Map<String, byte[]> data) throws IOException {
        synchronized (this) {
            Path dir = resourceDir(projectName, path);
            Files.createDirectories(dir);
            try (Stream<Path> files = Files.list(dir)) {
                for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    if (!data.containsKey(f.getFileName().toString())) {
                        Files.delete(f);
                    }
                }
            }
            for (Map.Entry<String, byte[]> e : data.entrySet()) {
                Files.write(dir.resolve(checkName(e.getKey())), e.getValue());
            }
            rescan();
        }
    }

    /** Deletes the resource, with everything below it, and announces the change. */
    public void delete(String projectName, ResourcePath path) throws IOException {
        synchronized (this) {
            Path dir = resourceDir(projectName, path);
            if (Files.exists(dir)) {
                try (Stream<Path> walk = Files.walk(dir)) {
                    for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                        Files.delete(p);
                    }
                }
            }
            rescan();
        }
    }

    /** Reads the folder again and announces what differs from what was known. */
    public synchronized void rescan() {
        Map<String, RuntimeProject> fresh = readAll();
        Set<String> names = new TreeSet<>(projects.keySet());
        names.addAll(fresh.keySet());
        for (String name : names) {
            RuntimeProject before = projects.get(name);
            RuntimeProject after = fresh.get(name);
            if (after == null) {
                projects.remove(name);
                scriptManagers.remove(name);
                factories.forEach(f -> f.projectRemoved(name));
            } else if (before == null) {
                projects.put(name, after);
                factories.forEach(f -> f.projectAdded(after));
            } else {
                projects.put(name, after);
                announceChanges(before, after);
            }
        }
    }

    synchronized void addLifecycleFactory(ProjectLifecycleFactory<?> factory) {
        factories.add(factory);
        projects.values().forEach(factory::projectAdded);
    }

    synchronized void removeLifecycleFactory(ProjectLifecycleFactory<?> factory) {
        factories.remove(factory);
    }

    private void announceChanges(RuntimeProject before, RuntimeProject after) {
        List<ProjectResource> created = new ArrayList<>();
        List<ProjectResource> modified = new ArrayList<>();
        List<ProjectResourceId> deleted = new ArrayList<>();
        Set<ProjectResourceId> seen = new HashSet<>();
        for (ProjectResource r : after.getResources()) {
            seen.add(r.getResourceId());
            Optional<ProjectResource> old = before.getResource(r.getResourceId());
            if (old.isEmpty()) {
                created.add(r);
            } else if (!old.get().hasSameData(r)) {
                modified.add(r);
            }
        }
        before.getResources().stream().map(ProjectResource::getResourceId).filter(id -> !seen.contains(id))
            .forEach(deleted::add);
        boolean flagsChanged = before.isEnabled() != after.isEnabled() || before.isInheritable() != after.isInheritable();
        if (flagsChanged || !created.isEmpty() || !modified.isEmpty() || !deleted.isEmpty()) {
            factories.forEach(f -> f.projectUpdated(after, created, modified, deleted));
        }
    }

    private Map<String, RuntimeProject> readAll() {
        Map<String, RuntimeProject> result = new TreeMap<>();
        if (!Files.isDirectory(projectsFolder)) {
            return result;
        }
        try (Stream<Path> dirs = Files.list(projectsFolder)) {
            for (Path dir : dirs.filter(Files::isDirectory).collect(Collectors.toList())) {
                try {
                    RuntimeProject p = readProject(dir);
                    result.put(p.getName(), p);
                } catch (IOException | RuntimeException e) {
                    LOG.error("Cannot read project folder {}", dir, e);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot list projects folder " + projectsFolder, e);
        }
        return result;
    }

    private static RuntimeProject readProject(Path dir) throws IOException {
        String name = dir.getFileName().toString();
        boolean enabled = true;
        boolean inheritable = false;
        Path projectFile = dir.resolve(PROJECT_FILE);
        if (Files.isRegularFile(projectFile)) {
            // Only "enabled" and "inheritable" are read from project.json. Any parent project
            // named there is ignored, so unlike the host platform, a project here inherits no
            // resources from a parent and holds only what lies in its own folder.
            JSONObject json = new JSONObject(Files.readString(projectFile, StandardCharsets.UTF_8));
            enabled = json.optBoolean("enabled", true);
            inheritable = json.optBoolean("inheritable", false);
        }
        List<ProjectResource> resources = new ArrayList<>();
        for (Path moduleDir : subDirs(dir)) {
            for (Path typeDir : subDirs(moduleDir)) {
                ResourceType type = new ResourceType(moduleDir.getFileName().toString(), typeDir.getFileName().toString());
                try (Stream<Path> walk = Files.walk(typeDir)) {
                    for (Path resDir : walk.filter(p -> Files.isDirectory(p) && !p.equals(typeDir)).sorted()
                        .collect(Collectors.toList())) {
                        String folderPath = typeDir.relativize(resDir).toString().replace('\\', '/');
                        Map<String, byte[]> data = new TreeMap<>();
                        try (Stream<Path> files = Files.list(resDir)) {
                            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                                data.put(f.getFileName().toString(), Files.readAllBytes(f));
                            }
                        }
                        resources.add(new ProjectResource(new ProjectResourceId(name, type, folderPath), data));
                    }
                }
            }
        }
        return new RuntimeProject(name, enabled, inheritable, resources);
    }

    private static List<Path> subDirs(Path dir) throws IOException {
        try (Stream<Path> list = Files.list(dir)) {
            return list.filter(Files::isDirectory).sorted().collect(Collectors.toList());
        }
    }

    private Path resourceDir(String projectName, ResourcePath path) {
        ResourceType type = path.getResourceType();
        Path dir = projectsFolder.resolve(checkName(projectName)).resolve(checkName(type.getModuleId()))
            .resolve(checkName(type.getTypeId()));
        for (String part : path.getFolderPath().split("/")) {
            if (!part.isEmpty()) {
                dir = dir.resolve(checkName(part));
            }
        }
        return dir;
    }

    private static String checkName(String name) {
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")) {
            throw new IllegalArgumentException("Not a valid name: '" + name + "'");
        }
        return name;
    }
}
