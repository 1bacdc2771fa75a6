package com.galnotec.player;

/** The base class of Core. */
public abstract class CoreBase {
}
