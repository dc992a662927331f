/*
 * Subclass adding nothing to BaseItem; it only gives entries their own type.
 */
package com.mi.umi.controlpoint.data;

public class MediaEntry extends BaseItem {
}
