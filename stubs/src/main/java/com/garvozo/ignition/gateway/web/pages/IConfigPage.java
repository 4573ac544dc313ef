// Stand-in for the host platform's gateway config page that hosts a config panel.
package com.garvozo.ignition.gateway.web.pages;

public interface IConfigPage {
}
