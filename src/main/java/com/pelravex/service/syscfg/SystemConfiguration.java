/*
 * Holds configuration sections keyed by section name in insertion order, together with an integer
 * generation number that callers read and set directly. Adding or removing sections leaves the
 * generation unchanged.
 */
package com.pelravex.service.syscfg;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SystemConfiguration implements Iterable<SysCfgSection> {
    private final Map<String, SysCfgSection> sections;
    private int generation;

    public SystemConfiguration(final int generation) {
        this.sections = new LinkedHashMap<String, SysCfgSection>();
        this.generation = generation;
    }

    public Iterator<SysCfgSection> iterator() {
        return this.sections.values().iterator();
    }

    public boolean contains(final String name) {
        return this.sections.containsKey(name);
    }

    public SysCfgSection getSection(final String name) {
        return this.sections.get(name);
    }

    /**
     * A section whose name is already present replaces the old one in place, and the replaced
     * section is returned, or null when the name is new.
     */
    public SysCfgSection addSection(final SysCfgSection section) {
        return this.sections.put(section.getName(), section);
    }

    public SysCfgSection removeSection(final String section) {
        return this.sections.remove(section);
    }

    public int size() {
        return this.sections.size();
    }

    public boolean isEmpty() {
        return this.sections.isEmpty();
    }

    public void clear() {
        this.sections.clear();
    }

    public int getGeneration() {
        return this.generation;
    }

    public void setGeneration(final int generation) {
        this.generation = generation;
    }
}
