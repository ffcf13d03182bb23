/*
 * Holds one named group of configuration settings, keyed by each setting's name in a LinkedHashMap
 * so iteration returns settings in the order they were first added. A section also carries a
 * status fixed at construction, DEFAULT unless one is given; the settings map is its only mutable
 * state.
 */
package com.pelravex.service.syscfg;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SysCfgSection implements Iterable<SysCfgSetting> {
    private final String name;
    private final SysCfgStatus status;
    private final Map<String, SysCfgSetting> settings;

    public SysCfgSection(final String name) {
        this(name, SysCfgStatus.DEFAULT);
    }

    public SysCfgSection(final String name, final SysCfgStatus status) {
        this.settings = new LinkedHashMap<String, SysCfgSetting>();
        this.name = name;
        this.status = status;
    }

    public Iterator<SysCfgSetting> iterator() {
        return this.settings.values().iterator();
    }

    public String getName() {
        return this.name;
    }

    public SysCfgStatus getStatus() {
        return this.status;
    }

    /**
     * Replaces any setting with the same name and returns the replaced one, or null when the name
     * is new; a re-added name keeps its original position in iteration order.
     */
    public SysCfgSetting addSetting(final SysCfgSetting setting) {
        return this.settings.put(setting.getName(), setting);
    }

    public SysCfgSetting removeSetting(final String setting) {
        return this.settings.remove(setting);
    }

    /**
     * Searches every setting by value equality, unlike the name overload below, which is a single
     * keyed lookup.
     */
    public boolean contains(final SysCfgSetting setting) {
        return this.settings.containsValue(setting);
    }

    public boolean contains(final String name) {
        return this.getSetting(name) != null;
    }

    public SysCfgSetting getSetting(final String name) {
        return this.settings.get(name);
    }

    public int size() {
        return this.settings.size();
    }

    public boolean isEmpty() {
        return this.settings.isEmpty();
    }

    public void clear() {
        this.settings.clear();
    }
}
