package com.bravirex;

/**
 * Information on one component, as Aide's GetComponentInfo returns it.
 */
public class ComponentInfo {
}
