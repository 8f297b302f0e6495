package com.nordavex.mixobserver.entity;

/**
 * An item of the application's magazine lists (MixPlayerApplication holds the list; nothing fills
 * it yet).
 */
public class HottestMagazineListEntity {
}
