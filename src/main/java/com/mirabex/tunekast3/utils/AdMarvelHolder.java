package com.mirabex.tunekast3.utils;

import com.google.inject.Singleton;

/**
 * The one application-wide object Application builds ahead for the AdMarvel ads. It holds no
 * state.
 */
@Singleton
public class AdMarvelHolder {
}
