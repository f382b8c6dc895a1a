package com.bravirex;

/**
 * Tile layout of an image, as Aide's GetTileInfo returns it.
 */
public class TileInfo {
}
