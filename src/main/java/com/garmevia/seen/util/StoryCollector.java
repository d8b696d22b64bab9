/*
 * Receives the map of story loaders that StoryCollectionTask gathers.
 */
package com.garmevia.seen.util;

import com.garmevia.seen.xml.Story;

import java.util.Map;

public interface StoryCollector {
    void load(Map<String, Story.Loader> collection);
}
