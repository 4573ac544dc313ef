// SFC chart status panel: the charts of /data/sfc/charts/status as a table, refreshed every few seconds.
// It fills the element the status panel renders for it (id "chartstatus").
(function () {
    var URL = '/data/sfc/charts/status';
    var REFRESH_MS = 5000;

    function element(tag, text) {
        var e = document.createElement(tag);
        if (text !== undefined) {
            e.textContent = String(text);
        }
        return e;
    }

    function row(tag, cells) {
        var tr = element('tr');
        cells.forEach(function (text) {
            tr.appendChild(element(tag, text));
        });
        return tr;
    }

    function render(root, status) {
        var charts = status.charts || [];
        var instances = charts.reduce(function (sum, c) { return sum + (c.count || 0); }, 0);
        root.textContent = '';
        root.appendChild(element('p', 'Charts defined: ' + status.definedCount + ', charts running: '
            + status.runningCount + ', running instances: ' + instances));
        if (!status.hasCharts) {
            root.appendChild(element('p', 'No charts are defined.'));
            return;
        }
        var table = element('table');
        var head = element('thead');
        head.appendChild(row('th', ['Project', 'Path', 'Execution mode', 'Running instances']));
        table.appendChild(head);
        var body = element('tbody');
        charts.forEach(function (c) {
            body.appendChild(row('td', [c.project, c.path, c.executionMode, c.count]));
        });
        table.appendChild(body);
        var foot = element('tfoot');
        foot.appendChild(row('th', ['Total', '', '', instances]));
        table.appendChild(foot);
        root.appendChild(table);
    }

    function refresh(root) {
        fetch(URL, { credentials: 'same-origin', headers: { 'Accept': 'application/json' } })
            .then(function (response) {
                if (!response.ok) {
                    throw new Error('HTTP ' + response.status);
                }
                return response.json();
            })
            .then(function (status) {
                render(root, status);
            })
            .catch(function (error) {
                root.textContent = 'Chart status unavailable: ' + error.message;
            })
            .then(function () {
                setTimeout(function () { refresh(root); }, REFRESH_MS);
            });
    }

    function start() {
        var root = document.getElementById('chartstatus');
        if (root) {
            refresh(root);
        }
    }

    if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', start);
    } else {
        start();
    }
})();
