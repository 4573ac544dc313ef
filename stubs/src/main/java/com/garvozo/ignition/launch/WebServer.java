// Stand-in for the host platform's gateway web server (embedded Jetty on 127.0.0.1): module data routes under
// /data/<alias>, mounted class path folders under /res/<alias>, and the Wicket status and config pages under /web.
package com.garvozo.ignition.launch;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.GatewayModuleHook;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.SystemsEntry;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.DefaultPageManagerProvider;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.Page;
import org.apache.wicket.RuntimeConfigurationType;
import org.apache.wicket.markup.IMarkupResourceStreamProvider;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.pageStore.IPageStore;
import org.apache.wicket.pageStore.InMemoryPageStore;
import org.apache.wicket.protocol.http.WicketFilter;
import org.apache.wicket.request.http.flow.AbortWithHttpErrorCodeException;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.StringResourceStream;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServer {
    /** The port setting (a system property); 0 takes any free port. */
    public static final String PORT_PROPERTY = "gateway.http.port";
    public static final int DEFAULT_PORT = 8088;

    private static final Logger LOG = LoggerFactory.getLogger(WebServer.class);
    private static final AtomicInteger APPS = new AtomicInteger();

    private final Server server;
    private final ServerConnector connector;

    private WebServer(GatewayContext context, int port) {
        QueuedThreadPool threads = new QueuedThreadPool();
        threads.setDaemon(true);
        server = new Server(threads);
        connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.addServlet(new ServletHolder(new DataServlet(context)), "/data/*");
        handler.addServlet(new ServletHolder(new ResourceServlet(context)), "/res/*");
        FilterHolder wicket = new FilterHolder(new WicketFilter(new GatewayWebApp(context)));
        wicket.setName("gateway-web-" + APPS.incrementAndGet());
        wicket.setInitParameter(WicketFilter.FILTER_MAPPING_PARAM, "/web/*");
        handler.addFilter(wicket, "/web/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(handler);
    }

    /** Serves the gateway at the port of the setting (default 8088). */
    public static WebServer start(GatewayContext context) throws Exception {
        return start(context, Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
    }

    public static WebServer start(GatewayContext context, int port) throws Exception {
        WebServer web = new WebServer(context, port);
        try {
            web.server.start();
        } catch (Exception e) {
            web.stop();
            throw new IOException("The gateway web server cannot listen on 127.0.0.1:" + port
                + " (set -D" + PORT_PROPERTY + "=<port>, 0 for any free port)", e);
        }
        LOG.info("Gateway web server at http://127.0.0.1:{}/web/status", web.getPort());
        return web;
    }

    /** The port the server listens on. */
    public int getPort() {
        return connector.getLocalPort();
    }

    public void stop() {
        try {
            server.stop();
        } catch (Exception e) {
            LOG.warn("Stopping the gateway web server failed", e);
        }
    }

    private static List<GatewayModuleHook> startedHooks(GatewayContext context) {
        return context.getModuleManager().getModules().stream().filter(GatewayModule::isStarted)
            .map(GatewayModule::getHook).collect(Collectors.toList());
    }

    private static Optional<GatewayModule> module(GatewayContext context, String alias) {
        return context.getModuleManager().getModules().stream()
            .filter(m -> m.isStarted() && m.getHook().getMountPathAlias().filter(alias::equals).isPresent()).findFirst();
    }

    private static void fail(HttpServletResponse response, int status, String message) throws IOException {
        response.setStatus(status);
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write(message);
    }

    /** /data/<alias>/<route>: the route of the module's RouteGroup, its access check, its answer as its type. */
    private static final class DataServlet extends HttpServlet {
        private final transient GatewayContext context;

        DataServlet(GatewayContext context) {
            this.context = context;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // the raw (still encoded) path, so route path parameters stay as in the URL
            String path = request.getRequestURI().substring(request.getContextPath().length() + "/data/".length());
            int slash = path.indexOf('/');
            String alias = slash < 0 ? path : path.substring(0, slash);
            String below = slash < 0 ? "/" : path.substring(slash);
            Optional<RouteGroup> group = module(context, alias).flatMap(GatewayModule::getRoutes);
            HttpMethod method;
            try {
                method = HttpMethod.valueOf(request.getMethod());
            } catch (IllegalArgumentException e) {
                fail(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Method not allowed: " + request.getMethod());
                return;
            }
            Optional<Map.Entry<RouteGroup.Route, Map<String, String>>> found = group.flatMap(g -> g.find(method, below));
            if (found.isEmpty()) {
                fail(response, HttpServletResponse.SC_NOT_FOUND, "No route " + method + " " + request.getRequestURI());
                return;
            }
            RouteGroup.Route route = found.get().getKey();
            RequestContext requestContext = new RequestContext(request, found.get().getValue());
            if (!route.getAccess().canAccess(requestContext)) {
                fail(response, HttpServletResponse.SC_FORBIDDEN, "Access denied: " + route);
                return;
            }
            Object answer;
            try {
                answer = route.getHandler().handle(requestContext, response);
            } catch (Exception e) {
                LOG.warn("Route {} failed", route, e);
                if (!response.isCommitted()) {
                    response.reset();
                    fail(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
                }
                return;
            }
            if (answer == null || response.isCommitted()) {
                return;
            }
            response.setContentType(route.getType());
            response.setCharacterEncoding("UTF-8");
            byte[] body = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
            response.getOutputStream().write(body);
        }
    }

    /** /res/<alias>/<file>: the file under the module's mounted class path folder. */
    private static final class ResourceServlet extends HttpServlet {
        private final transient GatewayContext context;

        ResourceServlet(GatewayContext context) {
            this.context = context;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
            int slash = path.indexOf('/');
            Optional<GatewayModuleHook> hook = slash < 0 ? Optional.empty()
                : module(context, path.substring(0, slash)).map(GatewayModule::getHook);
            String file = slash < 0 ? "" : path.substring(slash + 1);
            Optional<String> folder = hook.flatMap(GatewayModuleHook::getMountedResourceFolder);
            URL url = folder.isEmpty() || file.isEmpty() || file.endsWith("/") || List.of(file.split("/")).contains("..")
                ? null : hook.get().getClass().getClassLoader().getResource(folder.get() + "/" + file);
            if (url == null || isFolder(url)) {
                fail(response, HttpServletResponse.SC_NOT_FOUND, "Not found: " + request.getRequestURI());
                return;
            }
            String type = getServletContext().getMimeType(file);
            response.setContentType(type == null ? "application/octet-stream" : type);
            try (InputStream in = url.openStream()) {
                in.transferTo(response.getOutputStream());
            }
        }

        private static boolean isFolder(URL url) throws IOException {
            if ("file".equals(url.getProtocol())) {
                try {
                    return Files.isDirectory(Paths.get(url.toURI()));
                } catch (Exception e) {
                    return false;
                }
            }
            URLConnection c = url.openConnection();
            return c instanceof JarURLConnection j && j.getJarEntry() != null && j.getJarEntry().isDirectory();
        }
    }

    /** The gateway's Wicket application: /web/status[/<category.name>] and /web/config/<category.name>. */
    public static final class GatewayWebApp extends IgnitionWebApp {
        GatewayWebApp(GatewayContext context) {
            super(context);
        }

        @Override
        public Class<? extends Page> getHomePage() {
            return StatusPage.class;
        }

        @Override
        public RuntimeConfigurationType getConfigurationType() {
            return RuntimeConfigurationType.DEPLOYMENT;
        }

        @Override
        protected void init() {
            super.init();
            // pages stay in memory as they are (the module's panels hold records and tabs that are not serializable)
            setPageManagerProvider(new DefaultPageManagerProvider(this) {
                @Override
                protected IPageStore newPersistentStore() {
                    return new InMemoryPageStore(getName(), 20);
                }

                @Override
                protected IPageStore newSerializingStore(IPageStore pageStore) {
                    return pageStore;
                }

                @Override
                protected IPageStore newAsynchronousStore(IPageStore pageStore) {
                    return pageStore;
                }
            });
            mountPage("/status/#{tab}", StatusPage.class);
            mountPage("/config/${tab}", ConfigPage.class);
        }
    }

    private static GatewayContext gateway() {
        return ((IgnitionWebApp) IgnitionWebApp.get()).getContext();
    }

    private abstract static class InlinePage extends WebPage implements IMarkupResourceStreamProvider {
        InlinePage(PageParameters parameters) {
            super(parameters);
        }

        abstract String markup();

        @Override
        public IResourceStream getMarkupResourceStream(MarkupContainer container, Class<?> containerClass) {
            return new StringResourceStream("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Gateway</title></head>"
                + "<body>" + markup() + "</body></html>", "text/html");
        }
    }

    /** The overview lines of every module and its status panels (all, or the one named "category.name"). */
    public static class StatusPage extends InlinePage {
        public StatusPage(PageParameters parameters) {
            super(parameters);
            String wanted = parameters.get("tab").toString("");
            RepeatingView overview = new RepeatingView("overview");
            RepeatingView tabs = new RepeatingView("tabs");
            for (GatewayModuleHook hook : startedHooks(gateway())) {
                hook.getStatusOverviewContributor().ifPresent(c -> {
                    for (SystemsEntry entry : c.getSystemsEntries(gateway())) {
                        WebMarkupContainer line = new WebMarkupContainer(overview.newChildId());
                        line.add(new ExternalLink("link", entry.getLink()).add(new Label("name", entry.getName())));
                        line.add(new Label("line", entry.getLine().toString()));
                        overview.add(line);
                    }
                });
                for (INamedTab tab : hook.getStatusPanels()) {
                    if (wanted.isEmpty() || wanted.equals(tab.getCategoryName() + "." + tab.getName())) {
                        WebMarkupContainer section = new WebMarkupContainer(tabs.newChildId());
                        section.add(new Label("title", BundleUtil.get().getString(tab.getTitleKey())));
                        section.add(tab.getPanel("panel"));
                        tabs.add(section);
                    }
                }
            }
            if (!wanted.isEmpty() && tabs.size() == 0) {
                throw new AbortWithHttpErrorCodeException(HttpServletResponse.SC_NOT_FOUND, "No status page " + wanted);
            }
            add(overview, tabs);
        }

        @Override
        String markup() {
            return "<h1>Status</h1><ul><li wicket:id=\"overview\"><a wicket:id=\"link\"><span wicket:id=\"name\"></span></a>: "
                + "<span wicket:id=\"line\"></span></li></ul>"
                + "<section wicket:id=\"tabs\"><h2 wicket:id=\"title\"></h2><div wicket:id=\"panel\"></div></section>";
        }
    }

    /** The config panel of the tab at menu location "category.name". */
    public static class ConfigPage extends InlinePage implements IConfigPage {
        public ConfigPage(PageParameters parameters) {
            super(parameters);
            String wanted = parameters.get("tab").toString("");
            IConfigTab tab = startedHooks(gateway()).stream().flatMap(h -> h.getConfigPanels().stream())
                .filter(t -> wanted.equals(t.getMenuLocation().getLeft() + "." + t.getMenuLocation().getRight()))
                .findFirst().orElseThrow(() -> new AbortWithHttpErrorCodeException(HttpServletResponse.SC_NOT_FOUND,
                    "No config page " + wanted));
            add(new Label("title", BundleUtil.get().getString(tab.getTitleKey())));
            add(tab.getPanel(this));
        }

        @Override
        String markup() {
            return "<h1 wicket:id=\"title\"></h1><div wicket:id=\"config-contents\"></div>";
        }
    }
}
