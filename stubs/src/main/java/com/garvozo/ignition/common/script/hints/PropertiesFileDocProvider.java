// Stand-in for the host platform's script doc provider: the stand-in shows no script docs, so it holds nothing.
package com.garvozo.ignition.common.script.hints;

public class PropertiesFileDocProvider {
}
